package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TabHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    private PeerApp bob;

    @After
    public void tearDown() {
        if (bob != null) {
            bob.close();
        }
        AppDriver.signOut();
    }

    /** Signs in a fresh user and makes a fresh bob (a PeerApp) a contact both ways, as the app's invite does. */
    private String signInWithContact() throws Exception {
        String me = AppDriver.newAccount("me");
        String bobJid = AppDriver.newAccount("bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppDriver.signInToMain(me);
        bob = new PeerApp(bobJid);
        actv5.imSession.inviteContact(bobJid);
        assertNotNull(bob.await(7, 20000));
        bob.call("approveSubscription", me);
        bob.call("requestSubscription", me);
        bob.call("addToRoster", me);
        final String j = bobJid;
        AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return actv5.contacts.containsKey(j);
            }
        }, 20000);
        return me;
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static void setDevicePosition(Location l) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    private static GoogleMap mapOf(MapView view) {
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Registers the map app: an activity of com.google.android.apps.maps for geo: and google.navigation: views. */
    private static void installMapApp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(pm).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        filter.addDataScheme("google.navigation");
        shadowOf(pm).addIntentFilterForActivity(maps, filter);
    }

    /**
     * The host's part for a tab of MapTabActv: Robolectric's TabHost only records each tab's intent, so the
     * test starts the tab's activity inside MapTabActv (its parent), then makes the tab current.
     */
    private static <T extends Activity> T showTab(MapTabActv tabs, String tag, Class<T> type) {
        TabHost host = tabs.getTabHost();
        Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(host).getSpecByTag(tag))).getContentAsIntent();
        ActivityController<T> child = Robolectric.buildActivity(type, content);
        shadowOf(child.get()).setParent(tabs);
        child.setup();
        host.setCurrentTabByTag(tag);
        return child.get();
    }

    private static Callable<Boolean> alertShows() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.latestAlert() != null;
            }
        };
    }

    @Test
    public void directionsMarkBobAndOpenNavigationInTheMapApp() throws Exception {
        String me = signInWithContact();
        ((Map<String, Boolean>) bob.get("actv5", "grants")).put(me, true);
        bob.set("AppConfig", "lastFix", fix(25.033964, 121.564468));
        setDevicePosition(fix(25.04, 121.5));
        installMapApp();
        MapTabActv tabs = Robolectric.buildActivity(MapTabActv.class, new Intent().setData(Uri.parse(bob.jid))).setup().get();
        final DirectionActivity direction = showTab(tabs, MapTabActv.TAB_DIRECTION, DirectionActivity.class);
        final GoogleMap map = mapOf((MapView) direction.findViewById(R.id.map2));
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(direction).peekNextStartedActivity() != null;
            }
        }, 20000));
        Intent navigation = shadowOf(direction).getNextStartedActivity();
        assertEquals("google.navigation:q=25.033964,121.564468", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals(1, map.getMarkers().size());
        assertEquals(25.033964, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(121.564468, map.getCameraPosition().target.longitude, 1e-6);
        assertNull(AppDriver.latestAlert());
    }

    @Test
    public void directionsWithoutAPositionOrMapAppShowTheirAlerts() throws Exception {
        String me = signInWithContact();
        MapTabActv tabs = Robolectric.buildActivity(MapTabActv.class, new Intent().setData(Uri.parse(bob.jid))).setup().get();
        DirectionActivity direction = showTab(tabs, MapTabActv.TAB_DIRECTION, DirectionActivity.class);
        direction.findViewById(R.id.myButton1).performClick();
        assertEquals(direction.getString(R.string.PROMPT_LOCERROR_YOU), AppDriver.alertMessage());
        AppDriver.latestAlert().dismiss();
        setDevicePosition(fix(25.04, 121.5));
        direction.findViewById(R.id.myButton1).performClick();
        assertEquals(direction.getString(R.string.PROMPT_LOCERROR_CONTACT), AppDriver.alertMessage());
        AppDriver.latestAlert().dismiss();
        // bob lets me see his position; showing the tab again asks for it; no map app is installed
        ((Map<String, Boolean>) bob.get("actv5", "grants")).put(me, true);
        bob.set("AppConfig", "lastFix", fix(25.033964, 121.564468));
        tabs.getTabHost().setCurrentTabByTag(MapTabActv.TAB_MAP);
        tabs.getTabHost().setCurrentTabByTag(MapTabActv.TAB_DIRECTION);
        assertTrue(AppDriver.idleUntil(alertShows(), 20000));
        assertEquals(direction.getString(R.string.ALERT_MAPNOTINSTALLED), AppDriver.alertMessage());
        assertNull(shadowOf(direction).getNextStartedActivity());
    }
}
