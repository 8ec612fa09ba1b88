/*
 * Runs Robolectric end-to-end tests of the app's photo and avatar screens; where a second account
 * is needed, a PeerApp acts as the contact. Each test creates accounts through AppDriver, then
 * signs in and befriends with the helpers imported from PlaceJobsTest. It drives activities by
 * clicking their views and checks what reached the peer by awaiting events with codes 5 and 6 and
 * reading their String array objects. tearDown closes the peer and signs out after every test. The
 * static helpers at the end build JPEGs, read streams, find file rows and gather the texts a view
 * shows.
 */
package cynotor.sn.immnavigatorexlite;

import static cynotor.sn.immnavigatorexlite.PlaceJobsTest.answerCamera;
import static cynotor.sn.immnavigatorexlite.PlaceJobsTest.answerGallery;
import static cynotor.sn.immnavigatorexlite.PlaceJobsTest.befriend;
import static cynotor.sn.immnavigatorexlite.PlaceJobsTest.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /**
     * JUnit makes a new instance for each test, so this stays null in the test that uses no
     * contact.
     */
    PeerApp peer;

    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        AppDriver.signOut();
    }

    @Test
    public void aPhotoMessageReachesTheContactWhoKeepsPreviewsSavesAndSharesIt() throws Exception {
        String me = AppDriver.newAccount("talk");
        peer = new PeerApp(AppDriver.newAccount("pal"));
        ActivityController<MainTabActv> main = signIn(me);
        befriend(peer, me);

        // The conversation partner is passed as the intent's data, using the peer's jid as the
        // URI.
        PhotoTalkActv talk = Robolectric.buildActivity(PhotoTalkActv.class, new Intent().setData(Uri.parse(peer.jid))).setup().get();
        talk.findViewById(R.id.Camera).performClick();
        // Answers the camera request the click started, with 800 and 600 as the size arguments.
        answerCamera(talk, 800, 600);
        ((EditText) talk.findViewById(R.id.Message)).setText("Look");
        talk.findViewById(R.id.Send).performClick();
        // The code 5 object is a String array with the sender at 0, a non-null value at 1 when a
        // photo went along, and the text at 2.
        String[] got = (String[]) peer.await(5, 20000).obj;
        assertEquals(me, got[0]);
        assertNotNull(got[1]);
        assertEquals("Look", got[2]);
        // A successful send closes the talk screen.
        assertTrue(talk.isFinishing());

        // The contact answers with a photo: my app shows it and keeps it in the recent messages.
        final byte[] jpeg = jpeg(320, 240);
        // The peer's sendPhoto takes the text, the recipient and the JPEG as a Base64 String.
        peer.call("sendPhoto", "Back", me, new String(Base64Codec.encode(jpeg)));
        // The arrival appears as a toast whose view contains the text; idleUntil runs the looper
        // for up to 20000 ms, and the assert fails if the toast never appears.
        assertTrue(AppDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null && texts(ShadowToast.getLatestToast().getView()).contains("Back");
            }
        }, 20000));
        shadowOf(main.get()).clickMenuItem(R.id.action_recentmsg);
        // The menu click only records the started intent, so the test builds the activity from
        // that intent itself.
        TalkPreviewActv recent = Robolectric.buildActivity(TalkPreviewActv.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // getView with a null convertView inflates a fresh row for position 0.
        View row = recent.listView.getAdapter().getView(0, null, recent.listView);
        assertTrue(texts(row).contains("Back"));
        row.findViewById(R.id.MessagePhoto).performClick();
        Intent open = shadowOf(recent).getNextStartedActivity();
        // The preview intent carries exactly the bytes the peer sent, so the decoded Base64 equals
        // the original JPEG.
        assertArrayEquals(jpeg, open.getByteArrayExtra("imagebuffer"));

        PhotoPreviewActv preview = Robolectric.buildActivity(PhotoPreviewActv.class, open).setup().get();
        preview.findViewById(R.id.prevsavebtn).performClick();
        assertEquals(preview.getString(R.string.PHOTO_SAVESUCCESS), ShadowToast.getTextOfLatestToast());
        // The last broadcast the application sent after saving is read as the scan request; the
        // path of its data URI is the saved file, whose bytes must equal the JPEG.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertArrayEquals(jpeg, read(new FileInputStream(scan.getData().getPath())));
        preview.findViewById(R.id.prevsharebtn).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent itself is inside
        // EXTRA_INTENT.
        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's authority is the package name plus .provider, and its last segment
        // names a file under files/IMM.
        assertEquals(preview.getPackageName() + ".provider", shared.getAuthority());
        assertArrayEquals(jpeg, read(new FileInputStream(new File(preview.getFilesDir(), "IMM/" + shared.getLastPathSegment()))));
    }

    @Test
    public void anAvatarIsScaledStoredPublishedAndSeenByContacts() throws Exception {
        String me = AppDriver.newAccount("face");
        peer = new PeerApp(AppDriver.newAccount("fan"));
        ActivityController<MainTabActv> main = signIn(me);
        befriend(peer, me);

        ListView own = main.get().findViewById(R.id.configlistview01);
        // Row 0 of the main config list opens MyInfoActivity; its map's key value is checked
        // against the avatar at the end.
        shadowOf(own).performItemClick(0);
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Finds the ConfigFragment among the activity's fragments and clicks position 5 of its
        // list, which starts AvatarActv.
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfigFragment) {
                shadowOf((ListView) f.getView().findViewById(R.id.configlistview01)).performItemClick(5);
            }
        }
        AvatarActv avatar = Robolectric.buildActivity(AvatarActv.class, shadowOf(info).getNextStartedActivity()).setup().get();
        avatar.findViewById(R.id.Photo).performClick();
        // Answers the gallery pick with 800 and 600 as the size arguments.
        answerGallery(avatar, 800, 600);
        avatar.findViewById(R.id.Set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(avatar.isFinishing());

        // actv5.accountInfo here is the static of the app under test, not the peer's.
        byte[] stored = actv5.accountInfo.getAvatar();
        Bitmap face = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The 800 by 600 pick must come out at most 64 pixels on each side.
        assertTrue(face.getWidth() <= 64 && face.getHeight() <= 64);
        // The same bytes must be stored in the Account row whose userid matches the signed-in
        // account.
        Cursor row = new UserDbHelper(main.get()).getReadableDatabase().query("Account", new String[] {"avatar"}, "userid=?",
                new String[] {String.valueOf(actv5.accountInfo.getUserId())}, null, null, null);
        assertTrue(row.moveToFirst());
        assertArrayEquals(stored, row.getBlob(0));
        row.close();
        String base64 = new String(Base64Codec.encode(stored));
        assertEquals(base64, ((Map<?, ?>) own.getItemAtPosition(0)).get("key"));
        // The code 6 object from the peer holds the sender at 0 and, at 1, the avatar as Base64,
        // which must match the stored bytes.
        String[] seen = (String[]) peer.await(6, 20000).obj;
        assertEquals(me, seen[0]);
        assertEquals(base64, seen[1]);
    }

    @Test
    public void aMessageNeedsTextACancelledCaptureLeavesNothingAndSetWithoutPhotoChangesNothing() throws Exception {
        String me = AppDriver.newAccount("rule");
        peer = new PeerApp(AppDriver.newAccount("mate"));
        signIn(me);
        befriend(peer, me);

        PhotoTalkActv talk = Robolectric.buildActivity(PhotoTalkActv.class, new Intent().setData(Uri.parse(peer.jid))).setup().get();
        talk.findViewById(R.id.Camera).performClick();
        // The click started a capture for result; answering it with RESULT_CANCELED must leave no
        // row at the EXTRA_OUTPUT URI, so the query counts 0.
        ShadowActivity.IntentForResult capture = shadowOf(talk).getNextStartedActivityForResult();
        shadowOf(talk).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(0, talk.getContentResolver().query(output, null, null, null, null).getCount());
        // Without text, Send leaves the screen open.
        talk.findViewById(R.id.Send).performClick();
        assertFalse(talk.isFinishing());
        ((EditText) talk.findViewById(R.id.Message)).setText("Hi");
        talk.findViewById(R.id.Send).performClick();
        String[] got = (String[]) peer.await(5, 20000).obj;
        assertEquals("Hi", got[2]);
        // No photo went along, so index 1 is null.
        assertNull(got[1]);

        // Started with no intent and no photo chosen, Set still finishes the screen and the avatar
        // stays null.
        AvatarActv avatar = Robolectric.buildActivity(AvatarActv.class).setup().get();
        avatar.findViewById(R.id.Set).performClick();
        assertTrue(avatar.isFinishing());
        assertNull(actv5.accountInfo.getAvatar());
    }

    /**
     * NATIVE graphics mode makes the decoded JPEG report its real 320 by 640 size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureOfTheAppsFilesIsReturnedAtItsSizeOrSetAsTheAvatarAndSetWithoutOneSaysSo() throws Exception {
        ActivityController<MainTabActv> main = signIn(AppDriver.newAccount("files"));
        // A 320 by 640 JPEG named tall in the app's files directory is the file both pickers list.
        FileOutputStream out = new FileOutputStream(new File(main.get().getFilesDir(), "tall"));
        out.write(jpeg(320, 640));
        out.close();

        ImageSelectExplorer pick = Robolectric.buildActivity(ImageSelectExplorer.class).setup().get();
        shadowOf(pick.listView).performItemClick(row(pick.listView, "tall"));
        pick.setButton.performClick();
        assertTrue(pick.isFinishing());
        byte[] photo = shadowOf(pick).getResultIntent().getByteArrayExtra("photo");
        // A height of 640 shows the picture comes back at its own size, not scaled.
        assertEquals(640, BitmapFactory.decodeByteArray(photo, 0, photo.length).getHeight());

        FileExplorerList files = Robolectric.buildActivity(FileExplorerList.class).setup().get();
        // Saving before any row is picked shows PHOTO_SAVEFAIL and keeps the screen open.
        files.saveButton.performClick();
        assertEquals(files.getString(R.string.PHOTO_SAVEFAIL), ShadowToast.getTextOfLatestToast());
        assertFalse(files.isFinishing());
        shadowOf(files.fileList).performItemClick(row(files.fileList, "tall"));
        files.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(files.isFinishing());
        ListView own = main.get().findViewById(R.id.configlistview01);
        // After the pick, the own row shows the stored avatar as Base64.
        assertEquals(new String(Base64Codec.encode(actv5.accountInfo.getAvatar())), ((Map<?, ?>) own.getItemAtPosition(0)).get("key"));
    }

    /** The position of the file's row in a file list. */
    static int row(ListView list, String name) {
        // Matches on the name value of each row's map and fails the test when no row has that
        // name.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name"))) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Creates a solid-colour bitmap of the given size and compresses it as a JPEG at quality 80;
     * for example, jpeg(320, 240) is a 320 by 240 picture.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Reads until read returns -1, then closes the stream; the tests use it to compare saved files
     * with the sent bytes.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The texts a view shows, one per line. */
    static String texts(View view) {
        // Works depth-first: a view's own text comes before its children's, each followed by a
        // newline, so contains checks work at any nesting depth.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
