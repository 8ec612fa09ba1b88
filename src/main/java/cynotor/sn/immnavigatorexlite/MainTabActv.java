/*
 * Runs the main three-page screen once the shared IM session in actv5 exists, and ties it to ads,
 * ad consent, location permissions and incoming requests from other users. onCreate builds the
 * pager and title indicator, asks for location permissions according to platform level, loads the
 * banner and the first interstitial, and asks the consent SDK whether the user is in the EEA.
 * Consent answers update the nonPersonalizedAds flag and the isNPA and isEU preferences, which
 * later ad requests and the menu read. onResume checks the session again, turns intent extras into
 * messages for inviteHandler, and may show a one-time location prompt or a throttled interstitial;
 * onStart and onStop register and unregister the receivers that feed the same handler. Logging out
 * from the menu can wait for an interstitial to be dismissed, then clears session state, private
 * files and the service and returns to actv5.
 */
package cynotor.sn.immnavigatorexlite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.net.URL;
import java.util.Locale;

/**
 * Depends on the static session, contacts and navigation service held in actv5; when there is no
 * session it does no setup and onResume sends the user back to actv5.
 */
public class MainTabActv extends AppCompatActivity {

    /**
     * Built once in onCreate. The title indicator drives the pager and also reports page changes.
     */
    MainPagerAdapter pagerAdapter;
    ViewPager pager;
    PageIndicator titleIndicator;

    /**
     * Created and registered in onStart and unregistered in onStop, so they only listen while the
     * activity is visible.
     */
    private mServiceReceiver serviceReceiver = null;
    private messageEventReceiver messageReceiver = null;

    /**
     * Index of the selected page. It starts at 1 to match setCurrentItem(1) in onCreate. A value
     * of 2 means location updates should run, and onResume applies that again.
     */
    int currentPage = 1;

    /**
     * Set only when the logout menu item shows an interstitial. fullScreenContentCallback reads it
     * on dismissal and completes the logout instead of loading another ad.
     */
    boolean exitAfterAd = false;

    /**
     * Holds the consent form being loaded, so the listener's onConsentFormLoaded can show the same
     * instance.
     */
    ConsentForm form = null;

    /**
     * True when ad requests must carry the npa extra. It is read from the isNPA preference in
     * onCreate and changed by consent results; each switch between modes reloads the banner in the
     * new mode.
     */
    boolean nonPersonalizedAds = false;

    AdView adView;

