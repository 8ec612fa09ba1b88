/*
 * Checks sign-in through AppDriver. A valid account reaches MainTabActv with a session on actv5
 * and the contacts page shown, while a wrong password or an address with no domain makes
 * AppDriver.signIn return null and shows the matching alert. tearDown signs out after each test.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import androidx.viewpager.widget.ViewPager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void tearDown() {
        AppDriver.signOut();
    }

    @Test
    public void signingInFromTheLauncherEndsOnTheContactsPage() throws Exception {
        ActivityController<MainTabActv> main = AppDriver.signInToMain("alice@localhost");
        assertTrue(actv5.imSession != null);
        ViewPager pager = main.get().findViewById(R.id.pager);
        // Sign-in lands on pager page 1; page 0 holds the places page.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(main.get().findViewById(R.id.configlistview02));
        ListView own = main.get().findViewById(R.id.configlistview01);
        // The own-entry list holds exactly one row, the signed-in user.
        assertEquals(1, own.getAdapter().getCount());
    }

    @Test
    public void aWrongPasswordShowsTheAuthenticationFailure() throws Exception {
        actv5 launcher = AppDriver.launch();
        assertNull(AppDriver.signIn(launcher, "alice@localhost", "wrong"));
        assertEquals(launcher.getString(R.string.LGN_AUTHFAIL), AppDriver.alertMessage());
        // A refused password leaves no session behind.
        assertNull(actv5.imSession);
    }

    @Test
    public void anAddressWithoutDomainShowsTheJidError() throws Exception {
        actv5 launcher = AppDriver.launch();
        // "alice" has no @domain part, so it gets the jid error rather than an authentication
        // failure.
        assertNull(AppDriver.signIn(launcher, "alice", "secret"));
        assertEquals(launcher.getString(R.string.ALERT_JIDERROR), AppDriver.alertMessage());
    }
}
