/*
 * Checks the stored-data helpers. AuthPrefs, used as an AuthStore over a SharedPreferences file,
 * returns null before save and after clear, and returns the saved jid and password pair in
 * between. Base64Codec must give the same bytes back after an encode and decode for five input
 * lengths.
 */
package cynotor.sn.immnavigatorexlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    @Test
    public void authPrefsSaveLoadAndClear() {
        Context context = RuntimeEnvironment.getApplication();
        AuthStore store = new AuthPrefs(context.getSharedPreferences("auth", Context.MODE_PRIVATE));
        assertNull(store.load());
        store.save(new String[] {"alice@localhost", "secret"});
        assertArrayEquals(new String[] {"alice@localhost", "secret"}, store.load());
        store.clear();
        assertNull(store.load());
    }

    @Test
    public void base64EncodeThenDecodeGivesTheBytesBack() {
        // The lengths run from 3 to 7, covering every remainder of length mod 3 that Base64
        // padding depends on.
        for (int n = 0; n < 5; n++) {
            byte[] data = new byte[n + 3];
            for (int i = 0; i < data.length; i++) {
                // i*37-100 cast to byte mixes negative and positive values, for example -100 at
                // i=0 and 122 at i=6.
                data[i] = (byte) (i * 37 - 100);
            }
            assertArrayEquals(data, Base64Codec.decode(Base64Codec.encode(data)));
        }
    }
}
