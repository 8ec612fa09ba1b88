/*
 * Robolectric tests of location sharing between two accounts. The app under test is signed in
 * through AppDriver, and the second account runs as a PeerApp whose fields the tests read and set
 * by class and field name and whose methods they call by name. Each test must call
 * signInWithContact first, because it stores the peer that tearDown closes and the other helpers
 * use. openMap does the host's part of the tab screen and captures the GoogleMap into the map
 * field. Asynchronous effects are polled with AppDriver.idleUntil under a 10-second limit, and
 * grants are checked both in memory and in the grantlist table.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A contact's position on the map screen, the grant prompt and the access list. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    /**
     * Robolectric's application, used for the permission grants, the location and notification
     * services, and the grant database helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signInWithContact; it stays null if a test fails before that, which is why tearDown
     * checks it.
     */
    private PeerApp peer;
    /**
     * Set only by the OnMapReadyCallback in openMap, once the main looper is idled there; helpers
     * that read it must run after openMap.
     */
    private GoogleMap map;

    @Before
    public void allowLocation() {
        // All three location permissions are granted before each test, so every test starts with
        // location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Clears the stored last fix so that no own position from an earlier test leaks in; the
        // blocked test expects no own position until it sets one.
        AppConfig.lastFix = null;
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        AppDriver.signOut();
    }

    @Test
    public void aliceSeesBobOnHerMapOnceHeGrants() throws Exception {
        String alice = AppDriver.newAccount("alice");
        ActivityController<MainTabActv> main = signInWithContact(alice, "bob");
        setDevicePosition(48.85, 2.35);
        MapViewIM screen = openMap(main.get());
        // Waits up to 10 seconds for the event that opening the map sends to the peer; null would
        // mean nothing arrived in time.
        assertNotNull(peer.await(8, 10000));
        // bob taps Grant (what his app does then is tested from his side below)
        grants(peer).put(alice, true);
        // The grant must be in place before the peer's fix changes, so that the new position
        // reaches the map, where the marker and the camera must follow it.
        peer.set("AppConfig", "lastFix", fix(35.1, 139.2));
        final Marker bob = awaitMarkerAt(35.1, 139.2);
        assertEquals(new LatLng(35.1, 139.2), map.getCameraPosition().target);
        // A second fix must move the same marker rather than add one, so the test polls the Marker
        // object it already holds.
        peer.set("AppConfig", "lastFix", fix(35.2, 139.3));
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return bob.getPosition().equals(new LatLng(35.2, 139.3));
            }
        }, 10000));
        // The first switch tap centres on the own position, and both markers, own and contact, are
        // on the map.
        screen.findViewById(R.id.switchbtn).performClick();
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(48.85, 2.35), map.getCameraPosition().target);
        // The second tap goes back to the contact's latest position, not the first one.
        screen.findViewById(R.id.switchbtn).performClick();
        assertEquals(new LatLng(35.2, 139.3), map.getCameraPosition().target);
    }

    @Test
    public void blockedAliceGetsNoAnswerAndUnknownPositionsGiveToasts() throws Exception {
        String alice = AppDriver.newAccount("alice");
        ActivityController<MainTabActv> main = signInWithContact(alice, "bob");
        // Grant is false while the peer holds a fix, so any answer would carry a position; no
        // event therefore shows the block.
        grants(peer).put(alice, false);
        peer.set("AppConfig", "lastFix", fix(35.1, 139.2));
        MapViewIM screen = openMap(main.get());
        // A shorter 3-second wait is enough here because nothing is expected to arrive.
        assertNull(peer.await(8, 3000));
        assertTrue(map.getMarkers().isEmpty());
        // With no own fix yet, the switch gives the own-location toast and the camera stays at
        // zoom 2.
        screen.findViewById(R.id.switchbtn).performClick();
        assertEquals(app.getString(R.string.ALERT_MYLOCNOTFOUND), ShadowToast.getTextOfLatestToast());
        assertEquals(2f, map.getCameraPosition().zoom, 0f);
        // the fix the switch asked for arrives and shows the own position
        setDevicePosition(48.85, 2.35);
        awaitMarkerAt(48.85, 2.35);
        // With the own position known, the switch goes to the contact, whose position is unknown,
        // so the toast puts the nickname between two string parts.
        screen.findViewById(R.id.switchbtn).performClick();
        String nick = actv5.contacts.get(peer.jid).getName();
        assertEquals(app.getString(R.string.ALERT_LOCNOTFOUND1) + " " + nick + app.getString(R.string.ALERT_LOCNOTFOUND2),
                ShadowToast.getTextOfLatestToast());
        // Only the own marker exists; the blocked contact never got one.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void inTheBackgroundBobIsNotifiedAndHisGrantIsAnsweredAndKept() throws Exception {
        String bob = AppDriver.newAccount("bob");
        ActivityController<MainTabActv> main = signInWithContact(bob, "alice");
        setDevicePosition(35.1, 139.2);
        // Pausing and stopping the screen puts the app in the background, where the request must
        // show up as a notification and not as a dialog.
        main.pause().stop();
        peer.call("requestLocation", bob);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The notification is looked up by the peer's jid as tag and by id 777.
                return shadowOf(nm).getNotification(peer.jid, 777) != null;
            }
        }, 10000));
        // Robolectric does not fire a PendingIntent on a tap, so the saved intent is taken out and
        // delivered by hand below.
        Intent tapped = shadowOf(shadowOf(nm).getNotification(peer.jid, 777).contentIntent).getSavedIntent();
        // Restart, new intent and resume mimic the tap bringing the screen back; the idle then
        // lets it show the prompt.
        main.restart();
        main.newIntent(tapped);
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = AppDriver.latestAlert();
        // The prompt's message must begin with the asking peer's jid and a space.
        assertTrue(AppDriver.alertMessage().startsWith(peer.jid + " "));
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        // Accepting also cancels the notification.
        assertNull(shadowOf(nm).getNotification(peer.jid, 777));
        assertEquals(Boolean.TRUE, actv5.grants.get(peer.jid));
        // The grant is kept both in memory and in the database, stored as 1.
        assertEquals(1, storedGrant(peer.jid));
        // A second request is now answered with the position without another prompt.
        peer.call("requestLocation", bob);
        assertPeerGot(35.1, 139.2);
    }

    @Test
    public void theAccessListShowsWhoAskedAndAChangeIsUsedForTheNextRequest() throws Exception {
        String bob = AppDriver.newAccount("bob");
        ActivityController<MainTabActv> main = signInWithContact(bob, "alice");
        setDevicePosition(35.1, 139.2);
        // In the foreground the request raises an alert directly; the poll waits for the alert
        // that names this peer.
        peer.call("requestLocation", bob);
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.latestAlert() != null && AppDriver.alertMessage().startsWith(peer.jid + " ");
            }
        }, 10000));
        click(AppDriver.latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        // A refusal is still stored, as 0.
        assertEquals(0, storedGrant(peer.jid));

        // Row 0 of the main screen's list opens the settings screen, which is built from the
        // intent it started.
        shadowOf((ListView) main.get().findViewById(R.id.configlistview01)).performItemClick(0);
        MyInfoActivity settings = Robolectric.buildActivity(MyInfoActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager holds the ConfigFragment; idling lets the pager create its view.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = null;
        // If no ConfigFragment is found, rows stays null and the click below throws.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfigFragment) {
                rows = f.getView().findViewById(R.id.configlistview01);
            }
        }
        // Row 1 of the settings list opens the access list.
        shadowOf(rows).performItemClick(1);
        AclActivity acl = Robolectric.buildActivity(AclActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = acl.findViewById(R.id.acclistview01);
        // The list has two rows, and the peer who asked is at position 1.
        assertEquals(2, list.getCount());
        assertEquals(peer.jid, ((AclEntry) list.getItemAtPosition(1)).getName());
        // The refused grant shows as an unticked box.
        assertFalse(allowed(list, 1));

        // Tapping the row asks for confirmation; accepting turns the grant on in the list and in
        // the database.
        shadowOf(list).performItemClick(1);
        click(AppDriver.latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(allowed(list, 1));
        assertEquals(1, storedGrant(peer.jid));
        // The changed grant is used for the very next request, which is answered with the
        // position.
        peer.call("requestLocation", bob);
        assertPeerGot(35.1, 139.2);
    }

    /** Signs in as me, starts the service as the host does, and makes a fresh peer my contact both ways. */
    private ActivityController<MainTabActv> signInWithContact(String me, String other) throws Exception {
        // Signs in and returns the controller of the main tab screen.
        ActivityController<MainTabActv> main = AppDriver.signInToMain(me);
        // Robolectric only records started services, so the service is run with the intent sign-in
        // queued, with no flags and start id 1.
        AppDriver.service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        peer = new PeerApp(AppDriver.newAccount(other));
        // The invite goes out from this side and the peer accepts, making each a contact of the
        // other.
        actv5.imSession.inviteContact(peer.jid);
        peer.acceptInvitation(me);
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one roster entry is expected; an entry left over from another test would
                // make this time out.
                return RosterList.rosterEntries.size() == 1;
            }
        }, 10000));
        return main;
    }

    /** Taps the contact's row and opens the map tab, doing the host's part of the tab screen. */
    private MapViewIM openMap(MainTabActv main) {
        // Row 0 is the only contact.
        shadowOf((ListView) main.findViewById(R.id.configlistview02)).performItemClick(0);
        MapTabActv tabs = Robolectric.buildActivity(MapTabActv.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TabHost host = tabs.getTabHost();
        // Robolectric's TabHost only records the tab's intent, so the child map activity is built
        // from it by hand.
        ActivityController<MapViewIM> child = Robolectric.buildActivity(MapViewIM.class,
                shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent());
        // The parent is set before setup, so the child has its tab activity as parent from
        // creation on.
        shadowOf(child.get()).setParent(tabs);
        MapViewIM screen = child.setup().get();
        ((MapView) screen.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map = m;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Polls the map's markers until one is exactly at the given point; the one-element array lets
     * the anonymous class hand the marker out, and if several match, the last one found is
     * returned.
     */
    private Marker awaitMarkerAt(double lat, double lon) throws Exception {
        final LatLng at = new LatLng(lat, lon);
        final Marker[] found = new Marker[1];
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Marker m : map.getMarkers()) {
                    if (m.getPosition().equals(at)) {
                        found[0] = m;
                    }
                }
                return found[0] != null;
            }
        }, 10000));
        return found[0];
    }

    private void assertPeerGot(double lat, double lon) throws Exception {
        // Waits for the peer's answer event; its payload type is not referenced here, so the
        // getters are called by reflection, and the latitude and longitude, which come back as
        // strings, must parse to exactly the given values.
        PeerApp.Event answer = peer.await(2, 10000);
        assertNotNull(answer);
        assertEquals(lat, Double.parseDouble((String) answer.obj.getClass().getMethod("getLatitude").invoke(answer.obj)), 0);
        assertEquals(lon, Double.parseDouble((String) answer.obj.getClass().getMethod("getLongitude").invoke(answer.obj)), 0);
    }

    /** The state the access list shows in a row: its check box. */
    private static boolean allowed(ListView list, int position) {
        // The row view is built from the adapter without a convertView, so it shows the adapter's
        // current data; the check box is the row's second child.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((CheckBox) row.getChildAt(1)).isChecked();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling after the click runs the dialog's handler and any queued work before the caller
        // asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int storedGrant(String jid) {
        // Reads the grant row for the jid and the signed-in user id; a missing or duplicated row
        // fails the count assertion.
        SQLiteDatabase db = new UserDbHelper(app).getReadableDatabase();
        Cursor c = db.query("grantlist", new String[] {"grant"},
                "jid=? and userid=?", new String[] {jid, String.valueOf(actv5.accountInfo.getUserId())}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        int grant = c.getInt(0);
        c.close();
        db.close();
        return grant;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> grants(PeerApp peer) throws Exception {
        // Reads the peer's grants map by reflection; the cast is unchecked.
        return (Map<String, Boolean>) peer.get("actv5", "grants");
    }

    private void setDevicePosition(double lat, double lon) {
        // The simulated fix goes to the location listeners registered with the shadow
        // LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(lat, lon));
    }

    /**
     * A GPS fix with 5 metres accuracy, stamped with the current time.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
