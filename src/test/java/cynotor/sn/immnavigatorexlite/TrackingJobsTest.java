/*
 * Exercises the location features: directions to a contact in MapTabActv's direction tab, group
 * tracking through GroupCheckSelector and GroupMapView, and the own location page in
 * MyInfoActivity with its location-mode, battery and power-save settings. Each test signs in a
 * fresh user, adds contacts as PeerApp instances through contact, and feeds GPS fixes with
 * setDevicePosition. Screens the app starts are taken from the shadows with started and built with
 * Robolectric. Later results are awaited with AppDriver.idleUntil, and map state is read from the
 * GoogleMap reached through getMapAsync. tearDown closes every peer and signs out.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cynotor.sn.immnavigatorexlite.AppDriver.screenText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    /**
     * Every peer made by contact is kept here so tearDown can close each one.
     */
    private final List<PeerApp> peers = new ArrayList<PeerApp>();
    private String me;
    private MainTabActv main;

    @After
    public void tearDown() {
        for (PeerApp peer : peers) {
            peer.close();
        }
        AppDriver.signOut();
    }

    /** Signs in a fresh user who has allowed the app the location permissions. */
    private void signIn() throws Exception {
        me = AppDriver.newAccount("me");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        main = AppDriver.signInToMain(me).get();
    }

    /**
     * A fresh user (a PeerApp) made my contact both ways through the sessions, as the app's invite and accept
     * do; with a position, its access list grants me and its app knows that position.
     */
    private PeerApp contact(String name, Location position) throws Exception {
        final PeerApp peer = new PeerApp(AppDriver.newAccount(name));
        peers.add(peer);
        // Same handshake as PlaceJobsTest.befriend, but it does not wait for the peer's own event;
        // only my roster row is awaited.
        actv5.imSession.inviteContact(peer.jid);
        peer.acceptInvitation(me);
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Map<String, ?> row : RosterList.rosterEntries) {
                    if (peer.jid.equals(row.get("name"))) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000));
        if (position != null) {
            ((Map<String, Boolean>) peer.get("actv5", "grants")).put(me, true);
            peer.set("AppConfig", "lastFix", position);
        }
        return peer;
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // 10 m accuracy and the current time make the fix look fresh and precise.
        l.setAccuracy(10f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static void setDevicePosition(Location l) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Unlike PlaceJobsTest.at, this does not idle; callers idle or wait with idleUntil before
        // checking the result.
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
        // Returns null if the map callback never ran during the idle.
        return map[0];
    }

    /** Registers the map app: an activity of com.google.android.apps.maps for geo: and google.navigation: views. */
    private static void installMapApp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Without this activity, nothing resolves geo: or google.navigation: views, and the
        // direction tab shows ALERT_MAPNOTINSTALLED, as the second test checks.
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
        // Each call builds a new instance of the tab's activity from the intent recorded on the
        // tab spec.
        ActivityController<T> child = Robolectric.buildActivity(type, content);
        shadowOf(child.get()).setParent(tabs);
        child.setup();
        host.setCurrentTabByTag(tag);
        return child.get();
    }

    private static Callable<Boolean> alertShows() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Used with idleUntil to wait until some alert has been shown.
                return AppDriver.latestAlert() != null;
            }
        };
    }

    @Test
    public void directionsMarkBobAndOpenNavigationInTheMapApp() throws Exception {
        signIn();
        PeerApp bob = contact("bob", fix(25.033964, 121.564468));
        setDevicePosition(fix(25.04, 121.5));
        installMapApp();
        // MapTabActv is given bob's jid as its data URI, which selects the contact.
        MapTabActv tabs = Robolectric.buildActivity(MapTabActv.class, new Intent().setData(Uri.parse(bob.jid))).setup().get();
        final DirectionActivity direction = showTab(tabs, MapTabActv.TAB_DIRECTION, DirectionActivity.class);
        final GoogleMap map = mapOf(direction.findViewById(R.id.map2));
        // The direction tab starts navigation by itself once both positions are known, so the test
        // waits until something has been started.
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(direction).peekNextStartedActivity() != null;
            }
        }, 20000));
        Intent navigation = shadowOf(direction).getNextStartedActivity();
        // The destination is bob's position exactly as given to fix, with six decimals.
        assertEquals("google.navigation:q=25.033964,121.564468", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals(1, map.getMarkers().size());
        assertEquals(25.033964, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        // The camera is centred on bob, the only marker.
        assertEquals(121.564468, map.getCameraPosition().target.longitude, 1e-6);
        assertNull(AppDriver.latestAlert());
    }

    @Test
    public void directionsWithoutAPositionOrMapAppShowTheirAlerts() throws Exception {
        signIn();
        PeerApp bob = contact("bob", null);
        MapTabActv tabs = Robolectric.buildActivity(MapTabActv.class, new Intent().setData(Uri.parse(bob.jid))).setup().get();
        DirectionActivity direction = showTab(tabs, MapTabActv.TAB_DIRECTION, DirectionActivity.class);
        // With no device fix yet, the button reports my own location as missing.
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
        // Switching to the map tab and back makes the direction tab ask for bob's position again.
        tabs.getTabHost().setCurrentTabByTag(MapTabActv.TAB_MAP);
        tabs.getTabHost().setCurrentTabByTag(MapTabActv.TAB_DIRECTION);
        assertTrue(AppDriver.idleUntil(alertShows(), 20000));
        assertEquals(direction.getString(R.string.ALERT_MAPNOTINSTALLED), AppDriver.alertMessage());
        // With no map app installed, nothing is started.
        assertNull(shadowOf(direction).getNextStartedActivity());
    }

    /** The intent of the given screen among the activities started so far. */
    private static Intent started(Activity from, Class<?> type) {
        // Drains started intents until one names the wanted class; non-matching intents are
        // discarded on the way, and an empty queue fails the test.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The contacts page's menu, then the given rows of GroupCheckSelector ticked (a row tapped twice is unticked). */
    private GroupCheckSelector pickGroup(int... rows) {
        shadowOf(main).clickMenuItem(R.id.action_grouptrack);
        // The selector is built from the intent the main screen started for action_grouptrack.
        GroupCheckSelector selector = Robolectric.buildActivity(GroupCheckSelector.class, started(main, GroupCheckSelector.class)).setup().get();
        ListView list = selector.listView;
        for (int row : rows) {
            // getChildAt needs the rows laid out by setup; the row index is also passed as
            // position and id.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        return selector;
    }

    private static String jidAt(Spinner spinner, int index) {
        // Spinner items are maps that keep the contact's jid under "jid".
        return (String) ((Map<String, ?>) spinner.getItemAtPosition(index)).get("jid");
    }

    private static Callable<Boolean> markers(final GoogleMap map, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Matches only an exact marker count, so a later extra marker makes it false
                // again.
                return map.getMarkers().size() == count;
            }
        };
    }

    private static void assertCameraOn(GoogleMap map, double lat, double lon) {
        // A tolerance of 1e-6 degrees allows for rounding of the camera target.
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(lon, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void groupTrackingMarksEachMemberAndMeAndChatsWithTheSelectedOne() throws Exception {
        signIn();
        Map<String, PeerApp> members = new HashMap<String, PeerApp>();
        Map<String, double[]> positions = new HashMap<String, double[]>();
        // Two contacts with known positions; positions are keyed by jid because the spinner order
        // of the members is not fixed by the test.
        for (double[] p : new double[][] {{25.033964, 121.564468}, {35.681236, 139.767125}}) {
            PeerApp peer = contact("member", fix(p[0], p[1]));
            members.put(peer.jid, peer);
            positions.put(peer.jid, p);
        }
        GroupCheckSelector selector = pickGroup(0, 1);
        shadowOf(selector).clickMenuItem(R.id.action_track);
        // Tracking closes the selector and starts GroupMapView.
        assertTrue(selector.isFinishing());
        GroupMapView group = Robolectric.buildActivity(GroupMapView.class, started(selector, GroupMapView.class)).setup().get();
        GoogleMap map = mapOf(group.findViewById(R.id.map));
        assertTrue(AppDriver.idleUntil(markers(map, 2), 20000));
        Spinner spinner = group.memberSpinner;
        assertEquals(me, jidAt(spinner, 2));
        String first = jidAt(spinner, 0);
        String second = jidAt(spinner, 1);
        Set<Double> marked = new HashSet<Double>();
        for (Marker m : map.getMarkers()) {
            marked.add(m.getPosition().latitude);
        }
        assertEquals(new HashSet<Double>(Arrays.asList(25.033964, 35.681236)), marked);
        // The camera starts on the member at spinner position 0.
        assertCameraOn(map, positions.get(first)[0], positions.get(first)[1]);
        // Next selects the second member: the camera goes there and the chat goes to that member
        group.findViewById(R.id.NextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCameraOn(map, positions.get(second)[0], positions.get(second)[1]);
        group.findViewById(R.id.talkbtn).performClick();
        ((EditText) group.findViewById(R.id.editmsg)).setText("where are you?");
        group.findViewById(R.id.sendbtn).performClick();
        // The second member's event 5 carries a String[] with the sender at index 0 and the text
        // at index 2.
        String[] chat = (String[]) members.get(second).await(5, 20000).obj;
        assertEquals(me, chat[0]);
        assertEquals("where are you?", chat[2]);
        // A wait of 0 checks that the first member got no message.
        assertNull(members.get(first).await(5, 0));
        // Next again selects me, which asks for my own position: its marker comes and the camera follows
        group.findViewById(R.id.NextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Next is disabled at the last spinner position, which is me here.
        assertFalse(group.findViewById(R.id.NextButton).isEnabled());
        setDevicePosition(fix(25.04, 121.5));
        assertTrue(AppDriver.idleUntil(markers(map, 3), 20000));
        // My marker is added third, after the two members.
        assertEquals(25.04, map.getMarkers().get(2).getPosition().latitude, 1e-6);
        assertCameraOn(map, 25.04, 121.5);
        group.findViewById(R.id.PrevButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCameraOn(map, positions.get(second)[0], positions.get(second)[1]);
    }

    @Test
    public void groupTrackingRefusesAnEmptyGroupAndTellsWhosePositionIsUnknown() throws Exception {
        signIn();
        PeerApp bob = contact("bob", null);
        // Ticking row 0 twice unticks it, leaving an empty group.
        GroupCheckSelector selector = pickGroup(0, 0);
        shadowOf(selector).clickMenuItem(R.id.action_track);
        assertEquals(selector.getString(R.string.ALERT_EMPTYSELECT), AppDriver.alertMessage());
        // The empty-group alert keeps the selector open.
        assertFalse(selector.isFinishing());
        // A new selector is opened, and this time only bob is ticked.
        selector = pickGroup(0);
        shadowOf(selector).clickMenuItem(R.id.action_track);
        ActivityController<GroupMapView> screen = Robolectric.buildActivity(GroupMapView.class, started(selector, GroupMapView.class)).setup();
        GroupMapView group = screen.get();
        GoogleMap map = mapOf(group.findViewById(R.id.map));
        // Zoom 12 is set so the test can check it is restored later.
        map.moveCamera(CameraUpdateFactory.zoomTo(12f));
        group.findViewById(R.id.NextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Next moves to me, with no fix yet, which shows only a toast.
        assertEquals(group.getString(R.string.ALERT_MYLOCNOTFOUND), ShadowToast.getTextOfLatestToast());
        group.findViewById(R.id.PrevButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For a contact with no position, the toast joins LOCNOTFOUND1, a space, the contact's
        // name and LOCNOTFOUND2.
        assertEquals(group.getString(R.string.ALERT_LOCNOTFOUND1) + " " + actv5.contacts.get(bob.jid).getName()
                + group.getString(R.string.ALERT_LOCNOTFOUND2), ShadowToast.getTextOfLatestToast());
        // After the two unknown positions the map is at zoom 2 and has no markers.
        assertEquals(2f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.getMarkers().isEmpty());
        screen.pause().resume();
        // my first fix comes; Next selects me, now located, at the zoom from before the two unknown positions
        setDevicePosition(fix(25.04, 121.5));
        assertTrue(AppDriver.idleUntil(markers(map, 1), 20000));
        group.findViewById(R.id.NextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCameraOn(map, 25.04, 121.5);
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        // the session is lost: a message to bob is not sent, so it is neither kept as sent nor cleared
        AppUtils.reconnect(group);
        group.findViewById(R.id.PrevButton).performClick();
        group.findViewById(R.id.talkbtn).performClick();
        ((EditText) group.findViewById(R.id.editmsg)).setText("where are you?");
        group.findViewById(R.id.sendbtn).performClick();
        assertEquals(group.getString(R.string.PROMPT_NETWORKERROR), ShadowToast.getTextOfLatestToast());
        assertEquals("where are you?", ((EditText) group.findViewById(R.id.editmsg)).getText().toString());
        // No pending entry is recorded for bob after the failed send.
        assertNull(actv5.pendingByJid.get(bob.jid));
    }

    /** The own row at the top of the contacts page opens MyInfoActivity; its first page is the location page. */
    private MyInfoActivity openMyInfo() {
        ListView own = main.findViewById(R.id.configlistview01);
        // Row 0 of the own-entry list is the signed-in user.
        own.performItemClick(own.getChildAt(0), 0, 0);
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, started(main, MyInfoActivity.class)).setup().get();
        // Idling lets the page read the current fix and any prompt it shows on opening.
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a settings row of the location page and picks the given line of the dialog it opens. */
    private static void pick(Activity a, int row, int line) {
        a.findViewById(row).performClick();
        // Clicks the given line of the dialog that the row opened, then idles so the choice takes
        // effect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(line);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myLocationPageShowsMyPositionAndMyMapOpensPlaceMapThere() throws Exception {
        signIn();
        setDevicePosition(fix(25.04, 121.5));
        MyInfoActivity info = openMyInfo();
        // Coordinates are shown as plain double text: 25.04 shows "25.04", and 3 would show "3.0".
        assertEquals("25.04", text(info, R.id.Latitude));
        assertEquals("121.5", text(info, R.id.Longitude));
        // the page keeps location updates running and shows each new fix
        setDevicePosition(fix(25.05, 121.6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25.05", text(info, R.id.Latitude));
        assertEquals("121.6", text(info, R.id.Longitude));
        shadowOf(info).clickMenuItem(R.id.action_mymap);
        // My map starts PlaceMap, which marks the latest fix of 25.05, 121.6, not the first one.
        PlaceMap place = Robolectric.buildActivity(PlaceMap.class, started(info, PlaceMap.class)).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(25.05, map[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertCameraOn(map[0], 25.05, 121.6);
        // The screen's title is the TALK_ME string.
        assertEquals(place.getString(R.string.TALK_ME), place.getTitle().toString());
    }

    @Test
    public void locationModeOffStopsUpdatesAndAnswersUntilAutoAgain() throws Exception {
        signIn();
        PeerApp bob = contact("bob", null);
        // Bob is granted directly in actv5.grants, so only the location mode decides whether he is
        // answered.
        actv5.grants.put(bob.jid, true);
        setDevicePosition(fix(25.04, 121.5));
        MyInfoActivity info = openMyInfo();
        pick(info, R.id.LocMode, 1);
        assertEquals(2, AppConfig.locationMode);
        assertTrue(screenText(info).contains(info.getString(R.string.LOCMODE_LABEL_TITLE) + " " + info.getString(R.string.LOCMODE_OFF)));
        setDevicePosition(fix(1, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // While the mode is off, the fix at (1, 2) is ignored and the page keeps 25.04.
        assertEquals("25.04", text(info, R.id.Latitude));
        shadowOf(info).clickMenuItem(R.id.action_mymap);
        // With the mode off, my map reports no location, even though a fix was shown earlier.
        assertEquals(info.getString(R.string.ALERT_MYLOCNOTFOUND), ShadowToast.getTextOfLatestToast());
        // bob, whom I let see my position, gets no answer while it is off
        bob.call("requestLocation", me);
        assertNull(bob.await(2, 3000));
        pick(info, R.id.LocMode, 0);
        assertEquals(-1, AppConfig.locationMode);
        assertTrue(screenText(info).contains(info.getString(R.string.LOCMODE_LABEL_TITLE) + " " + info.getString(R.string.MODE_AUTO)));
        setDevicePosition(fix(3, 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3.0", text(info, R.id.Latitude));
        bob.call("requestLocation", me);
        Object answer = bob.await(2, 20000).obj;
        // The answer's getLatitude returns the text "3.0", matching the new fix at (3, 4).
        assertEquals("3.0", answer.getClass().getMethod("getLatitude").invoke(answer));
    }

    @Test
    public void powerSaveAndBatteryPromptAndMyMapWithoutAPosition() throws Exception {
        signIn();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned on so the page sees location as available.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MyInfoActivity info = openMyInfo();
        // the battery-optimisation prompt shows once on its own, and again from its row
        assertEquals(info.getString(R.string.PROMPT_PROMPTTITLE), shadowOf(AppDriver.latestAlert()).getTitle().toString());
        AppDriver.latestAlert().dismiss();
        info.findViewById(R.id.BackgroundModeSet).performClick();
        AppDriver.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Its positive button opens the system battery optimisation settings screen.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(info).getNextStartedActivity().getAction());
        pick(info, R.id.PowerSaveMode, 1);
        assertTrue(myservice.gpsAlwaysOn);
        assertTrue(info.getSharedPreferences("im_navigator", Context.MODE_PRIVATE).getBoolean("gpsalwayson", false));
        assertTrue(screenText(info).contains(info.getString(R.string.PS_TITLE) + " " + info.getString(R.string.PS_OFF)));
        pick(info, R.id.PowerSaveMode, 0);
        assertFalse(myservice.gpsAlwaysOn);
        assertTrue(screenText(info).contains(info.getString(R.string.PS_TITLE) + " " + info.getString(R.string.PS_ON)));
        shadowOf(info).clickMenuItem(R.id.action_mymap);
        assertEquals(info.getString(R.string.ALERT_MYLOCNOTFOUND), ShadowToast.getTextOfLatestToast());
        // No fix was ever given, so my map shows a toast and starts no screen.
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
