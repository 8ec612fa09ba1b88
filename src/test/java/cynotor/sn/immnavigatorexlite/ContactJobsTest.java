/*
 * Checks the contacts page, contact invitations, renaming and removing contacts, chat and the
 * user's own presence and status, with the app under Robolectric and an XMPP server on localhost.
 * Other users are played by PeerApp clients: the tests send them commands through call and wait
 * through await for events they receive, identified by a number. Actual server rosters are read
 * over a separate Smack login that sends no presence. Each test starts with myservice's static
 * foreground count at 0, and afterwards every peer is closed and AppDriver.signOut runs.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts page, invitations, rename/remove, chat, own presence and status. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * Every peer made through peer() lands here, so tearDown closes it even when a test fails.
     */
    private final List<PeerApp> peers = new ArrayList<PeerApp>();

    /**
     * The count is static and survives across tests, so without this reset the app could treat
     * itself as in front and show alerts where a notification is expected.
     */
    @Before
    public void noScreenInFront() throws Exception {
        // Screens other tests left resumed must not count as being in front.
        Field count = myservice.class.getDeclaredField("foregroundCount");
        count.setAccessible(true);
        // A null instance is passed because the field is static.
        count.setInt(null, 0);
    }

    @After
    public void tearDown() {
        for (PeerApp p : peers) {
            // Peers are closed before sign-out, so their connections end even if signOut fails.
            p.close();
        }
        AppDriver.signOut();
    }

    private PeerApp peer(String jid) throws Exception {
        PeerApp p = new PeerApp(jid);
        peers.add(p);
        return p;
    }

    /** a invites b and b accepts, as the invitation tests do, so each has the other with presence. */
    private static void befriend(PeerApp a, PeerApp b) throws Exception {
        // Both sides wait up to 20 s for a kind-13 event before the friendship counts as set up; a
        // null there fails the test.
        a.call("inviteContact", b.jid);
        b.acceptInvitation(a.jid);
        assertNotNull(a.await(13, 20000));
        assertNotNull(b.await(13, 20000));
    }

    /** Signs in from the launcher and does the host's part: the service gets the start LoginTask asked for. */
    private static ActivityController<MainTabActv> signInWithService(String jid) throws Exception {
        // Unlike plain AppDriver.signInToMain, this also starts the service, so server events such
        // as invitations and messages reach the app.
        ActivityController<MainTabActv> main = AppDriver.signInToMain(jid);
        // the launcher finished itself: the system pauses and stops it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(actv5.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(actv5.activity);
        // The service gets the intent LoginTask recorded as started.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AppDriver.service.withIntent(start).startCommand(0, 1);
        // the first-run tip, closed as a user does
        if (main.get().getString(R.string.PROMPT_INVITEPROMPT).equals(AppDriver.alertMessage())) {
            AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return main;
    }

    /** The jid -> name map the server keeps as this account's roster (read without sending presence). */
    private static Map<String, String> serverRoster(String jid) throws Exception {
        // Sending no presence keeps this check login invisible to contacts; the resource "check"
        // keeps it apart from the app's own session.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(jid.substring(0, jid.indexOf('@')), AppDriver.PASSWORD)
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("localhost")).setPort(5222)
                .setResource("check").setSendPresence(false)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect().login();
        Roster roster = Roster.getInstanceFor(c);
        // Waits until the server's roster has loaded, so getEntries below is complete.
        roster.reloadAndWait();
        Map<String, String> names = new HashMap<String, String>();
        for (RosterEntry e : roster.getEntries()) {
            // The name is null for an entry without a nickname; the test for an empty nickname
            // counts on that.
            names.put(e.getJid().toString(), e.getName());
        }
        c.disconnect();
        return names;
    }

    /** The row of the contacts page for this jid, or null. */
    private static Map<String, ?> row(String jid) {
        for (Map<String, ?> r : RosterList.rosterEntries) {
            // Rows store the contact's jid under the key "name"; the first match is returned.
            if (jid.equals(r.get("name"))) {
                return r;
            }
        }
        return null;
    }

    /** Long-presses a row of the list and picks an item of the context menu that opens. */
    private static void contextMenu(ListView list, int position, int item) {
        list.getChildAt(position).performLongClick();
        // The context menu opens as an alert dialog, so the item is clicked in the latest one;
        // items 1 and 2 are rename and remove in the tests.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // The first fragment of the type wins; null when the activity holds none.
                return type.cast(f);
            }
        }
        return null;
    }

    /** The texts of a view and its children. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView ends the descent and adds its text plus a newline; any other plain view
            // adds nothing.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are joined in child order, so the text reads top to bottom.
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theContactsPageShowsTheRosterAndOpensMyInfoAndTheMapScreen() throws Exception {
        final String aliceJid = AppDriver.newAccount("alice");
        final String bobJid = AppDriver.newAccount("bob");
        PeerApp aliceBefore = peer(aliceJid);
        PeerApp bob = peer(bobJid);
        befriend(aliceBefore, bob);
        aliceBefore.call("setNickname", bobJid, "Bobby");
        byte[] avatar = "a small avatar".getBytes();
        // The avatar goes out as Base64 together with its SHA-1 digest, and the row's "key" must
        // come to hold the same Base64 text.
        final String avatar64 = new String(Base64Codec.encode(avatar));
        bob.call("sendAvatar", avatar64, AppConfig.digestToString(MessageDigest.getInstance("SHA-1").digest(avatar)));
        bob.call("sendStatusMessage", "on the road");
        // Alice's peer is closed once the setup is done, so the app signs in as her own client of
        // that account.
        aliceBefore.close();

        ActivityController<MainTabActv> main = AppDriver.signInToMain(aliceJid);
        ListView roster = main.get().findViewById(R.id.configlistview02);
        // The app prefixes the status message with " -", so "on the road" is expected as " -on the
        // road".
        assertTrue(AppDriver.idleUntil(() -> row(bobJid) != null && avatar64.equals(row(bobJid).get("key"))
                && " -on the road".equals(row(bobJid).get("personalmessage")), 20000));
        View bobRow = roster.getChildAt(0);
        assertEquals("Bobby", ((TextView) bobRow.findViewById(R.id.contact)).getText().toString());
        assertEquals(main.get().getString(R.string.ST_ONLINE), ((TextView) bobRow.findViewById(R.id.imstate)).getText().toString());
        assertEquals(" -on the road", ((TextView) bobRow.findViewById(R.id.PersonalMessage)).getText().toString());
        assertEquals(R.drawable.im_available,
                shadowOf(((ImageView) bobRow.findViewById(R.id.IMStatus)).getDrawable()).getCreatedFromResId());
        // -1 means the drawable was not loaded from a resource, so the row shows an image built
        // from the avatar data, not a stock icon.
        assertEquals(-1, shadowOf(((ImageView) bobRow.findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());

        ListView own = main.get().findViewById(R.id.configlistview01);
        // The own list's first row is the user's own entry, named by ALIAS_ME.
        assertEquals(main.get().getString(R.string.ALIAS_ME), ((TextView) own.getChildAt(0).findViewById(R.id.contact)).getText().toString());
        own.performItemClick(own.getChildAt(0), 0, 0);
        assertEquals(MyInfoActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        roster.performItemClick(bobRow, 0, 0);
        Intent map = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MapTabActv.class.getName(), map.getComponent().getClassName());
        // The map screen gets the contact's jid as its intent data.
        assertEquals(bobJid, map.getDataString());
    }

    @Test
    public void anInvitationAcceptedOnTheMainScreenMakesBothContactsWithPresence() throws Exception {
        final String aliceJid = AppDriver.newAccount("alice");
        String bobJid = AppDriver.newAccount("bob");
        ActivityController<MainTabActv> main = signInWithService(bobJid);
        PeerApp alice = peer(aliceJid);

        alice.call("inviteContact", bobJid);
        // The prompt is the inviter's jid, a space, and the ALERT_JOINT_PROMPT text.
        String prompt = aliceJid + " " + main.get().getString(R.string.ALERT_JOINT_PROMPT);
        assertTrue(AppDriver.idleUntil(() -> prompt.equals(AppDriver.alertMessage()), 20000));
        // While the prompt shows, a notification tagged with the inviter's jid and id 888 exists
        // as well.
        assertNotNull(shadowOf(notifications()).getNotification(aliceJid, 888));

        AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting cancels that notification.
        assertNull(shadowOf(notifications()).getNotification(aliceJid, 888));
        assertTrue(AppDriver.idleUntil(() -> row(aliceJid) != null
                && Integer.valueOf(R.drawable.im_available).equals(row(aliceJid).get("status")), 20000));
        assertNotNull(alice.await(13, 20000));
        // Both server rosters must hold the other account, not only the app's list.
        assertTrue(serverRoster(bobJid).containsKey(aliceJid));
        assertTrue(serverRoster(aliceJid).containsKey(bobJid));
    }

    @Test
    public void anInviterWhoWentOfflineShowsAwayUntilComingBackOnline() throws Exception {
        final String aliceJid = AppDriver.newAccount("alice");
        String bobJid = AppDriver.newAccount("bob");
        ActivityController<MainTabActv> main = signInWithService(bobJid);
        PeerApp alice = peer(aliceJid);
        alice.call("inviteContact", bobJid);
        String prompt = aliceJid + " " + main.get().getString(R.string.ALERT_JOINT_PROMPT);
        assertTrue(AppDriver.idleUntil(() -> prompt.equals(AppDriver.alertMessage()), 20000));
        // Alice goes offline before bob accepts, so her row first shows im_away and turns
        // im_available only when aliceAgain connects.
        alice.close();

        AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.idleUntil(() -> row(aliceJid) != null
                && Integer.valueOf(R.drawable.im_away).equals(row(aliceJid).get("status")), 20000));
        PeerApp aliceAgain = peer(aliceJid);
        assertTrue(AppDriver.idleUntil(() -> Integer.valueOf(R.drawable.im_available).equals(row(aliceJid).get("status")), 20000));
        assertNotNull(aliceAgain.await(13, 20000));
    }

    @Test
    public void anInvitationSentWhileTheInviteeWasOfflineReachesHimAtSignIn() throws Exception {
        String aliceJid = AppDriver.newAccount("alice");
        String bobJid = AppDriver.newAccount("bob");
        PeerApp alice = peer(aliceJid);
        alice.call("inviteContact", bobJid);
        // Alice closes before bob signs in, so the invitation is still pending on the server when
        // the app connects.
        alice.close();
        ActivityController<MainTabActv> main = signInWithService(bobJid);
        String prompt = aliceJid + " " + main.get().getString(R.string.ALERT_JOINT_PROMPT);
        assertTrue(AppDriver.idleUntil(() -> prompt.equals(AppDriver.alertMessage()), 20000));
    }

    @Test
    public void theInviteDialogSendsATypedAddressAndIgnoresAnEmptyOne() throws Exception {
        String aliceJid = AppDriver.newAccount("alice");
        String bobJid = AppDriver.newAccount("bob");
        PeerApp bob = peer(bobJid);
        ActivityController<MainTabActv> main = AppDriver.signInToMain(aliceJid);

        shadowOf(main.get()).clickMenuItem(R.id.action_invite);
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        // With the address field empty, Send leaves the dialog open and sends nothing.
        invite.findViewById(R.id.send).performClick();
        assertTrue(invite.isShowing());
        ((EditText) invite.findViewById(R.id.ivdlgedit)).setText(bobJid);
        invite.findViewById(R.id.send).performClick();
        assertFalse(invite.isShowing());
        // Bob receives a kind-7 event whose obj is the inviter's jid.
        PeerApp.Event request = bob.await(7, 20000);
        assertEquals(aliceJid, request.obj);
    }

    @Test
    public void anInvitationDeclinedFromItsNotificationLeavesBothRostersWithoutTheOther() throws Exception {
        String aliceJid = AppDriver.newAccount("alice");
        String bobJid = AppDriver.newAccount("bob");
        ActivityController<MainTabActv> main = signInWithService(bobJid);
        // With the main screen paused and stopped, the invitation shows only as a notification; no
        // alert appears.
        main.pause().stop();
        PeerApp alice = peer(aliceJid);

        alice.call("inviteContact", bobJid);
        assertTrue(AppDriver.idleUntil(() -> shadowOf(notifications()).getNotification(aliceJid, 888) != null, 20000));
        assertNull(AppDriver.latestAlert());
        Notification n = shadowOf(notifications()).getNotification(aliceJid, 888);
        // The notification's saved content intent is handed to the main screen as a new intent,
        // the way tapping it would bring the screen back.
        main.newIntent(shadowOf(n.contentIntent).getSavedIntent()).start().resume();
        // The wait result is not checked; the assertEquals after it fails if no prompt appeared
        // within 5 s.
        AppDriver.idleUntil(() -> AppDriver.latestAlert() != null, 5000);
        assertEquals(aliceJid + " " + main.get().getString(R.string.ALERT_JOINT_PROMPT), AppDriver.alertMessage());
        AppDriver.latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The decline removes bob from alice's server roster; the invitation never adds alice to
        // bob's.
        assertTrue(AppDriver.idleUntil(() -> !serverRoster(aliceJid).containsKey(bobJid), 20000));
        assertFalse(serverRoster(bobJid).containsKey(aliceJid));
        assertNull(row(aliceJid));
    }

    @Test
    public void aContactIsRenamedAndRemovedFromItsLongPressMenu() throws Exception {
        String aliceJid = AppDriver.newAccount("alice");
        final String bobJid = AppDriver.newAccount("bob");
        befriend(peer(aliceJid), peer(bobJid));
        // peers.get(0) is alice's peer; closing it leaves the app as her only client.
        peers.get(0).close();
        ActivityController<MainTabActv> main = AppDriver.signInToMain(aliceJid);
        ListView roster = main.get().findViewById(R.id.configlistview02);

        contextMenu(roster, 0, 1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.statusmsg)).setText("Robert");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app's row changes first; the server's entry name follows after the round trip.
        assertTrue(AppDriver.idleUntil(() -> "Robert".equals(row(bobJid).get("nick")), 5000));
        assertTrue(AppDriver.idleUntil(() -> "Robert".equals(serverRoster(aliceJid).get(bobJid)), 20000));

        contextMenu(roster, 0, 2);
        AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal takes the row out of the page and the entry out of the server roster.
        assertTrue(AppDriver.idleUntil(() -> row(bobJid) == null, 5000));
        assertTrue(AppDriver.idleUntil(() -> !serverRoster(aliceJid).containsKey(bobJid), 20000));
    }

    @Test
    public void anEmptyNicknameOrACancelledRemovalChangesNothing() throws Exception {
        String aliceJid = AppDriver.newAccount("alice");
        String bobJid = AppDriver.newAccount("bob");
        befriend(peer(aliceJid), peer(bobJid));
        peers.get(0).close();
        ActivityController<MainTabActv> main = AppDriver.signInToMain(aliceJid);
        ListView roster = main.get().findViewById(R.id.configlistview02);
        // The nickname before the attempts, compared again after both have been turned down.
        Object nick = row(bobJid).get("nick");

        contextMenu(roster, 0, 1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.statusmsg)).setText("  ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        contextMenu(roster, 0, 2);
        AppDriver.latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nick, row(bobJid).get("nick"));
        Map<String, String> onServer = serverRoster(aliceJid);
        assertTrue(onServer.containsKey(bobJid));
        // The server entry still exists and still has no name.
        assertNull(onServer.get(bobJid));
    }

    @Test
    public void chatFromTheMapScreenWithToastNotificationAndRecentMessages() throws Exception {
        final String aliceJid = AppDriver.newAccount("alice");
        final String bobJid = AppDriver.newAccount("bob");
        befriend(peer(aliceJid), peer(bobJid));
        peers.get(0).close();
        PeerApp bob = peers.get(1);
        ActivityController<MainTabActv> main = signInWithService(aliceJid);

        // alice writes to bob from his map screen (the map tab MapTabActv hosts; Robolectric cannot host tabs)
        Intent open = new Intent().setClassName(main.get(), MapViewIM.class.getName()).setData(Uri.parse(bobJid));
        // MapViewIM is built directly with bob's jid as data, as the map tab would open it.
        ActivityController<MapViewIM> tab = Robolectric.buildActivity(MapViewIM.class, open).setup();
        MapViewIM map = tab.get();
        map.findViewById(R.id.talkbtn).performClick();
        map.findViewById(R.id.sendbtn).performClick();
        ((EditText) map.findViewById(R.id.editmsg)).setText("where are you?");
        map.findViewById(R.id.sendbtn).performClick();
        PeerApp.Event got = bob.await(5, 20000);
        // The event obj is a String array with the sender's jid at index 0 and the message text at
        // index 2.
        assertEquals(aliceJid, ((String[]) got.obj)[0]);
        assertEquals("where are you?", ((String[]) got.obj)[2]);
        tab.pause().stop().destroy();

        // bob answers while alice's app is in front: a message toast
        bob.call("sendMessage", "at home", aliceJid);
        // The toast's view is searched through texts, since the message sits in a view tree, not
        // in a single TextView.
        assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null
                && texts(ShadowToast.getLatestToast().getView()).contains("at home"), 20000));
        // and while it is in the background: a notification that opens the answer screen
        main.pause().stop();
        bob.call("sendMessage", "coming?", aliceJid);
        assertTrue(AppDriver.idleUntil(() -> shadowOf(notifications()).getNotification(bobJid, 666) != null, 20000));
        // The notification's content intent opens PhotoTalkActv with bob's jid as data; replying
        // there reaches bob as a kind-5 event.
        Intent answer = shadowOf(shadowOf(notifications()).getNotification(bobJid, 666).contentIntent).getSavedIntent();
        assertEquals(PhotoTalkActv.class.getName(), answer.getComponent().getClassName());
        assertEquals(bobJid, answer.getDataString());
        PhotoTalkActv talk = Robolectric.buildActivity(PhotoTalkActv.class, answer).setup().get();
        ((EditText) talk.findViewById(R.id.Message)).setText("yes");
        talk.findViewById(R.id.Send).performClick();
        assertEquals("yes", ((String[]) bob.await(5, 20000).obj)[2]);

        // the recent messages, from the contacts page's menu
        main.start().resume();
        shadowOf(main.get()).clickMenuItem(R.id.action_recentmsg);
        Intent recent = shadowOf(main.get()).getNextStartedActivity();
        TalkPreviewActv preview = Robolectric.buildActivity(TalkPreviewActv.class, recent).setup().get();
        String screen = AppDriver.screenText(preview);
        // The preview must list both of bob's messages; the screen text is the assertion message
        // when it does not.
        assertTrue(screen, screen.contains("at home") && screen.contains("coming?"));
        // A tap on the first row opens the answer screen for bob; null as the view is enough here.
        preview.listView.performItemClick(null, 0, 0);
        Intent reply = shadowOf(preview).getNextStartedActivity();
        assertEquals(PhotoTalkActv.class.getName(), reply.getComponent().getClassName());
        assertEquals(bobJid, reply.getDataString());
    }

    @Test
    public void aScreenPausedAndResumedWithoutAStopLeavesTheAppInTheBackgroundOnceStopped() throws Exception {
        // The main screen is stopped first, so only the screen opened in the loop can count as
        // being in front.
        signInWithService(AppDriver.newAccount("alice")).pause().stop();
        for (Class<? extends Activity> screen : Arrays.asList(DirectionList.class, PlaceList.class, RosterListSelector.class,
                RosterListSelectorComm.class, GroupCheckSelector.class, AclActivity.class, ContactCheckSelectActv.class,
                ContactSelectActv.class, ImageSelectExplorer.class, PlaceEditActv.class)) {
            // Every screen gets both extras, so those that read a direction or a place have one
            // when they are created.
            Intent open = new Intent().putExtra("direction", new GeoPlaceList()).putExtra("place", new ContactList());
            ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, open).setup();
            // A screen that was set up counts as in front, so the app is not idle in the
            // background.
            assertFalse(screen.getSimpleName(), myservice.isBackgroundIdle());
            // a dialog covers it for a moment, then the user leaves it
            shown.pause().resume().pause().stop();
            assertTrue(screen.getSimpleName(), myservice.isBackgroundIdle());
        }
    }

    @Test
    public void ownPresenceAndStatusMessageShowOnTheOwnRowAndAtContacts() throws Exception {
        final String aliceJid = AppDriver.newAccount("alice");
        String bobJid = AppDriver.newAccount("bob");
        befriend(peer(aliceJid), peer(bobJid));
        peers.get(0).close();
        PeerApp bob = peers.get(1);
        ActivityController<MainTabActv> main = AppDriver.signInToMain(aliceJid);
        ListView own = main.get().findViewById(R.id.configlistview01);
        own.performItemClick(own.getChildAt(0), 0, 0);
        Intent myInfo = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, myInfo).setup().get();
        ListView settings = fragment(info, ConfigFragment.class).getView().findViewById(R.id.configlistview01);
        // Events from befriending are dropped, so the awaits below see only the presence and
        // status changes made here.
        bob.events.clear();

        // The fourth settings row opens a choice list; choosing item 1 sets the presence to away.
        settings.performItemClick(settings.getChildAt(3), 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getString(R.string.ST_AWAY), ((Map<?, ?>) own.getAdapter().getItem(0)).get("statemessage"));
        PeerApp.Event away = bob.await(13, 20000);
        // Bob receives a kind-13 event carrying alice's jid and "1".
        assertArrayEquals(new String[] {aliceJid, "1"}, (String[]) away.obj);

        // The fifth settings row opens the status-message dialog.
        settings.performItemClick(settings.getChildAt(4), 4, 4);
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) status.findViewById(R.id.statusmsg)).setText("busy day");
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The own row shows the new status with the same " -" prefix as contacts' rows.
        assertEquals(" -busy day", ((Map<?, ?>) own.getAdapter().getItem(0)).get("personalmessage"));
        PeerApp.Event text = bob.await(14, 20000);
        // Bob receives a kind-14 event carrying alice's jid and the new status text.
        assertArrayEquals(new String[] {aliceJid, "busy day"}, (String[]) text.obj);
    }

    @Test
    public void offlineSignInOpensTheMainScreenWithoutConnecting() throws Exception {
        String aliceJid = AppDriver.newAccount("alice");
        // Storing the credentials under im_auth lets the launcher start with the account already
        // filled in.
        new AuthPrefs(RuntimeEnvironment.getApplication().getSharedPreferences("im_auth", Context.MODE_PRIVATE))
                .save(new String[] {aliceJid, AppDriver.PASSWORD});
        final actv5 launcher = AppDriver.launch();
        // the host's part: the service LoginTask binds to
        AppDriver.service = Robolectric.buildService(myservice.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(launcher, myservice.class), AppDriver.service.get().onBind(null));
        // Ticking the offline box makes Login first ask for confirmation with ALERT_OFFLINE.
        launcher.findViewById(R.id.OfflineCheckBox).performClick();
        launcher.findViewById(R.id.Login).performClick();
        assertEquals(launcher.getString(R.string.ALERT_OFFLINE), AppDriver.alertMessage());
        AppDriver.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.idleUntil(() -> launcher.isFinishing(), 20000));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainTabActv.class.getName(), next.getComponent().getClassName());
        assertNotNull(actv5.imSession);
        // An imSession exists, but lastActivityTime still at 0 shows that no server traffic was
        // recorded.
        assertEquals(0, actv5.imSession.lastActivityTime);
        MainTabActv main = Robolectric.buildActivity(MainTabActv.class, next).setup().get();
        // The main screen sets up and shows its own list without a connection.
        assertNotNull(main.findViewById(R.id.configlistview01));
    }
}
