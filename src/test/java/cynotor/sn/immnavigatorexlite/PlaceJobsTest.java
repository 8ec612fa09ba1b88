/*
 * Drives the places page of the signed-in main screen through Robolectric. It covers adding a
 * place from a GPS fix plus a camera or gallery picture, showing it on PlaceMap, editing, sharing
 * and deleting it, the rules of the add dialog, and sending a place to a contact whose PeerApp
 * sends places back. Each test signs in with openPlacesPage, sets a position with at, then works
 * the add dialog and the row menu through choose. Picture requests are answered by answerCamera or
 * answerGallery, which write a JPEG through MediaStandIn, the provider that signIn registers under
 * the media store authority. tearDown closes any peer and signs out after every test.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest {

    /**
     * Only the sharing test sets this; JUnit makes a new instance per test, so in the other tests
     * it stays null.
     */
    PeerApp peer;

    @After
    public void tearDown() {
        // The null check is needed because only one test creates a peer.
        if (peer != null) {
            peer.close();
        }
        AppDriver.signOut();
    }

    @Test
    public void addDisplayEditShareAndDeleteAPlace() throws Exception {
        ActivityController<MainTabActv> main = openPlacesPage(AppDriver.newAccount("place"));
        MyPlaceFragment places = placesFragment(main.get());
        // The fix must arrive before the add click, or the dialog refuses the place with
        // PROMPT_LOCERROR_YOU, as the next test shows.
        at(35.5, 139.25);
        AlertDialog add = openAddDialog(main.get());
        add.findViewById(R.id.CameraButton).performClick();
        // The camera request started by CameraButton is answered with an 800x600 JPEG written to
        // the screen's EXTRA_OUTPUT.
        answerCamera(main.get(), 800, 600);
        ((EditText) add.findViewById(R.id.PlaceNameEdit)).setText("Home");
        add.findViewById(R.id.add).performClick();
        assertFalse(add.isShowing());
        assertEquals("Home", rowName(places, 0));
        // The row's "icon" is kept so the edit below can be checked to have replaced the picture.
        Object photo = ((Map<?, ?>) places.placeList.getItemAtPosition(0)).get("icon");
        assertTrue(photo instanceof String);

        // Row menu item 0 starts PlaceMap for the row; its map must carry one marker at the fix
        // given to at.
        PlaceMap map = Robolectric.buildActivity(PlaceMap.class, choose(main.get(), places, 0)).setup().get();
        Marker marker = markers(map).getMarkers().get(0);
        assertEquals(35.5, marker.getPosition().latitude, 1e-9);
        assertEquals(139.25, marker.getPosition().longitude, 1e-9);

        // Row menu item 1 starts PlaceEditActv for the same row.
        ActivityController<PlaceEditActv> edit = Robolectric.buildActivity(PlaceEditActv.class, choose(main.get(), places, 1)).setup();
        ((EditText) edit.get().findViewById(R.id.NameEdit)).setText("Office");
        // a capture cancelled in the camera leaves no empty picture behind
        edit.get().findViewById(R.id.CameraButton).performClick();
        // startActivityForResult is recorded in both queues; taking it from the plain one too
        // keeps later getNextStartedActivity calls from seeing this request.
        ShadowActivity.IntentForResult capture = shadowOf(edit.get()).getNextStartedActivityForResult();
        shadowOf(edit.get()).getNextStartedActivity();
        shadowOf(edit.get()).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        Uri empty = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // MediaStandIn.query returns a row only while the id is still in its map, so zero rows
        // means the output row the editor made for the capture was deleted.
        assertEquals(0, edit.get().getContentResolver().query(empty, null, null, null, null).getCount());
        edit.get().findViewById(R.id.explorer).performClick();
        answerGallery(edit.get(), 480, 640);
        edit.get().findViewById(R.id.Save).performClick();
        assertTrue(edit.get().isFinishing());
        // The name is read again only after the main screen has been paused and resumed.
        main.pause().resume();
        assertEquals("Office", rowName(places, 0));
        Object newPhoto = ((Map<?, ?>) places.placeList.getItemAtPosition(0)).get("icon");
        // The new icon must be a String that differs from the one stored at add time.
        assertTrue(newPhoto instanceof String && !newPhoto.equals(photo));

        // Row menu item 2 starts a chooser; the intent being shared is inside it as EXTRA_INTENT.
        Intent chooser = choose(main.get(), places, 2);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Each coordinate is written with six decimals, so 35.5 becomes 35.500000 and 139.25
        // becomes 139.250000.
        assertEquals("http://maps.google.com/maps?q=35.500000,139.250000", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row menu item 3 starts no screen; it opens a confirmation alert, and its positive button
        // deletes the place.
        assertNull(choose(main.get(), places, 3));
        AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null item at position 0 means the list is empty.
        assertNull(places.placeList.getItemAtPosition(0));
    }

    @Test
    public void addingNeedsANameAPositionAndANewName() throws Exception {
        ActivityController<MainTabActv> main = openPlacesPage(AppDriver.newAccount("rule"));
        MyPlaceFragment places = placesFragment(main.get());
        AlertDialog add = openAddDialog(main.get());
        TextView prompt = add.findViewById(R.id.checkprompt);
        // With no name typed, clicking add must leave the prompt text as it was.
        CharSequence before = prompt.getText().toString();
        add.findViewById(R.id.add).performClick();
        assertEquals(before, prompt.getText().toString());
        ((EditText) add.findViewById(R.id.PlaceNameEdit)).setText("Park");
        add.findViewById(R.id.add).performClick();
        // A name without any position yet gives the location error, and the dialog stays open.
        assertEquals(main.get().getString(R.string.PROMPT_LOCERROR_YOU), prompt.getText().toString());
        assertTrue(add.isShowing());
        assertNull(places.placeList.getItemAtPosition(0));

        at(48.75, 2.5);
        // Once a fix is known, a gallery picture alone is enough for the add to succeed; no camera
        // shot is needed.
        add.findViewById(R.id.explorer).performClick();
        answerGallery(main.get(), 600, 800);
        add.findViewById(R.id.add).performClick();
        assertFalse(add.isShowing());
        assertTrue(((Map<?, ?>) places.placeList.getItemAtPosition(0)).get("icon") instanceof String);

        add = openAddDialog(main.get());
        ((EditText) add.findViewById(R.id.PlaceNameEdit)).setText("Park");
        add.findViewById(R.id.add).performClick();
        // A second place with an existing name is refused with MYPLACE_DUPLICATE, and no second
        // row appears.
        assertEquals(main.get().getString(R.string.MYPLACE_DUPLICATE), ((TextView) add.findViewById(R.id.checkprompt)).getText().toString());
        assertNull(places.placeList.getItemAtPosition(1));
    }

    @Test
    public void aSharedPlaceGoesToAContactWhoseAppStoresItOnce() throws Exception {
        String me = AppDriver.newAccount("share");
        peer = new PeerApp(AppDriver.newAccount("friend"));
        ActivityController<MainTabActv> main = openPlacesPage(me);
        final MyPlaceFragment places = placesFragment(main.get());
        befriend(peer, me);
        at(51.5, -0.125);
        AlertDialog add = openAddDialog(main.get());
        add.findViewById(R.id.explorer).performClick();
        answerGallery(main.get(), 640, 480);
        ((EditText) add.findViewById(R.id.PlaceNameEdit)).setText("Cafe");
        add.findViewById(R.id.add).performClick();

        Intent share = choose(main.get(), places, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        // The first activity that resolves the plain-text share intent must be this app's
        // RosterListSelector; it is then built with that intent aimed at its own class.
        ActivityInfo offered = main.get().getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo;
        assertEquals(RosterListSelector.class.getName(), offered.name);
        final RosterListSelector selector = Robolectric.buildActivity(RosterListSelector.class,
                new Intent(share).setClassName(offered.packageName, offered.name)).setup().get();
        for (int i = 0; i < selector.listView.getCount(); i++) {
            // Only the row whose "name" equals the peer's jid is clicked, so the place goes to
            // that one contact.
            if (peer.jid.equals(((Map<?, ?>) selector.listView.getItemAtPosition(i)).get("name"))) {
                shadowOf(selector.listView).performItemClick(i);
            }
        }
        PeerApp.Event got = peer.await(20, 20000);
        // The peer event carries an Object[] of the sender's jid and the place; the place is read
        // by reflection through getTitle and getPhoto.
        assertEquals(me, ((Object[]) got.obj)[0]);
        Object place = ((Object[]) got.obj)[1];
        assertEquals("Cafe", place.getClass().getMethod("getTitle").invoke(place));
        assertNotNull(place.getClass().getMethod("getPhoto").invoke(place));
        assertTrue(selector.isFinishing());

        // The contact's app sends places back; mine stores each name once.
        place.getClass().getMethod("setTitle", String.class).invoke(place, "Lake");
        // The same place is sent back twice as "Lake" and once as "Hill"; all three keep the
        // shared position of 51.5, -0.125.
        peer.call("sendPlaceInfo", me, place);
        peer.call("sendPlaceInfo", me, place);
        place.getClass().getMethod("setTitle", String.class).invoke(place, "Hill");
        peer.call("sendPlaceInfo", me, place);
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The test waits until a third row exists, that is Cafe plus the two distinct
                // returned names.
                return places.placeList.getItemAtPosition(2) != null;
            }
        }, 20000));
        assertEquals("Lake", rowName(places, 1));
        // No fourth row means the repeated "Lake" was stored only once.
        assertNull(places.placeList.getItemAtPosition(3));
        List<Intent> opened = new ArrayList<Intent>();
        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Notifications without a content intent are skipped; for the others, the intent saved
            // in the PendingIntent is read.
            Intent i = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (i != null && PlaceMap.class.getName().equals(i.getComponent().getClassName())) {
                opened.add(i);
            }
        }
        // Exactly two notifications must open PlaceMap after the three sends.
        assertEquals(2, opened.size());
        PlaceMap map = Robolectric.buildActivity(PlaceMap.class, opened.get(0)).setup().get();
        // The map opened from the first of them marks the shared latitude of 51.5.
        assertEquals(51.5, markers(map).getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    // ---- helpers shared with PhotoJobsTest ----

    /** Makes the peer and me contacts both ways, as an invitation and its acceptance do. */
    static void befriend(PeerApp peer, String me) throws Exception {
        // My session invites the peer, the peer accepts, and the test then waits for the peer's
        // event 13.
        actv5.imSession.inviteContact(peer.jid);
        peer.acceptInvitation(me);
        assertNotNull(peer.await(13, 20000));
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The test then waits until my roster list holds a row named with the peer's jid,
                // so later roster screens can offer it.
                for (Map<String, ?> row : RosterList.rosterEntries) {
                    if (peer.jid.equals(row.get("name"))) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000));
    }

    /** Signs in and shows the places page. */
    static ActivityController<MainTabActv> openPlacesPage(String jid) throws Exception {
        ActivityController<MainTabActv> main = signIn(jid);
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Signs in on a device with a camera, a gallery and a position, and starts the service as the host does. */
    static ActivityController<MainTabActv> signIn(String jid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these permissions up front keeps the location, camera and storage code paths
        // from asking at runtime.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering MediaStandIn under MediaStore.AUTHORITY sends the app's image inserts,
        // queries and deletes to it.
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        ActivityController<MainTabActv> main = AppDriver.signInToMain(jid);
        // Robolectric records a started service but does not run it, so the recorded intent is
        // delivered by hand through the service controller.
        Intent start = shadowOf(app).getNextStartedService();
        AppDriver.service.withIntent(start).startCommand(0, 1);
        return main;
    }

    static MyPlaceFragment placesFragment(MainTabActv main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyPlaceFragment) {
                return (MyPlaceFragment) f;
            }
        }
        // Fails the test when no MyPlaceFragment is attached, for example when the pager has not
        // been idled.
        throw new AssertionError("no places page");
    }

    /** The device's position, as the GPS reports it. */
    static void at(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // The fix gets 10 m accuracy and the current time, so it looks like a fresh, precise GPS
        // reading.
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Idling delivers the simulated fix to the app's listeners before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog openAddDialog(MainTabActv main) {
        shadowOf(main).clickMenuItem(R.id.action_placeadd);
        // The add menu item opens an AlertDialog, which is the latest one shown.
        return AppDriver.latestAlert();
    }

    static String rowName(MyPlaceFragment places, int position) {
        ListView list = places.placeList;
        // The row view is built straight from the adapter with no recycled view, so the name can
        // be read without laying out the list.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.PlaceName01)).getText().toString();
    }

    /** Taps a place row, then an item of its menu; returns the screen that item started (or null). */
    static Intent choose(Activity main, MyPlaceFragment places, int item) {
        // Always taps row 0; the row menu opens as the latest alert, and its list item at the
        // given index is clicked.
        shadowOf(places.placeList).performItemClick(0);
        shadowOf(AppDriver.latestAlert().getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next started activity, or null when the chosen item only showed a dialog.
        return shadowOf(main).getNextStartedActivity();
    }

    static GoogleMap markers(PlaceMap map) {
        final GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                found[0] = m;
            }
        });
        // getMapAsync delivers the map only after the main looper runs; without the idle this
        // would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    /** A picture of the given size as the camera or the gallery stores it. */
    static Uri picture(Uri uri, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid-colour bitmap compressed as JPEG at quality 90; the size is all that varies
        // between calls.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        // For a MediaStandIn row, this stream is the FileOutputStream registered in insert, so the
        // JPEG lands in that row's file.
        OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return uri;
    }

    /** The camera app: takes the picture into the screen's EXTRA_OUTPUT and returns OK. */
    static void answerCamera(Activity screen, int width, int height) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        // Fails if the screen asked for anything other than an image capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The picture is written into the URI the screen supplied, and the result carries no data
        // intent.
        picture(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), width, height);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery app: the user picks a stored picture. */
    static void answerGallery(Activity screen, int width, int height) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // Like a gallery, a new stored row is made first; the picture is written into it and its
        // URI is returned as the picked data.
        Uri stored = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture(stored, width, height)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's media store: rows with a DATA file path, readable and writable through the resolver. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Maps each row id to its JPEG file; next starts at 1 and grows by one per insert, so rows
         * get ids 1, 2, 3 and so on.
         */
        final Map<Long, File> files = new HashMap<Long, File>();
        long next = 1;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Files live under the app's cache dir in "media", named by id, for example 1.jpg.
            File dir = new File(getContext().getCacheDir(), "media");
            dir.mkdirs();
            final File file = new File(dir, next + ".jpg");
            files.put(next, file);
            Uri row = ContentUris.withAppendedId(uri, next++);
            // Each openOutputStream on the new row opens a fresh FileOutputStream, which
            // overwrites that file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, new Supplier<OutputStream>() {
                public OutputStream get() {
                    try {
                        return new FileOutputStream(file);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            return row;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The only column is DATA, holding the file path; an unknown or deleted id gives an
            // empty cursor.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            File f = files.get(ContentUris.parseId(uri));
            if (f != null) {
                c.addRow(new Object[] {f.getPath()});
            }
            return c;
        }

        public int delete(Uri uri, String selection, String[] args) {
            File f = files.remove(ContentUris.parseId(uri));
            // Returns 1 only when the id was known and its file was removed; otherwise it returns
            // 0.
            return f != null && f.delete() ? 1 : 0;
        }

        public String getType(Uri uri) {
            // Every row is reported as image/jpeg whatever the URI.
            return "image/jpeg";
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are accepted but change nothing.
            return 0;
        }
    }
}

