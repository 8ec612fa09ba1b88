/*
 * Unit tests for three library helpers: argument checks in Preconditions, StreamUtils.readString,
 * and DefaultResponseHandler.resolve. Each test builds its inputs in place.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.api.base.SessionFormatter;
import app.model.AuthRequest;
import app.model.AuthResponse;
import app.model.Session;
import app.response.DefaultResponseHandler;
import app.util.Preconditions;
import app.util.StreamUtils;
import java.io.ByteArrayInputStream;
import org.junit.Test;

public class AppLibraryTest {

    @Test
    public void preconditionsPassGoodValuesAndRejectBlankOnes() {
        Preconditions.checkNotNull("x", "m");
        // A string with text and surrounding spaces passes; only all-blank strings fail.
        Preconditions.checkNotEmpty(" x ", "m");
        try {
            Preconditions.checkNotEmpty("   ", "name missing");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("name missing", e.getMessage());
        }
        try {
            // A blank message is replaced by the generic text asserted below.
            Preconditions.checkNotNull(null, " ");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Received an invalid parameter", e.getMessage());
        }
    }

    @Test
    public void readStringReadsTheWholeStreamAsUtf8() throws Exception {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 70000; i++) {
            big.append(i % 10);
        }
        // 70,000 digits followed by two non-ASCII letters check that the whole stream is read and
        // that multi-byte UTF-8 at the very end decodes.
        String text = big + "äö";
        assertEquals(text, StreamUtils.readString(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }

    @Test
    public void resolveFormatsTheSessionWhateverTheResponse() {
        final Session session = new Session();
        SessionFormatter formatter = new SessionFormatter() {
            @Override
            public String format(Session s) {
                // Only the exact session given to the handler formats as "formatted".
                return s == session ? "formatted" : "other";
            }
        };
        DefaultResponseHandler handler = new DefaultResponseHandler(formatter, session) {
            @Override
            public AuthResponse transform(AuthResponse response, AuthRequest request) {
                return response;
            }
        };
        assertEquals("formatted", handler.resolve(new AuthResponse()));
        // A null response still yields the formatted session.
        assertEquals("formatted", handler.resolve(null));
    }
}
