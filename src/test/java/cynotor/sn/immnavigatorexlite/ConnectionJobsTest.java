/*
 * Drives the app under Robolectric against an XMPP server on localhost, to check that myservice
 * keeps a signed-in session alive and that logout ends it. Each test signs in through AppDriver
 * and then plays the host's part by hand: it starts the service from the intent the sign-in
 * recorded, fires the scheduled alarms by their broadcast action, and sends boot broadcasts. Tests
 * force a probe by zeroing static times such as myservice.lastPingTime. They reach the private
 * connection of AppConfig and the Smack socket by reflection. AppDriver.signOut runs after every
 * test, failed ones included, because the session lives in static fields.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

/** Staying connected (myservice: probe, reconnect, boot start) and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /**
     * The application context, whose shadow records started and stopped services, registered
     * receivers and scheduled alarms, and which holds the stored preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this even when a test fails, so a half-finished sign-in is still signed out
     * before the next test.
     */
    @After
    public void tearDown() {
        AppDriver.signOut();
    }

    @Test
    public void theServiceKeepsTheSessionAndReconnectsWhenTheServerDropsIt() throws Exception {
        // newAccount gives each test its own account, so rosters and sessions left by other tests
        // do not mix in.
        final ActivityController<MainTabActv> main = AppDriver.signInToMain(AppDriver.newAccount("stay"));
        // This must come before the link drops, or the progress broadcasts that switch the
        // action-bar icon would reach the receiver without the activity as its context.
        progressReachesTheActivity(main.get());
        // The sign-in only recorded a service start; nothing runs the service until its controller
        // gets that intent here.
        startRecordedService();
        ShadowService shadow = shadowOf(AppDriver.service.get());
        // The first start command puts the service in the foreground with notification id 1.
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertNotNull(shadow.getLastForegroundNotification());

        // A minute without traffic and three minutes without a ping: the probe pings the server.
        final AppConfig session = actv5.imSession;
        // Time 0 puts the last traffic and the last ping decades in the past, so both conditions
        // named above hold when the probe alarm fires.
        session.lastActivityTime = 0;
        myservice.lastPingTime = 0;
        assertTrue(fireAlarm(myservice.PROBE_ACTION));
        // Both fields leaving 0 shows that the probe sent its ping and traffic was recorded;
        // idleUntil keeps idling the looper for up to 20 s until the lambda holds.
        assertTrue(AppDriver.idleUntil(() -> session.lastActivityTime > 0 && myservice.lastPingTime > 0, 20000));

        // The link drops: the service reconnects, the action bar shows disconnected, then connected.
        final XMPPTCPConnection lost = connectionOf(session);
        // Closing the raw socket cuts the link without an XMPP stream close, so the drop reaches
        // the app as a connection error.
        socketOf(lost).close();
        // fireAlarm returns false until the service has scheduled its reconnect alarm, so the poll
        // retries until that alarm exists and then fires it once.
        assertTrue(AppDriver.idleUntil(() -> fireAlarm(myservice.RECONNECT_ACTION), 20000));
        // Consecutive repeats are folded, so the expected list means connected, then the
        // disconnect icon, then connected again.
        assertEquals(Arrays.asList(R.mipmap.ic_launcher, R.drawable.disconnect5, R.mipmap.ic_launcher),
                iconsUntilReconnected(main.get()));
        // The service built a new connection object instead of reviving the closed one.
        assertNotSame(lost, connectionOf(session));
        assertTrue(connectionOf(session).isAuthenticated());
    }

    @Test
    public void theProbeFindsALinkThatDiedSilentlyAndTheServiceReconnects() throws Exception {
        AppDriver.signInToMain(AppDriver.newAccount("dead"));
        startRecordedService();
        AppConfig session = actv5.imSession;
        XMPPTCPConnection lost = connectionOf(session);
        // instantShutdown ends the client side at once, so only the probe, made due below by
        // lastActivityTime = 0, is left to find the dead link.
        lost.instantShutdown();
        session.lastActivityTime = 0;
        assertTrue(fireAlarm(myservice.PROBE_ACTION));
        assertTrue(AppDriver.idleUntil(() -> fireAlarm(myservice.RECONNECT_ACTION), 20000));
        // The static isReconnecting flag going false, with a connection present, marks the end of
        // the reconnect.
        assertTrue(AppDriver.idleUntil(() -> !myservice.isReconnecting && connectionOf(session) != null, 20000));
        assertNotSame(lost, connectionOf(session));
        assertTrue(connectionOf(session).isAuthenticated());
    }

    @Test
    public void theWakeLocksOfOverlappingProbesAndOfAReconnectWithoutSessionAreReleased() throws Exception {
        AppDriver.signInToMain(AppDriver.newAccount("awake"));
        startRecordedService();
        // The server is slow to answer: the first probe's ping still waits when the next probe comes.
        final CountDownLatch slow = new CountDownLatch(1);
        // The filter blocks inside accept until the latch opens, so stanza handling on this
        // connection stalls and the first probe's ping stays unanswered; it never accepts a
        // stanza, so the collector collects nothing.
        StanzaCollector stalled = connectionOf(actv5.imSession).createStanzaCollector(new StanzaFilter() {
            public boolean accept(Stanza stanza) {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                }
                // An interrupt while waiting is ignored; the filter still rejects the stanza.
                return false;
            }
        });
        actv5.imSession.lastActivityTime = 0;
        assertTrue(fireAlarm(myservice.PROBE_ACTION));
        // Idling delivers the alarm's broadcast to the service, which takes the wake lock read on
        // the next line.
        shadowOf(Looper.getMainLooper()).idle();
        final PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Zeroing the service's probe time keeps the second probe from being skipped as too soon
        // after the first.
        AppDriver.service.get().lastProbeTime = 0;
        assertTrue(fireAlarm(myservice.PROBE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        final PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        // Each overlapping probe took its own wake lock, so both have to be released, not only the
        // latest.
        assertNotSame(first, second);
        // Opening the latch lets stanza handling go on, and cancelling the collector removes the
        // blocking filter from the connection.
        slow.countDown();
        stalled.cancel();
        assertTrue(AppDriver.idleUntil(() -> !first.isHeld() && !second.isHeld(), 20000));

        // The process died with a reconnect alarm pending: the sticky service comes back without a session.
        AppDriver.signOut();
        // A new service is built and started with startId 1 without the sign-in's start intent,
        // with no session behind it.
        AppDriver.service = Robolectric.buildService(myservice.class).create().startCommand(0, 1);
        // No alarm is scheduled in this new state, so the reconnect broadcast is sent straight
        // from the test.
        app.sendBroadcast(new Intent(myservice.RECONNECT_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        final PowerManager.WakeLock reconnect = ShadowPowerManager.getLatestWakeLock();
        // The reconnect finds no session to restore, yet must still let go of the wake lock it
        // took.
        assertTrue(AppDriver.idleUntil(() -> !reconnect.isHeld(), 20000));
    }

    @Test
    public void aSecondStartOfTheServiceLeavesOneReceiverOfTheSessionEvents() throws Exception {
        AppDriver.signInToMain(AppDriver.newAccount("again"));
        // The intent the sign-in used to start the service; it is delivered twice below.
        Intent started = shadowOf(app).getNextStartedService();
        AppDriver.service.withIntent(started).startCommand(0, 1);
        // A sign-in while the service runs (as after AppUtils.reconnect) starts it again without the check flag.
        AppDriver.service.withIntent(started).startCommand(0, 2);
        // After start commands 1 and 2 exactly one receiver is registered for backendEvent, so
        // each session event is handled once and not twice.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(messageEventReceiver.backendEvent)).size());
    }

    @Test
    public void afterABootTheServiceStartsAndItsProbeSignsInByItself() throws Exception {
        String me = AppDriver.newAccount("boot");
        AppDriver.signInToMain(me);
        // The device restarts: the process, its session and its service are gone, the stored account stays.
        AppDriver.signOut();
        // Clearing these statics and the recorded starts leaves only what a fresh process would
        // have; getNextStartedService then returns just what boot starts.
        actv5.navService = null;
        actv5.accountInfo = null;
        shadowOf(app).clearStartedServices();
        boot();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created from the intent the boot receiver started, as the system would
        // do.
        AppDriver.service = Robolectric.buildService(myservice.class, started).create().startCommand(0, 1);
        assertTrue(fireAlarm(myservice.PROBE_ACTION));
        // navService pointing to this service instance shows that the probe signed in by itself.
        assertTrue(AppDriver.idleUntil(() -> actv5.navService == AppDriver.service.get(), 20000));
        assertTrue(connectionOf(actv5.imSession).isAuthenticated());
        assertEquals(me, actv5.accountInfo.getJid());

        // Logged off, or no account stored: a boot starts nothing.
        app.getSharedPreferences("im_navigator", Context.MODE_PRIVATE).edit().putBoolean("islogon", false).commit();
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("im_navigator", Context.MODE_PRIVATE).edit().putBoolean("islogon", true).commit();
        // With islogon true again but the stored credentials cleared, the boot still has no
        // account to sign in with.
        new AuthPrefs(app.getSharedPreferences("im_auth", Context.MODE_PRIVATE)).clear();
        boot();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void logoutEndsTheSessionAndSigningInAgainWorks() throws Exception {
        String friend = AppDriver.newAccount("friend");
        String me = AppDriver.newAccount("out");
        // The contact is added over a separate connection before sign-in, so the app's roster
        // starts with exactly one entry.
        addToRoster(me, friend);
        ActivityController<MainTabActv> main = AppDriver.signInToMain(me);
        startRecordedService();
        assertEquals(1, RosterList.rosterEntries.size());
        final XMPPTCPConnection connection = connectionOf(actv5.imSession);

        // item01 of the main menu is the logout entry this test uses.
        shadowOf(main.get()).clickMenuItem(R.id.item01);
        assertTrue(AppDriver.idleUntil(() -> !connection.isConnected(), 20000));
        assertNull(actv5.imSession);
        assertTrue(RosterList.rosterEntries.isEmpty());
        assertTrue(actv5.contacts.isEmpty());
        // Logout asked to stop myservice, and its probe alarm is gone, so fireAlarm finds nothing
        // to fire.
        assertEquals(myservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(fireAlarm(myservice.PROBE_ACTION));
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(actv5.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the service itself before it
        // builds another one in tapLogin.
        AppDriver.service.destroy();

        // The sign-in screen keeps the account: Login signs in again.
        actv5 launcher = Robolectric.buildActivity(actv5.class, next).setup().get();
        // The launcher that logout opened shows the account that was signed in.
        assertEquals(me, ((EditText) launcher.findViewById(R.id.UserId)).getText().toString());
        Intent again = tapLogin(launcher);
        assertEquals(MainTabActv.class.getName(), again.getComponent().getClassName());
        assertTrue(connectionOf(actv5.imSession).isAuthenticated());
    }

    /** The host's part: a receiver an activity registered gets that activity as its context
     * (Robolectric hands it the activity's ContextImpl). */
    private static void progressReachesTheActivity(final MainTabActv main) throws Exception {
        // serverReceiver is private, so reflection fetches the instance the activity registered.
        Field field = MainTabActv.class.getDeclaredField("serviceReceiver");
        field.setAccessible(true);
        final BroadcastReceiver receiver = (BroadcastReceiver) field.get(main);
        // The activity's registration is removed first so the receiver does not run twice for one
        // broadcast.
        main.unregisterReceiver(receiver);
        main.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every progress broadcast is passed on with the activity as context instead of
                // the one Robolectric supplies.
                receiver.onReceive(main, intent);
            }
        }, new IntentFilter(myservice.PROGRESS_ACTION));
    }

    /** Runs the main looper task by task and records each icon the action bar shows, until it shows connected again. */
    private static List<Integer> iconsUntilReconnected(MainTabActv main) throws Exception {
        List<Integer> icons = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        // The && stops at the contains check, so get is never called on an empty list; the loop
        // also ends after 20 s.
        while (!(icons.contains(R.drawable.disconnect5) && icons.get(icons.size() - 1) == R.mipmap.ic_launcher)
                && System.currentTimeMillis() < end) {
            // When the main looper has nothing queued, background threads get 20 ms to post work
            // before the next check.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                // Running one task at a time lets the icon be read after each step; a full idle
                // could pass the disconnect icon unseen.
                shadowOf(Looper.getMainLooper()).runOneTask();
                int icon = iconOf(main);
                // Only changes are added: the icons launcher, launcher, disconnect, launcher
                // become [launcher, disconnect, launcher].
                if (icons.isEmpty() || icons.get(icons.size() - 1) != icon) {
                    icons.add(icon);
                }
            }
        }
        return icons;
    }

    /** The host's part: the system sends BOOT_COMPLETED to the app's receivers. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receivers the broadcast reached, so any service start they make is
        // recorded before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Login on a launcher that keeps an account; returns the intent it started next. */
    private Intent tapLogin(final actv5 launcher) throws Exception {
        // A new service controller is needed, since the earlier one was destroyed after logout.
        AppDriver.service = Robolectric.buildService(myservice.class).create();
        // Registering the binder makes the launcher's bindService to myservice connect to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, myservice.class), AppDriver.service.get().onBind(null));
        launcher.findViewById(R.id.Login).performClick();
        // The wait result is ignored; the caller gets null as the next activity when neither a
        // finish nor an alert came within 20 s.
        AppDriver.idleUntil(() -> launcher.isFinishing() || AppDriver.latestAlert() != null, 20000);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Puts a contact into the account's roster on the server, as another client of the user would. */
    private static void addToRoster(String jid, String contact) throws Exception {
        // The login name is the part of the jid before '@', with AppDriver.PASSWORD; TLS is off to
        // match the local server.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(jid.substring(0, jid.indexOf('@')), AppDriver.PASSWORD)
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("localhost"))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect().login();
        // The entry gets the name "Friend" and no groups.
        Roster.getInstanceFor(c).createEntry(JidCreate.bareFrom(contact), "Friend", null);
        c.disconnect();
    }

    /** The host's part: the service the sign-in started is created from its recorded intent. */
    private void startRecordedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // The recorded start must be for myservice, or the wrong component would be started here.
        assertEquals(myservice.class.getName(), started.getComponent().getClassName());
        AppDriver.service.withIntent(started).startCommand(0, 1);
    }

    /** The host's part: fires the alarm the app set for this broadcast action, if any. */
    private boolean fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first alarm whose saved PendingIntent carries the action is fired and true is
        // returned; with none scheduled the result is false.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                return true;
            }
        }
        return false;
    }

    private static XMPPTCPConnection connectionOf(AppConfig session) throws Exception {
        Field f = AppConfig.class.getDeclaredField("connection");
        f.setAccessible(true);
        // The private connection field of AppConfig; the cast assumes the session uses a TCP
        // connection.
        return (XMPPTCPConnection) f.get(session);
    }

    private static Socket socketOf(XMPPTCPConnection c) throws Exception {
        Field f = XMPPTCPConnection.class.getDeclaredField("socket");
        f.setAccessible(true);
        // The socket field Smack keeps inside XMPPTCPConnection, used to cut the link from below.
        return (Socket) f.get(c);
    }

    /** The resource of the icon the main screen's action bar shows. */
    private static int iconOf(MainTabActv main) {
        Drawable logo = findToolbar(main.getWindow().getDecorView()).getLogo();
        // A missing logo gives 0, which matches no resource; otherwise the resource id the
        // drawable was loaded from.
        return logo == null ? 0 : shadowOf(logo).getCreatedFromResId();
    }

    private static Toolbar findToolbar(View view) {
        // Depth-first search in child order; the first toolbar found wins, and null means the tree
        // holds none.
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) view).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
