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

    private static final String MAPS = "com.google.android.apps.maps";

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        AppDriver.signOut();
    }
    @Test
    public void aCategoryOrAKeywordOpensTheMapAppAroundMyPosition() throws Exception {
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("search")).get();
        ShadowAlertDialog.reset();
        installMapApp();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        hereIAm(25.033, 121.565);

        View coffee = find(main.getWindow().getDecorView(), Button.class, main.getString(R.string.Search_COFFEE));
        coffee.performClick();
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals(MAPS, maps.getPackage());
        assertEquals("geo:25.033000,121.565000?q=Coffee", maps.getDataString());

        ((EditText) main.findViewById(R.id.PlaceEdit)).setText("night market");
        main.findViewById(R.id.SearchButton).performClick();
        assertEquals("geo:25.033000,121.565000?q=night%20market", shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(AppDriver.latestAlert());
    }

    @Test
    public void searchWithoutAPositionOrAMapAppAlertsAndAnEmptyBoxDoesNothing() throws Exception {
        MainTabActv main = AppDriver.signInToMain(AppDriver.newAccount("nosearch")).get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowAlertDialog.reset();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.SearchButton).performClick();
        assertNull(AppDriver.latestAlert());

        ((EditText) main.findViewById(R.id.PlaceEdit)).setText("pharmacy");
        main.findViewById(R.id.SearchButton).performClick();
        assertEquals(main.getString(R.string.PROMPT_LOCERROR_YOU), AppDriver.alertMessage());
        hereIAm(48.8566, 2.3522);
        find(main.getWindow().getDecorView(), Button.class, main.getString(R.string.Search_HOTEL)).performClick();
        assertEquals(main.getString(R.string.ALERT_MAPNOTINSTALLED), AppDriver.alertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- helpers

    /** Installs the map app: an activity of its package for geo: views. */
    private static void installMapApp() {
        ComponentName maps = new ComponentName(MAPS, MAPS + ".MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    /** The phone's position fix. */
    private static void hereIAm(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the tree, with the text unless it is null. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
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
        return null;
    }
}
