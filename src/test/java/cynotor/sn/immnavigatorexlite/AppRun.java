package cynotor.sn.immnavigatorexlite;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the launcher activity under Robolectric against the local XMPP server, signs in with
 * the account given as -Djid=... -Dpassword=... and prints what each screen shows (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String jid = System.getProperty("jid", "alice@localhost");
        String password = System.getProperty("password", AppDriver.PASSWORD);
        actv5 launcher = AppDriver.launch();
        System.out.println("== " + launcher.getClass().getSimpleName() + "\n" + AppDriver.screenText(launcher));
        Intent next = AppDriver.signIn(launcher, jid, password);
        if (AppDriver.latestAlert() != null) {
            System.out.println("== alert\n" + AppDriver.alertMessage());
        }
        if (next != null) {
            MainTabActv main = Robolectric.buildActivity(MainTabActv.class, next).setup().get();
            AppDriver.idleUntil(() -> false, 3000);
            System.out.println("== " + main.getClass().getSimpleName() + "\n" + AppDriver.screenText(main));
        }
        AppDriver.signOut();
    }
}
