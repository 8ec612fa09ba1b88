package cynotor.sn.immnavigatorexlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does: the launcher, the account screen, the main screen. */
public class AppDriver {

    public static final String PASSWORD = "secret";

    /** The service of the last sign-in, created as the host creates it. */
    public static ServiceController<myservice> service;

    private static int accounts = 0;

    /** Registers a new account on the local server (in-band registration) and returns its jid. */
    public static String newAccount(String name) throws Exception {
        new AndroidSmackInitializer().initialize();
        String local = name + Long.toString(System.currentTimeMillis(), 36) + (accounts++);
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("localhost")).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect();
        AccountManager manager = AccountManager.getInstance(c);
        manager.sensitiveOperationOverInsecureConnection(true);
        manager.createAccount(Localpart.from(local), PASSWORD);
        c.disconnect();
        return local + "@localhost";
    }

    /** Runs the main looper until the condition holds (background work such as LoginTask goes on meanwhile). */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** The launcher activity, started as the launcher starts it. */
    public static actv5 launch() {
        return Robolectric.buildActivity(actv5.class).setup().get();
    }

    /**
     * Taps Login on the launcher screen, fills the account screen and waits for LoginTask.
     * Returns the intent the launcher started next (MainTabActv after a good sign-in), or null.
     */
    public static Intent signIn(final actv5 launcher, String jid, String password) throws Exception {
        launcher.findViewById(R.id.Login).performClick();
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.getNextStartedActivity();
        // The host's part: the service LoginTask binds to exists and hands out its binder.
        service = Robolectric.buildService(myservice.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), myservice.class), service.get().onBind(null));
        JabberLoginActivity account = Robolectric.buildActivity(JabberLoginActivity.class, request.intent).setup().get();
        ((EditText) account.findViewById(R.id.JID)).setText(jid);
        ((EditText) account.findViewById(R.id.JPassword)).setText(password);
        account.findViewById(R.id.LoginBtn).performClick();
        if (!account.isFinishing()) {
            return null;
        }
        shadowOf(launcher).receiveResult(request.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return launcher.isFinishing() || latestAlert() != null;
            }
        }, 30000);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The alert dialog shown last, other than a progress dialog; null when none shows. */
    public static AlertDialog latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    /** The message of the alert shown last, or null. */
    public static String alertMessage() {
        AlertDialog dialog = latestAlert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Signs in from the launcher and opens the main screen the launcher started. */
    public static ActivityController<MainTabActv> signInToMain(String jid) throws Exception {
        Intent next = signIn(launch(), jid, PASSWORD);
        if (next == null || !MainTabActv.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("sign-in did not open the main screen: " + next);
        }
        ActivityController<MainTabActv> main = Robolectric.buildActivity(MainTabActv.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Ends the session the sign-in left in the app's statics. */
    public static void signOut() {
        if (service != null) {
            service.get().tearDown();
            service.destroy();
            service = null;
        }
        try {
            if (actv5.imSession != null) {
                actv5.imSession.disconnect();
            }
        } catch (Exception e) {
        }
        actv5.imSession = null;
        actv5.contacts.clear();
        actv5.mapItems.clear();
        RosterList.clearRoster();
        RosterList.nicknames = null;
    }

    /** The texts of the views that show on the screen, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