    /**
     * Null until loadCallback receives an ad. It is reset to null after the ad is dismissed or
     * fails to show, because an interstitial can be shown only once, so callers test it for null
     * before showing.
     */
    InterstitialAd interstitialAd;
    /**
     * Static, so the ten-minute gap that onResume enforces between interstitials holds across
     * activity instances for the life of the process. Only the onResume path updates it, so an ad
     * shown during logout does not count.
     */
    static long lastInterstitialShownTime = 0;
    /**
     * Stores each loaded interstitial or clears it on failure, so the next show attempt either has
     * an ad or takes its fallback path at once.
     */
    InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            interstitialAd = ad;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            interstitialAd = null;
        }
    };
    /**
     * Attached to an interstitial just before it is shown. Dismissal either completes a pending
     * logout or starts loading the next interstitial.
     */
    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            interstitialAd = null;

            // Pending logout: runs the same steps as the logout menu item, which returned early to
            // show the ad. The flag is cleared first, and the failure handler below calls this
            // method only while the flag is set, so the logout cannot run twice.
            if(exitAfterAd) {
                try {
                    exitAfterAd = false;
                    // finish() only schedules the activity to close, so the rest of the teardown
                    // still runs inside this callback.
                    finish();
                    // islogon is cleared with commit(), a synchronous write, so the value is
                    // stored before the session objects are torn down.
                    SharedPreferences prefs = getSharedPreferences("im_navigator", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("islogon", false);
                    editor.commit();
                    // A failing logout is only logged, so the navigation service and roster are
                    // still torn down afterwards.
                    try {
                        actv5.imSession.logout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    actv5.navService.tearDown();

                    // Roster, nicknames and the shared contact list are cleared, so no data from
                    // this session stays in static state.
                    RosterList.clearRoster();
                    RosterList.nicknames = null;
                    actv5.contacts.clear();

                    // CLEAR_TOP together with SINGLE_TOP brings an existing actv5 to the front and
                    // removes the activities above it, instead of stacking a new copy.
                    Intent intent = new Intent();
                    intent.setClassName("cynotor.sn.immnavigatorexlite", actv5.class.getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    // Deletes each top-level entry of the app's private files directory.
                    // File.delete does not remove directories that still have contents. If list()
                    // returns null, the loop throws and the catch here handles it.
                    try {
                        File dir = getFilesDir();
                        String fileNames[] = dir.list();
                        for (String name : fileNames) {
                            File file = new File(dir, name);
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The service is stopped last, and any error is ignored because the activity
                    // is already closing.
                    try {
                        Intent its = new Intent();
                        its.setClassName("cynotor.sn.immnavigatorexlite", myservice.class.getName());

                        stopService(its);
                    } catch (Exception ex) {
                    }
                } catch (Throwable ex3) {
                    // Fallback if any step above throws. It disconnects the session and drops it,
                    // so actv5 starts without one, clears the roster data, and still restarts
                    // actv5 and stops the service.
                    try {
                        actv5.imSession.disconnect();
                        actv5.imSession = null;
                        RosterList.clearRoster();
                        RosterList.nicknames = null;
                        actv5.contacts.clear();
                    } catch (Throwable ex4) {
                    }

                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClassName("cynotor.sn.immnavigatorexlite", actv5.class.getName());
                    startActivity(intent);

                    ex3.printStackTrace();
                    try {
                        Intent its = new Intent();
                        its.setClassName("cynotor.sn.immnavigatorexlite", myservice.class.getName());

                        stopService(its);
                    } catch (Exception ex) {
                    }
                }
            } else {
                // Not a logout: preload the next interstitial in the current consent mode, because
                // a shown interstitial cannot be reused. loadCallback stores the result.
                try {
                    AdRequest ad;
                    if (nonPersonalizedAds) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        ad = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

                        InterstitialAd.load(MainTabActv.this, "ca-app-pub-0000000000000000/0000000000", ad, loadCallback);
                    } else {
                        ad = new AdRequest.Builder().build();

                        InterstitialAd.load(MainTabActv.this, "ca-app-pub-0000000000000000/0000000000", ad, loadCallback);
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            interstitialAd = null;
            // A logout waiting for this ad goes on as if it had been dismissed.
            if (exitAfterAd) onAdDismissedFullScreenContent();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
        }

        @Override
        public void onAdImpression() {
            // Called when an impression is recorded for an ad.
        }

        @Override
        public void onAdClicked() {
            // Called when ad is clicked.
        }
    };

    /**
     * Built on the thread that creates the activity, which is the main thread, so icon changes
     * posted from other threads touch the action bar there. Message 0 sets the disconnected icon
     * and message 1 the launcher icon; other values are ignored.
     */
    public Handler actionBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        try {
                            getSupportActionBar().setIcon(R.drawable.disconnect5);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Posts message 0 instead of changing the icon directly, so callers need not be on the main
     * thread.
     */
    public void setDisconnectedIcon() {
        try {
            Message msg = new Message();
            msg.what = 0;
            actionBarHandler.sendMessage(msg);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counterpart of setDisconnectedIcon: posts message 1 to restore the launcher icon.
     */
    public void setDefaultIcon() {
        try {
            Message msg = new Message();
            msg.what = 1;
            actionBarHandler.sendMessage(msg);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reached only on API 30 and higher, where getBackgroundPermissionOptionLabel exists and
     * background location has to be requested on its own after fine location. The dialog cannot be
     * cancelled, and the result of its request arrives with code 4.
     */
    public void promptBackgroundLocation() {
        // Shows the explanation dialog; its button requests the permission.

        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(MainTabActv.this));
        builder.setTitle(getResources().getString(R.string.PROMPT_PROMPTTITLE));
        // Appends the platform's own label for the background option, in parentheses, so the
        // message names the choice the user will see in settings.
        builder.setMessage(getResources().getString(R.string.PROMPT_BACKGROUNDLOCATION) + " (" + getPackageManager().getBackgroundPermissionOptionLabel() + ")");
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.INDICATOR_SETTING), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 4);
                    }
                });
        AlertDialog alert = builder.create();
        // getButton returns null until the dialog is shown, so show() comes first. Any failure
        // while showing or styling is ignored.
        try {
            alert.show();
            Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) {
                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Reached from the item09 menu entry so the user can change ad consent. Closing the form with
     * a personalized or non-personalized choice updates nonPersonalizedAds and isNPA, and reloads
     * the banner only when the mode actually changes. Any other closing status leaves everything
     * as it was.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://blog.example/p/privacy-policy.html");
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        try {
            // Built with both the personalized and the non-personalized options and loaded
            // asynchronously. The listener shows the form once it has loaded, which is why it
            // reads the form field rather than a local.
            form = new ConsentForm.Builder(MainTabActv.this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // Consent form loaded successfully.
                            form.show();
                        }

                        @Override
                        public void onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        @Override
                        public void onConsentFormClosed(
                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // Consent form was closed.
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                // Example: the flag is true and the user picks personalized. The
                                // banner is reloaded without the npa extra, then the flag and
                                // isNPA become false. If the flag was already false, no reload
                                // happens.
                                if (nonPersonalizedAds) {
                                    try {
                                        adView.loadAd((new AdRequest.Builder().build()));
                                    } catch (Exception e) {
                                    }
                                }
                                nonPersonalizedAds = false;

                                SharedPreferences prefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isNPA", false);
                                editor.commit();
                            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                // Same rule in the other direction: reload with npa=1 only when
                                // switching away from personalized ads.
                                if (!nonPersonalizedAds) {
                                    try {
                                        Bundle extras = new Bundle();
                                        extras.putString("npa", "1");

                                        AdRequest request = new AdRequest.Builder()
                                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                .build();

                                        adView.loadAd(request);
                                    } catch (Exception e) {
                                    }
                                }
                                nonPersonalizedAds = true;
                                SharedPreferences prefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isNPA", true);
                                editor.commit();
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                            // Consent form error.
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
            form.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The location settings screen opened from onResume with request code 0 returns here, and its
	 * result is only passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Order matters here. The pager and indicator must exist before the page listener is set, and
     * isNPA must be read before the banner and interstitial requests so the first loads use the
     * stored consent mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        exitAfterAd = false;


        // With no session, the layout is never set; onResume then finds the session null, opens
        // actv5 and finishes this activity.
        if (actv5.imSession == null)
            return;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.themed_titles);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.mipmap.ic_launcher);

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_layout2));

        // Three titles in page order 0 to 2. Page 1 is shown first, and page 2 is the page that
        // starts location updates.
        String titleStrings[] = {getResources().getString(R.string.INDICATOR_PLACE),
                getResources().getString(R.string.INDICATOR_CONTACTS), getResources().getString(R.string.INDICATOR_SEARCH)};
        pagerAdapter =
                new TitledPagerAdapter(getSupportFragmentManager(), titleStrings);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        titleIndicator = (TitlePageIndicator) findViewById(R.id.indicator);

        // The indicator is bound to the pager, so page changes are observed through the
        // indicator's listener.
        titleIndicator.setViewPager(pager);
        titleIndicator.setCurrentItem(1);

        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int page) {
                // Entering page 2 starts location updates on the session. Entering page 1 hides
                // the soft keyboard using the window token, so it works whichever view has focus.
                // Leaving page 2 does not stop the updates here.
                currentPage = page;

                try {
                    if (page == 2) {
                        actv5.imSession.startLocationUpdates();
                    } else if (page == 1) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().
                                getApplicationWindowToken(), 0);
                    }
                } catch (Exception e) {
                }
            }
        });

        // API 30 and higher asks for fine location first (code 3) and handles background location
        // through promptBackgroundLocation. API 29 asks for both at once (code 0). API 23 to 28
        // asks for fine location only (code 0). Below API 23, permissions are granted at install.
        if(Build.VERSION.SDK_INT >= 23){
            if(Build.VERSION.SDK_INT >= 29) {
                if(Build.VERSION.SDK_INT >= 30) {
                    if((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                    } else if((checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                        promptBackgroundLocation();
                    }
                } else {
                    if((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)){
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 0);
                    }
                }
            } else {
                if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                }
            }
        }

        // The stored consent mode defaults to personalized (false) until a consent answer has been
        // saved.
        SharedPreferences adsPrefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
        nonPersonalizedAds = adsPrefs.getBoolean("isNPA", false);

        try {
            // The banner starts hidden, and AdLoadListener receives its load events. Any failure
            // here, such as a missing view, leaves the screen without a banner.
            adView = (AdView)findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            AdLoadListener adLoadListener = new AdLoadListener(MainTabActv.this);
            adView.setAdListener(adLoadListener);
            if (nonPersonalizedAds) {
                // npa=1 in the AdMob network extras requests non-personalized ads. The same bundle
                // is built wherever a request must follow nonPersonalizedAds.
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                AdRequest request = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

                adView.loadAd(request);
            } else {
                adView.loadAd((new AdRequest.Builder().build()));
            }
        } catch (Exception e){
        }

        // GDPR
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                // The consent check is asynchronous. Its answer can arrive after the interstitial
                // below has already been requested in the previously stored mode.
                ConsentInformation consentInformation = ConsentInformation.getInstance(MainTabActv.this);
                String[] publisherIds = {"pub-0000000000000000"};
                ConsentInformation.getInstance(MainTabActv.this).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // User's consent status successfully updated.
                        if (ConsentInformation.getInstance(MainTabActv.this).isRequestLocationInEeaOrUnknown()) {
                            // isEU true makes onCreateOptionsMenu inflate mymenu2.
                            // invalidateOptionsMenu rebuilds the menu now instead of when it is
                            // next opened.
                            SharedPreferences prefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("isEU", true);
                            editor.commit();

                            try {
                                invalidateOptionsMenu();
                            } catch (Exception e) {
                            }

                            // A known consent status is applied with the same switch-and-reload
                            // rule as showConsentForm.
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                if (nonPersonalizedAds) {
                                    try {
                                        adView.loadAd((new AdRequest.Builder().build()));
                                    } catch (Exception e) {
                                    }
                                }
                                nonPersonalizedAds = false;

                                SharedPreferences prefs1 = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor1 = prefs1.edit();
                                editor1.putBoolean("isNPA", false);
                                editor1.commit();
                            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                if (!nonPersonalizedAds) {
                                    try {
                                        Bundle extras = new Bundle();
                                        extras.putString("npa", "1");

                                        AdRequest request = new AdRequest.Builder()
                                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                .build();

                                        adView.loadAd(request);
                                    } catch (Exception e) {
                                    }
                                }
                                nonPersonalizedAds = true;

                                SharedPreferences prefs1 = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor1 = prefs1.edit();
                                editor1.putBoolean("isNPA", true);
                                editor1.commit();
                            } else {
                                // Consent status UNKNOWN: ask the user
                                URL privacyUrl = null;
                                try {
                                    privacyUrl = new URL("http://blog.example/p/privacy-policy.html");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Same form setup as showConsentForm: it is shown automatically
                                // once loaded, and closing it applies the chosen mode.
                                form = new ConsentForm.Builder(MainTabActv.this, privacyUrl)
                                        .withListener(new ConsentFormListener() {
                                            @Override
                                            public void onConsentFormLoaded() {
                                                // Consent form loaded successfully.
                                                form.show();
                                            }

                                            @Override
                                            public void onConsentFormOpened() {
                                                // Consent form was displayed.
                                            }

                                            @Override
                                            public void onConsentFormClosed(
                                                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                                // Consent form was closed.
                                                if (consentStatus == ConsentStatus.PERSONALIZED) {
                                                    if (nonPersonalizedAds) {
                                                        try {
                                                            adView.loadAd((new AdRequest.Builder().build()));
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                    nonPersonalizedAds = false;
                                                    SharedPreferences prefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("isNPA", false);
                                                    editor.commit();
                                                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                                    if (!nonPersonalizedAds) {
                                                        try {
                                                            Bundle extras = new Bundle();
                                                            extras.putString("npa", "1");

                                                            AdRequest request = new AdRequest.Builder()
                                                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                                                    .build();

                                                            adView.loadAd(request);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                    nonPersonalizedAds = true;
                                                    SharedPreferences prefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("isNPA", true);
                                                    editor.commit();
                                                }
                                            }

                                            @Override
                                            public void onConsentFormError(String errorDescription) {
                                                // Consent form error.
                                            }
                                        })
                                        .withPersonalizedAdsOption()
                                        .withNonPersonalizedAdsOption()
                                        .build();

                                form.load();
                            }
                        }
                        else
                        {
                            // Outside the EEA, isEU and isNPA are both stored as false.
                            // onCreateOptionsMenu then shows mymenu1, and the next onCreate
                            // requests personalized ads.
                            SharedPreferences prefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("isEU", false);
                            editor.putBoolean("isNPA", false);
                            editor.commit();

                            try {
                                invalidateOptionsMenu();
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // First interstitial preload, in the mode read from isNPA. Later loads happen after each
        // dismissal in fullScreenContentCallback.
        try {
            AdRequest ad;
            if (nonPersonalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                ad = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

                InterstitialAd.load(MainTabActv.this, "ca-app-pub-0000000000000000/0000000000", ad, loadCallback);
            } else {
                ad = new AdRequest.Builder().build();

                InterstitialAd.load(MainTabActv.this, "ca-app-pub-0000000000000000/0000000000", ad, loadCallback);
            }
        } catch (Exception e){
        }
    }

	/**
	 * Picks one of two menu resources from the isEU preference and falls back to mymenu1 until the
	 * consent check has stored true. onResume and the consent callback invalidate the menu so this
	 * runs again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        SharedPreferences prefs = getSharedPreferences("myads_consent", Context.MODE_PRIVATE);
        if(prefs.getBoolean("isEU", false))
            inflater.inflate(R.menu.mymenu2, menu);
        else
            inflater.inflate(R.menu.mymenu1, menu);
		return true;
    }

    @Override
    protected void onDestroy() {
        try {
            // The catch covers an activity that returned from onCreate before adView was looked
            // up.
            adView.destroy();
        }
        catch (Exception ex) {
        }
        super.onDestroy();
    }

	@Override
	public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the onResume that follows read extras such as
        // InviteRequest from the newest launch rather than from the first one.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
    	
        // Each case ends at break and reaches the superclass call. The exception is the logout
        // case while an interstitial is shown, which returns early.
        switch (item.getItemId()) {
        case R.id.item01:
    		// Logout: if an interstitial is loaded, show it and leave the logout to
    		// fullScreenContentCallback by setting exitAfterAd. Otherwise, or if showing throws,
    		// log out right away below.
    		try {
                if (interstitialAd != null) {
                    exitAfterAd = true;
                    interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    interstitialAd.show(MainTabActv.this);
                    return super.onOptionsItemSelected(item);
                }
    		} catch (Exception e) {}

    		try {
        		// The immediate logout runs the same ordered steps as the deferred one: close this
        		// screen, clear islogon, log out and tear down the shared session objects, restart
        		// actv5, delete private files and stop myservice.
        		finish();
        		SharedPreferences prefs = getSharedPreferences("im_navigator", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("islogon", false);
        		editor.commit();
				try {
					actv5.imSession.logout();
				} catch (Exception e) {
                    e.printStackTrace();
				}

				actv5.navService.tearDown();
				
				RosterList.clearRoster();
				RosterList.nicknames = null;
				actv5.contacts.clear();
				
        		intent = new Intent();
                intent.setClassName("cynotor.sn.immnavigatorexlite", actv5.class.getName());
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);

        		try {
                    	File dir = this.getFilesDir();
                    	String fileNames[] = dir.list();
                    	for(String name : fileNames)
                    	{
                    		File file = new File(dir, name);
                    		file.delete();
                    	}
			    } catch (Exception e) {
                    e.printStackTrace();
                }

        		try {
					Intent its = new Intent();
					its.setClassName("cynotor.sn.immnavigatorexlite", myservice.class.getName());

					stopService(its);
        		} catch (Exception ex) {}
    		} catch (Throwable ex) {
    			// Fallback if any step throws: disconnect and drop the session, clear the roster
    			// data, restart actv5 and stop the service, so the user is returned to actv5 even
    			// after a failure.
    			try {
					actv5.imSession.disconnect();
					actv5.imSession = null;
					RosterList.clearRoster();
					RosterList.nicknames = null;
					actv5.contacts.clear();
				} catch (Throwable ex1) {
				}
        		intent = new Intent();
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClassName("cynotor.sn.immnavigatorexlite", actv5.class.getName());
        		startActivity(intent);
        		ex.printStackTrace();
            		
            		try {
    					Intent its = new Intent();
    					its.setClassName("cynotor.sn.immnavigatorexlite", myservice.class.getName());

    					stopService(its);
            		} catch (Exception e) {}
    		}
        	break;
        case R.id.item02:

	    	// Opens the user manual in whatever app handles the link.
	    	intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setData(Uri.parse("http://blog.example/2011/01/im-map-navigator-user-manual.html"));
	    	
			startActivity(intent);

	    	break;
        case R.id.item03:
	    	// Feedback mail: the message/rfc822 type targets mail apps, and the recipient and
	    	// subject are prefilled; the chooser lets the user pick the app.
	    	intent = new Intent(Intent.ACTION_SEND);  
	    	intent.setData(Uri.parse("feedback@mail.example")); 
	    	intent.setType("message/rfc822");  
	    	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});   
	    	intent.putExtra(Intent.EXTRA_SUBJECT, "IM Map Navigator feedback");  
	    	intent = Intent.createChooser(intent, "feedback");
			startActivity(intent);

	    	break;
        case R.id.item05:
        	// Opens ContactCheckSelectActv on top of this screen.
        	intent = new Intent();
			intent.setClassName("cynotor.sn.immnavigatorexlite", ContactCheckSelectActv.class.getName());
			startActivity(intent);


        	break;
        case R.id.item06:        	
        	// Tries the app-specific page URI first. If no app handles it, startActivity throws
        	// ActivityNotFoundException and the web page is opened instead.
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        	try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

        	} catch (Exception e) {
        		
    	    	intent = new Intent(Intent.ACTION_VIEW);
    	    	intent.setData(Uri.parse("http://www.facebook.com/pages/IM-Map-Navigator/000000000000000"));
    			startActivity(intent);
        	}
        	break;
        case R.id.item08:
	    	intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setData(Uri.parse("http://blog.example/p/privacy-policy.html"));
    	
			startActivity(intent);

	    	break;
        case R.id.item09:
            // Lets the user change the ad consent choice again.
            showConsentForm();
            break;
        case R.id.action_tip:
            TipDialog td = new TipDialog(this);
            td.show();

            break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
    	// Tells myservice the activity is in the background. onResume sends the matching false, so
    	// the two calls stay paired.
    	myservice.updateBackgroundCount(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 0 and 3 come from onCreate and code 4 from promptBackgroundLocation; codes 1 and 2
        // are forwarded as a broadcast. For codes 0 and 3 only the first result is checked, and in
        // every request made here that first entry is fine location.
        switch(requestCode) {
            case 0:
                // An empty grantResults means the request was interrupted, so the length check
                // comes first.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        actv5.imSession.startLocationUpdates();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 1:
            case 2:
                // Code 2 asks for WRITE_EXTERNAL_STORAGE and CAMERA; the camera starts only when both are granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && (requestCode == 1 || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // Example: code 1 with [GRANTED] passes. Code 2 with [GRANTED, DENIED], or
                    // with only [GRANTED], does not. The broadcast carries the request code as
                    // type, so the receiver knows which action was allowed.
                    try {
                        Intent it = new Intent(MyPlaceFragment.photoServiceEventAction);
                        it.putExtra("type", requestCode);
                        sendBroadcast(it);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 3:
                // After fine location on API 30 and higher, start updates. If background access is
                // still missing, show the background prompt as the second step.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        actv5.imSession.startLocationUpdates();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    if(checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        promptBackgroundLocation();
                    }
                }

                break;

            case 4:
                if (grantResults.length > 0) {
                    int lp = grantResults[0];
                }

                break;
        }
    }

    /**
     * Runs on every return to the screen, including after onCreate and after onNewIntent. In
     * order, it refreshes the menu, resumes updates on page 2, tells myservice it is in the
     * foreground, checks the session, forwards pending requests, and then shows either the
     * one-time location prompt or a throttled interstitial.
     */
    @Override
    public void onResume() 
    {
		super.onResume();

        try {
            // Rebuilds the menu so that a changed isEU preference shows up.
            invalidateOptionsMenu();
        } catch (Exception e) {
        }

    	if(currentPage == 2)
    	{
    		try {
				actv5.imSession.startLocationUpdates();
			} catch (Exception e) {
            }
    	}
    	
    	try {
			myservice.updateBackgroundCount(false);
		} catch (Exception e1) {
            e1.printStackTrace();
		}
        
    	Intent intent;
        
    	boolean repeat = false;
        try 
        {
			repeat = actv5.navService.isReconnecting;
		} catch (Throwable ex) 
		{
		}
        
        // No session, for example after the logout fallback or when onCreate returned early: go
        // back to actv5 and close this screen before anything below uses the session.
        if(actv5.imSession == null)
        {
	        intent = new Intent();
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClassName("cynotor.sn.immnavigatorexlite", actv5.class.getName());
	    	startActivity(intent);
			
	    	finish();
	    	return;
	    }
		else
		{
			try {
				// refresh() is called only when account info is present.
				if(actv5.accountInfo != null)
					actv5.imSession.refresh();
			} catch (Exception e1) {
                e1.printStackTrace();
            }
		}

        // Each request extra becomes a message for inviteHandler, 7 for an invite and 8 for a
        // location request. The extra is then removed, so a later onResume with the same intent
        // does not prompt again.
        String remoteAddress = getIntent().getStringExtra("InviteRequest");
        if(remoteAddress != null){
            Message msg = new Message();
            msg.what = 7;
            msg.obj = remoteAddress;
            inviteHandler.sendMessage(msg);
			
			getIntent().removeExtra("InviteRequest");
        }

        remoteAddress = getIntent().getStringExtra("LocationRequest");
        if(remoteAddress != null){
            Message msg = new Message();
            msg.what = 8;
            msg.obj = remoteAddress;
            inviteHandler.sendMessage(msg);

            getIntent().removeExtra("LocationRequest");
        }

        // The interstitial flag is read once and removed for the same reason. It is acted on only
        // when the ready branch below does not run.
        boolean showInterstitial = getIntent().getBooleanExtra("IMMShowInterstitial", false);
        if (showInterstitial) {
            getIntent().removeExtra("IMMShowInterstitial");
        }

        // ready is a one-shot flag. It is cleared before the checks, so the prompts below run once
        // each time it is set.
        if(actv5.ready)
        {
            actv5.ready = false;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // With no LocationManager, or with locationMode 2, the provider checks are skipped.
            // Only the one-time invite prompt may appear, and nothing after it runs.
            if(locationManager == null || AppConfig.locationMode == 2)
            {
                SharedPreferences prefs = getSharedPreferences("im_navigator", Context.MODE_PRIVATE);
                // inviteprompt is stored before the dialog is shown, so the prompt appears only
                // once until the preference is cleared, even if the screen closes while it is
                // open.
                if(!prefs.getBoolean("inviteprompt", false))
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("inviteprompt", true);
                    editor.commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(MainTabActv.this));
                    builder.setTitle(getResources().getString(R.string.PROMPT_PROMPTTITLE));
                    builder.setMessage(getResources().getString(R.string.PROMPT_INVITEPROMPT));
                    builder.setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ALERT_CLOSE), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Closing the prompt opens the options menu panel.
                                    getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN,
                                            KeyEvent.KEYCODE_SOFT_LEFT));
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return;
            }

            boolean gps_enabled = false;
            boolean network_enabled = false;

            // Each provider check is guarded on its own, so an error on one leaves that flag false
            // without skipping the other.
            try {
                gps_enabled = locationManager.isProviderEnabled(AppConfig.locationProviders[0]);
            } catch (Exception ex) {
            }
            try {
                network_enabled = locationManager.isProviderEnabled(AppConfig.locationProviders[1]);
            } catch (Exception ex) {
            }

            // Both providers are disabled: warn, unless neither provider exists on the device, in
            // which case nothing is shown. Either button then shows the invite prompt if it has
            // not appeared yet, and the negative button also opens the location settings.
            if (!gps_enabled && !network_enabled)
            {
                try
                {
                    LocationProvider gpsProvider = locationManager.getProvider(AppConfig.locationProviders[0]);
                    LocationProvider networkProvider = locationManager.getProvider(AppConfig.locationProviders[1]);
                    if (gpsProvider == null && networkProvider == null)
                        return;

                    int[] titles = new int[] {R.string.GPS_ALERTTITLE};
                    int[] messages = new int[] {R.string.GPS_ALERT};
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(MainTabActv.this));
                    builder.setTitle(getResources().getString(titles[0]));
                    builder.setMessage(getResources().getString(messages[0]));
                    builder.setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ALERT_CONTINUE), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences prefs = getSharedPreferences("im_navigator", Context.MODE_PRIVATE);
                                    if(!prefs.getBoolean("inviteprompt", false))
                                    {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("inviteprompt", true);
                                        editor.commit();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(MainTabActv.this));
                                        builder.setTitle(getResources().getString(R.string.PROMPT_PROMPTTITLE));
                                        builder.setMessage(getResources().getString(R.string.PROMPT_INVITEPROMPT));
                                        builder.setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.ALERT_CLOSE), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN,
                                                                KeyEvent.KEYCODE_SOFT_LEFT));
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.GPS_Enable), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences prefs = getSharedPreferences("im_navigator", Context.MODE_PRIVATE);
                                    if(!prefs.getBoolean("inviteprompt", false))
                                    {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("inviteprompt", true);
                                        editor.commit();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(MainTabActv.this));
                                        builder.setTitle(getResources().getString(R.string.PROMPT_PROMPTTITLE));
                                        builder.setMessage(getResources().getString(R.string.PROMPT_INVITEPROMPT));
                                        builder.setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.ALERT_CLOSE), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN,
                                                                KeyEvent.KEYCODE_SOFT_LEFT));
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }

                                    try
                                    {
                                        // Request code 0 here returns to onActivityResult and is
                                        // separate from permission request code 0, which goes to
                                        // onRequestPermissionsResult.
                                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // The buttons can be styled only after show(), once getButton stops returning
                    // null.
                    Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (btn != null) {
                        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));
                    }
                    btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (btn != null) {

                        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
                    }
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                // A provider is enabled, so only the one-time invite prompt is shown, and its
                // button just closes it.
                SharedPreferences prefs = getSharedPreferences("im_navigator", Context.MODE_PRIVATE);
                if(!prefs.getBoolean("inviteprompt", false))
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("inviteprompt", true);
                    editor.commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(MainTabActv.this));
                    builder.setTitle(getResources().getString(R.string.PROMPT_PROMPTTITLE));
                    builder.setMessage(getResources().getString(R.string.PROMPT_INVITEPROMPT));
                    builder.setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ALERT_CLOSE), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
        else if (showInterstitial && interstitialAd != null) {
            try {
                long curTime = System.currentTimeMillis();
                boolean isAvailable = true;
                // Skip when the last interstitial was shown less than ten minutes ago. Example:
                // one shown at t = 0 and a return at 300000 ms gives 300000 < 600000, so it is
                // skipped; at 660000 ms it is shown. If the clock reads earlier than
                // lastInterstitialShownTime, the first test fails and the ad is allowed.
                if (curTime > lastInterstitialShownTime && (curTime - lastInterstitialShownTime) < (10 * 60000))
                    isAvailable = false;
                if (isAvailable) {
                    // The time is recorded before show(), and the dismissal callback then preloads
                    // the next ad.
                    lastInterstitialShownTime = curTime;
                    interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    interstitialAd.show(MainTabActv.this);
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Registers both receivers each time the activity becomes visible, and onStop unregisters
     * them. messageEventReceiver is given inviteHandler, so invite events that arrive as
     * broadcasts take the same path as the intent extras handled in onResume.
     */
    @Override
    public void onStart() 
    {
    	super.onStart();

		IntentFilter filter = new IntentFilter(myservice.PROGRESS_ACTION);
		serviceReceiver = new mServiceReceiver();
		registerReceiver(serviceReceiver, filter);

        IntentFilter msgFilter = new IntentFilter(messageEventReceiver.inviteEvent);
        messageReceiver = new messageEventReceiver(this.inviteHandler);
        registerReceiver(messageReceiver, msgFilter);
   }

    @Override
    public void onStop() {
        super.onStop();

		// Each unregister is guarded on its own, so a failure on the first still lets the second
		// run. dismissProgress is called after the service receiver stops receiving.
		try {
			if(serviceReceiver != null)
			{
				unregisterReceiver(serviceReceiver);
				serviceReceiver.dismissProgress();
			}
		} catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if(messageReceiver != null)
            {
                unregisterReceiver(messageReceiver);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows prompts for requests from other users on the main thread. Message 8 has AppUtils show
     * a grant prompt for the requester, and message 7 shows a join dialog for the inviter; in
     * both, msg.obj holds the other user's address as a String.
     */
    public Handler inviteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
                 switch (msg.what) {
                 case 8:
                	    final String requester = (String) msg.obj;
                	
					 try {
						 AppUtils.showGrantPrompt(requester, MainTabActv.this);
					 } catch (Throwable ex) {
                         ex.printStackTrace();
                     }

                     break;
                 case 7:
                	    final String inviter = (String)msg.obj;
                	    
            			AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(MainTabActv.this));
            			builder.setTitle(getResources().getString(R.string.ALERT_JOINT_TITLE));
            			// For Portuguese locales the message starts with "O " before the inviter's
            			// name; otherwise it is the name followed by the prompt text.
            			String lang = Locale.getDefault().getLanguage();
            			String prompt = lang.equals("pt")?
            					"O " + inviter + " " + getResources().getString(R.string.ALERT_JOINT_PROMPT) :
            				inviter + " " + getResources().getString(R.string.ALERT_JOINT_PROMPT);
            			builder.setMessage(prompt);

            			builder.setCancelable(false)
          		       		.setPositiveButton(getResources().getString(R.string.ALERT_ACCEPT), new DialogInterface.OnClickListener() {
          		           public void onClick(DialogInterface dialog, int id) 
          		           {
          		        	  try
          		        	  {
          		        		  // Accepting cancels the notification tagged with the inviter and
          		        		  // ID 888, then approves their subscription, requests one back
          		        		  // and adds them to the roster. A failure is logged, and the
          		        		  // screen is still brought back.
          		        		  NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
          		        		  nm.cancel(inviter, 888);
          		        		  actv5.imSession.approveSubscription(inviter);
          		        		  actv5.imSession.requestSubscription(inviter);
          		        		  actv5.imSession.addToRoster(inviter);
          		        	  }
				  	    	catch(Exception ex)
				  	    	{
                                ex.printStackTrace();
                            }
          		        	   
          		        	   // CLEAR_TOP with SINGLE_TOP returns to an existing instance of this
          		        	   // activity through onNewIntent, so onResume runs again.
          		        	   Intent intent = new Intent();
          		        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          		           		intent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
          		           		startActivity(intent);
                  		   }
          		       	})
          		       	.setNegativeButton(getResources().getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener() {
          		           public void onClick(DialogInterface dialog, int id) 
          		           {
          		        	   try
          		        	   {
          		        		   // Declining cancels the same notification and rejects the
          		        		   // subscription before the screen is brought back.
          		        		   NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
          		        		   nm.cancel(inviter, 888);
          		        		   actv5.imSession.rejectSubscription(inviter);
          		        		   dialog.cancel();
          		        	   }
				  	    	catch(Exception ex)
				  	    	{
				  	    		ex.printStackTrace();
				  	    	}
          		        	   
          		        	   Intent intent = new Intent();
          		        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          		           		intent.setClassName("cynotor.sn.immnavigatorexlite", MainTabActv.class.getName());
          		           		startActivity(intent);
          		           }
          		       });

            			AlertDialog alert = builder.create();
            			try{
	            			alert.show();
	            			// Accept is styled with color_button and cancel with color_button2,
	            			// the reverse of the GPS alert in onResume.
	            			Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
	                    	if (btn != null) {

	                    		btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
	                    	}
	                        btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
	                    	if (btn != null) {

	                    		btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));
	                    	}
            	    } catch (Exception ex)
            	    {
            	    }
            			
            			break;
                 default:
                     break;
                 }
                 // Any Throwable from building or showing a dialog is caught and logged instead of
                 // escaping from the handler.
                 super.handleMessage(msg);
        	} catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    };
}
