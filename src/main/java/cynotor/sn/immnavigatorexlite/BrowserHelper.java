/*
 * Picks a browser package for opening links. findInstalledBrowser checks three fixed packages in a
 * set order. findDefaultBrowser asks the package manager which activities handle an http URL and
 * keeps only generic browsers that accept both http and https. It then prefers those that offer a
 * Custom Tabs service. In both lists Chrome is preferred, then the Samsung browser, then the first
 * match. Both methods return null when nothing fits or a lookup throws.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BrowserHelper {
    /**
     * Returns the first of Chrome, the Samsung browser and the stock browser that is installed and
     * declares activities. A missing package throws and is caught, so the next candidate is tried.
     */
    public static String findInstalledBrowser(Context context) {

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.android.chrome", PackageManager.GET_ACTIVITIES);
            if (info != null && info.activities != null)
                return "com.android.chrome";
        } catch (Exception ex) {
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.sec.android.app.sbrowser", PackageManager.GET_ACTIVITIES);
            if (info != null && info.activities != null)
                return "com.sec.android.app.sbrowser";
        } catch (Exception ex) {
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.android.browser", PackageManager.GET_ACTIVITIES);
            if (info != null && info.activities != null)
                return "com.android.browser";
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * True when the package declares a service answering the Custom Tabs action. resolveService
     * returns null when no service matches.
     */
    private static boolean hasCustomTabsService(PackageManager packageManager, String packageName) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage(packageName);
        if (packageManager.resolveService(serviceIntent, 0) != null) {
            return true;
        }
        return false;
    }

    private static boolean isBrowserLinkHandler(ResolveInfo resolveInfo) {
        // Requiring no authorities excludes apps that claim only specific hosts, such as app links
        // for one site. Both schemes must appear in the same filter; a filter listing only https
        // is rejected.
        if (resolveInfo.filter.hasAction(Intent.ACTION_VIEW) &&
                resolveInfo.filter.hasCategory(Intent.CATEGORY_BROWSABLE) &&
                resolveInfo.filter.schemesIterator() != null &&
                resolveInfo.filter.authoritiesIterator() == null) {
            Iterator<String> schemeIterator = resolveInfo.filter.schemesIterator();
            boolean hasHttp = false;
            boolean hasHttps = false;
            while (schemeIterator.hasNext()) {
                String scheme = schemeIterator.next();
                hasHttp |= "http".equals(scheme);
                hasHttps |= "https".equals(scheme);
                // Returns as soon as both schemes are seen, so the rest of the scheme list is not
                // read.
                if (hasHttp && hasHttps) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String findDefaultBrowser(Context context) {
        try {
            // Any http URL works here; it only serves to find activities that can view web links.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

            PackageManager packageManager = context.getPackageManager();
            // GET_RESOLVED_FILTER fills resolveInfo.filter, which isBrowserLinkHandler reads. On
            // Android M and later MATCH_ALL lists every handler, not only the default ones.
            int flags = PackageManager.GET_RESOLVED_FILTER;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PackageManager.MATCH_ALL;
            }

            // The maps give quick lookup of the preferred packages, and the lists keep query order
            // for the fallback. Both key and value are the package name.
            HashMap<String, String> browsersWithCS = new HashMap<>();
            HashMap<String, String> rawBrowsers = new HashMap<>();
            ArrayList<String> packageNamesWithCS = new ArrayList<>();
            ArrayList<String> packageNamesRaw = new ArrayList<>();

            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(browserIntent, flags);
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (isBrowserLinkHandler(resolveInfo)) {
                    try {
                        // A failure while checking one package drops only that package and does
                        // not end the loop.
                        if (hasCustomTabsService(packageManager, resolveInfo.activityInfo.packageName)) {
                            browsersWithCS.put(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.packageName);
                            packageNamesWithCS.add(resolveInfo.activityInfo.packageName);
                        } else {
                            rawBrowsers.put(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.packageName);
                            packageNamesRaw.add(resolveInfo.activityInfo.packageName);
                        }
                    } catch (Exception inte) {
                    }
                }
            }
            // Custom Tabs browsers win over all others. For example, a device with a non-Chrome
            // browser that has Custom Tabs and a plain Chrome returns the first, because Chrome is
            // only preferred within its own group.
            if (browsersWithCS.size() > 0) {
                // browsers with custom tabs
                String chp = browsersWithCS.get("com.android.chrome");
                if (chp != null) {
                    return chp;
                }
                chp = browsersWithCS.get("com.sec.android.app.sbrowser");
                if (chp != null) {
                    return chp;
                }
                return packageNamesWithCS.get(0);
            } else if (rawBrowsers.size() > 0) {
                // browsers without custom tabs
                String chp = rawBrowsers.get("com.android.chrome");
                if (chp != null) {
                    return chp;
                }
                chp = rawBrowsers.get("com.sec.android.app.sbrowser");
                if (chp != null) {
                    return chp;
                }
                return packageNamesRaw.get(0);
            }
        } catch (Exception ex) {
        }
        // Reached when no activity passes the filter or the query throws.
        return null;
    }
}
