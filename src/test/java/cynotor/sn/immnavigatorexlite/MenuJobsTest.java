/*
 * Robolectric tests of the main screen's jobs: a place search that hands a geo: view to the map
 * app, the QR code screen and the scanner reached from the invite dialog, e-mail invitations to
 * phone contacts, and the options menu's links and logout. Each test signs in a fresh account
 * through AppDriver and signs out afterwards. Steps that Robolectric does not perform itself, such
 * as running a started activity, delivering an activity result, a permission answer or a position,
 * are driven by hand through shadows. Two fake content providers stand in for the gallery and the
 * contacts; the gallery keeps each inserted picture as a cache file so the tests can decode what
 * the app saved or shared. QR contents are checked by decoding the bitmaps with ZXing, not by
 * comparing pixels.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the search page, the QR codes, the invitations by e-mail and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * Package of the map app that the search must target; installMapApp registers an activity
     * under it.
     */
    private static final String MAPS = "com.google.android.apps.maps";

    @Before
    public void setUp() {
        // Location is allowed in every test, so a search can use a fix whenever one is simulated.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        // Signing out after each test keeps a session from carrying over into the next one.
        AppDriver.signOut();
    }

    @Test
    public void aCategoryOrAKeywordOpensTheMapAppAroundMyPosition() throws Exception {
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("search")).get();
        // Clears Robolectric's record of alert dialogs, so the null check at the end can only fail
        // on an alert raised by these searches.
        ShadowAlertDialog.reset();
        // Without the map app the search alerts instead, as the next test shows.
        installMapApp();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The fix is set after switching to page 2, the search page.
        hereIAm(25.033, 121.565);

        // The category button is found by its localized label.
        View coffee = find(main.getWindow().getDecorView(), Button.class, main.getString(R.string.Search_COFFEE));
        coffee.performClick();
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals(MAPS, maps.getPackage());
        // The position is written with six decimals and the category appended as the query: 25.033
        // becomes 25.033000.
        assertEquals("geo:25.033000,121.565000?q=Coffee", maps.getDataString());

        ((EditText) main.findViewById(R.id.PlaceEdit)).setText("night market");
        main.findViewById(R.id.SearchButton).performClick();
        // The typed keyword is percent-encoded, so the space becomes %20.
        assertEquals("geo:25.033000,121.565000?q=night%20market", shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(AppDriver.latestAlert());
    }

    @Test
    public void searchWithoutAPositionOrAMapAppAlertsAndAnEmptyBoxDoesNothing() throws Exception {
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("nosearch")).get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Alerts and started activities are cleared after the page switch, so the checks below see
        // only what the three searches did.
        ShadowAlertDialog.reset();
        shadowOf(main).clearNextStartedActivities();
        // An empty box does nothing: no alert here, and the final null check shows that no
        // activity was started either.
        main.findViewById(R.id.SearchButton).performClick();
        assertNull(AppDriver.latestAlert());

        ((EditText) main.findViewById(R.id.PlaceEdit)).setText("pharmacy");
        main.findViewById(R.id.SearchButton).performClick();
        // With text but no fix, the search alerts with the own-location error.
        assertEquals(main.getString(R.string.PROMPT_LOCERROR_YOU), AppDriver.alertMessage());
        hereIAm(48.8566, 2.3522);
        // With a fix but no map app installed, a category search alerts that the map app is
        // missing.
        find(main.getWindow().getDecorView(), Button.class, main.getString(R.string.Search_HOTEL)).performClick();
        assertEquals(main.getString(R.string.ALERT_MAPNOTINSTALLED), AppDriver.alertMessage());
        // None of the three taps started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Native graphics mode gives bitmaps real pixels that ZXing can encode and decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myQrCodeShowsMyAddressAndAScannedPictureFillsTheInvite() throws Exception {
        String me = AppDriver.newAccount("qr");
        String friend = AppDriver.newAccount("friend");
        MainTabActv main = AppDriver.signInToMain(me).get();
        // The fake gallery is registered under the MediaStore authority and kept so that saved
        // files can be read back.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Write permission is granted here, so the download saves without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AlertDialog invite = openInvite(main);
        Intent scan = tapScan(main, invite);
        // The scanner's show-code item closes the scanner; its cancelled result is delivered by
        // hand, and the main screen then starts the QR code screen.
        scannerMenu(scan, R.id.showqrcode);
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView code = qr.findViewById(R.id.imageview);
        // The shown code must decode to the own account.
        assertEquals(me, decode(((BitmapDrawable) code.getDrawable()).getBitmap()));

        shadowOf(qr).clickMenuItem(R.id.share);
        // The share item starts a chooser, and the send intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(qr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is read back through the content resolver, which reaches
        // Gallery.openFile.
        assertEquals(me, decode(BitmapFactory.decodeStream(qr.getContentResolver().openInputStream(shared))));
        shadowOf(qr).clickMenuItem(R.id.download);
        assertEquals(qr.getString(R.string.PHOTO_SAVESUCCESS), ShadowToast.getTextOfLatestToast());
        // The saved picture is read straight from the gallery's first file and must hold the same
        // code.
        assertEquals(me, decode(BitmapFactory.decodeStream(new FileInputStream(gallery.files.get(0)))));
        qr.findViewById(R.id.donebtn).performClick();
        // The done button closes the QR code screen.
        assertTrue(qr.isFinishing());

        scan = tapScan(main, invite);
        // The scanner's pick-image item leads the main screen to start a pick for result once the
        // cancelled scan result is delivered.
        scannerMenu(scan, R.id.pickimage);
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The friend's QR picture comes back as the picked item; its address must fill the invite
        // field while the same invite dialog stays the latest alert.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(friend)));
        assertEquals(friend, ((EditText) invite.findViewById(R.id.ivdlgedit)).getText().toString());
        assertSame(invite, AppDriver.latestAlert());
    }

    /**
     * Native graphics mode so the test pictures hold real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureWithoutAnAddressGivesTheErrorAndARefusedSaveFails() throws Exception {
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("qrbad")).get();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        AlertDialog invite = openInvite(main);
        // Two bad pictures, one blank and one whose code holds plain text, must each give the
        // error alert.
        for (String text : new String[] {null, "see you at noon"}) {
            Intent scan = tapScan(main, invite);
            scannerMenu(scan, R.id.pickimage);
            shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(text)));
            assertEquals(main.getString(R.string.PROMPT_ERROR), AppDriver.alertMessage());
            // Each error alert is dismissed before the next round, so the next assertion reads a
            // new alert.
            AppDriver.latestAlert().dismiss();
        }
        // Neither bad picture wrote anything into the invite field.
        assertEquals("", ((EditText) invite.findViewById(R.id.ivdlgedit)).getText().toString());

        // This test grants no write permission, so the download must ask for it first.
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        shadowOf(qr).clickMenuItem(R.id.download);
        String[] asked = shadowOf(qr).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The denial is delivered by hand with request code 0 and must end in the save-failed
        // toast.
        qr.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(qr.getString(R.string.PHOTO_SAVEFAIL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInviteItemMailsTheTickedPhoneContacts() throws Exception {
        // The fake contacts provider must be registered before the selection screen queries it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("mail")).get();
        // Menu item05 opens the contact selection screen, which asks for the contacts permission
        // when it starts.
        shadowOf(main).clickMenuItem(R.id.item05);
        ContactCheckSelectActv select = Robolectric.buildActivity(ContactCheckSelectActv.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(select).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer permission requests, so the grant is delivered by hand with
        // request code 1, and the idle lets the list load.
        select.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // The first ListView in the screen's view tree is taken.
        ListView list = find(select.getWindow().getDecorView(), ListView.class, null);
        // The three rows are the ones PhoneContacts answers when the query does not ask for
        // super-primary rows.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(0);
        // Rows 0 and 2 are ticked, so exactly their two addresses must be sent; they are compared
        // as sets, so order does not matter.
        shadowOf(list).performItemClick(2);
        shadowOf(select).clickMenuItem(R.id.action_send);
        // The send action starts a chooser that wraps the mail intent.
        Intent mail = shadowOf(select).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type limits the chooser to mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(new HashSet<>(Arrays.asList("ann@mail.example", "cy@mail.example")),
                new HashSet<>(Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))));
        assertEquals(select.getString(R.string.INVITATION_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(select.getString(R.string.INVITATION_MAIL), mail.getStringExtra(Intent.EXTRA_TEXT));
        // The screen closes once the mail is handed over.
        assertTrue(select.isFinishing());
    }

    @Test
    public void withoutTheContactsPermissionThereIsNoListAndSendDoesNothing() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ContactCheckSelectActv select = Robolectric.buildActivity(ContactCheckSelectActv.class).setup().get();
        String[] asked = shadowOf(select).getLastRequestedPermission().requestedPermissions;
        // With the permission denied, no list is filled.
        select.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // Started activities are cleared, so the null check below sees only what the send action
        // did.
        shadowOf(select).clearNextStartedActivities();
        // No row text shows the first contact's address.
        assertNull(find(select.getWindow().getDecorView(), TextView.class, "ann@mail.example"));
        shadowOf(select).clickMenuItem(R.id.action_send);
        assertNull(shadowOf(select).getNextStartedActivity());
        // With nothing ticked the screen stays open.
        assertTrue(!select.isFinishing());
    }

    /**
     * The German qualifier makes the tip dialog load the German page.
     */
    @Test
    @Config(qualifiers = "de")
    public void theMainMenuShowsTipsFiresItsLinksKeepsAdsOutAndLogsOut() throws Exception {
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("menu")).get();
        // The ad view is gone on the main screen.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        Menu menu = new MenuBuilder(main);
        // The options menu is built on a plain MenuBuilder, so the test can check which items the
        // screen adds: the tip item is present and item09 is not.
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_tip));
        assertNull(menu.findItem(R.id.item09));

        shadowOf(main).clickMenuItem(R.id.action_tip);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof TipDialog && tip.isShowing());
        WebView page = find(tip.getWindow().getDecorView(), WebView.class, null);
        // The tip dialog's WebView must get exactly the German raw resource as its data.
        assertEquals(raw(R.raw.t2_de), shadowOf(page).getLastLoadDataWithBaseURL().data);
        tip.dismiss();

        // Items 02, 03, 06 and 08 each start an activity: a help link, a feedback mail wrapped in
        // a chooser, a page link in the app scheme and a privacy link.
        shadowOf(main).clickMenuItem(R.id.item02);
        assertEquals("http://blog.example/2011/01/im-map-navigator-user-manual.html", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.item03);
        Intent feedback = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(main).clickMenuItem(R.id.item06);
        // Robolectric does not check that an activity resolves here, so the app-scheme link is
        // started as it is.
        assertEquals("fb://page/000000000000000", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.item08);
        assertEquals("http://blog.example/p/privacy-policy.html", shadowOf(main).getNextStartedActivity().getDataString());

        // Logging out finishes the screen, starts actv5, clears the session and stores islogon as
        // false; the default of true makes a missing value fail the check.
        shadowOf(main).clickMenuItem(R.id.item01);
        assertTrue(main.isFinishing());
        assertEquals(actv5.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(actv5.imSession);
        assertTrue(!main.getSharedPreferences("im_navigator", Context.MODE_PRIVATE).getBoolean("islogon", true));
    }

    @Test
    public void facebookWithoutItsAppOpensItsPageAndBackFromAMapReturnsToTheMainScreen() throws Exception {
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("back")).get();
        // With activity checking on, an intent that no installed activity resolves is refused, so
        // the app-scheme page link cannot start and only the http form, handled by the registered
        // browser, can.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // The default category is needed for an implicit view intent to resolve to the browser.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(main).clickMenuItem(R.id.item06);
        assertEquals("http://www.facebook.com/pages/IM-Map-Navigator/000000000000000", shadowOf(main).getNextStartedActivity().getDataString());
        // Activity checking is turned off again for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        final String friend = AppDriver.newAccount("mapped");
        AlertDialog invite = openInvite(main);
        ((EditText) invite.findViewById(R.id.ivdlgedit)).setText(friend);
        invite.findViewById(R.id.send).performClick();
        // The friend's account is invited by typing it into the invite dialog; the wait allows up
        // to 20 seconds for the roster to hold that one entry.
        assertTrue(AppDriver.idleUntil(() -> RosterList.rosterEntries.size() == 1, 20000));
        shadowOf((ListView) main.findViewById(R.id.configlistview02)).performItemClick(0);
        MapTabActv map = Robolectric.buildActivity(MapTabActv.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The host's part of the tab screen: Robolectric's TabHost only records the tab's intent.
        ActivityController<MapViewIM> tab = Robolectric.buildActivity(MapViewIM.class,
                shadowOf(shadowOf(map.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
        shadowOf(tab.get()).setParent(map);
        tab.setup();
        // The back key must be handled and must close the map tab.
        assertTrue(tab.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(tab.get().isFinishing());
        Intent back = shadowOf(map).getNextStartedActivity();
        // The parent map screen starts the main screen again with the IMMShowInterstitial extra
        // set.
        assertTrue(back.getBooleanExtra("IMMShowInterstitial", false));
        MainTabActv again = Robolectric.buildActivity(MainTabActv.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The new main screen removes the extra and stays open, and its ad view stays gone.
        assertTrue(!again.isFinishing() && !again.getIntent().hasExtra("IMMShowInterstitial"));
        assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());
    }

    // ---- helpers

    /** Installs the map app: an activity of its package for geo: views. */
    private static void installMapApp() {
        // An activity under the map package whose filter takes view intents with the geo scheme.
        ComponentName maps = new ComponentName(MAPS, MAPS + ".MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    /** The phone's position fix. */
    private static void hereIAm(double lat, double lon) {
        // A GPS fix with 10 metres accuracy, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // Idling delivers the fix to the listeners before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the tree, with the text unless it is null. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first search where the first match wins; the text is compared only when given, and
        // since root is then cast to TextView, non-null text is only allowed for TextView types.
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the tree matches.
        return null;
    }

    /** The contacts page's invite dialog, opened from its action. */
    private static AlertDialog openInvite(MainTabActv main) {
        // The reset makes latestAlert return the invite dialog and not an earlier alert.
        ShadowAlertDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_invite);
        return AppDriver.latestAlert();
    }

    /** Taps the invite dialog's scan button; returns the scanner request it made. */
    private static Intent tapScan(MainTabActv main, AlertDialog invite) {
        invite.findViewById(R.id.select).performClick();
        // The scan is started for a result and must target the scanner activity.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    /** Starts the scanner screen and picks an item of its menu; the scanner closes. */
    private static void scannerMenu(Intent scan, int item) {
        // The scanner is built from the request's intent, and the item is picked through its
        // toolbar menu, which must handle it and close the scanner.
        AnyOrientationCaptureActivity scanner = Robolectric.buildActivity(AnyOrientationCaptureActivity.class, scan).setup().get();
        Toolbar bar = scanner.findViewById(R.id.my_toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(item, 0));
        assertTrue(scanner.isFinishing());
        // Idling runs whatever the pick queued before the caller delivers the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the QR code in the picture. */
    private static String decode(Bitmap bitmap) throws Exception {
        // The pixels are read row by row into one array, width times height long, for the
        // luminance source.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The hybrid binarizer turns the pixels to black and white before decoding; ZXing throws
        // if no code is found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** A picture in the gallery, as its content Uri that a pick hands back, with a QR code of the text (none when null). */
    private static Uri picture(String text) throws Exception {
        // A 300 by 300 white picture; the code matrix is asked for at the same size, so each
        // matrix cell maps to exactly one pixel.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // Inserting into the gallery gives a row Uri whose output stream writes into that row's
        // cache file.
        Uri row = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(row);
        // PNG is lossless, so the quality value of 100 has no effect, and the code survives the
        // round trip intact.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return row;
    }

    /** A content provider of the phone, filled by the test; what the screens do not use answers nothing. */
    public abstract static class PhoneProvider extends ContentProvider {
        /**
         * Returning true marks the provider as loaded; the other members do nothing, and
         * subclasses override only what the screens use.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's gallery (MediaStore images): each inserted picture is a file, read back through the provider. */
    public static class Gallery extends PhoneProvider {
        /**
         * A file's index in this list is the id in its row Uri.
         */
        final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The file name and the row id both come from the count before adding: the first
            // picture is gallery0 with id 0.
            final File file = new File(getContext().getCacheDir(), "gallery" + files.size() + ".jpg");
            files.add(file);
            Uri row = ContentUris.withAppendedId(uri, files.size() - 1);
            // Writing to the row through the content resolver opens the file; a
            // FileNotFoundException is rethrown as IllegalStateException.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Answers one row holding the file path, so the caller must ask for exactly one
            // column; the id in the Uri selects the file.
            cursor.addRow(new Object[] {files.get((int) ContentUris.parseId(uri)).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file for the row's id in the mode the caller asks for, through parseMode.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The phone's contacts (ContactsContract.Data e-mail rows); none is marked super-primary. */
    public static class PhoneContacts extends PhoneProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // A query whose selection names IS_SUPER_PRIMARY gets no rows; any other gets three
            // rows of three values, so the caller must ask for three columns in that order.
            if (!selection.contains(ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY)) {
                cursor.addRow(new Object[] {1, 11, "ann@mail.example"});
                cursor.addRow(new Object[] {2, 12, "bo@mail.example"});
                cursor.addRow(new Object[] {3, 13, "cy@mail.example"});
            }
            return cursor;
        }
    }

    /** The contents of a raw resource. */
    private static String raw(int id) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
        // The whole resource is read in one read sized by available().
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        // The bytes are decoded as UTF-8.
        return new String(bytes, "UTF-8");
    }
}
