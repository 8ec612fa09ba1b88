/*
 * Reads a whole input stream into one string, decoding it as UTF-8 and closing the stream when
 * done or on failure.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StreamUtils {

    private static final int CHUNK_SIZE = 65536;

    private static final String UTF8 = "UTF-8";

    public static String readString(final InputStream is) {
        Preconditions.checkNotNull(is, "Cannot get String from a null object");
        // Try-with-resources closes the reader, and with it the wrapped stream, on both normal
        // return and exception.
        try (final Reader in = new InputStreamReader(is, UTF8)) {
            final char[] chars = new char[CHUNK_SIZE];
            final StringBuilder out = new StringBuilder();
            int read;
            do {
                // read returns -1 only at end of stream; a count of 0 appends nothing and the loop
                // goes on reading.
                read = in.read(chars, 0, chars.length);
                if (read > 0) {
                    out.append(chars, 0, read);
                }
            } while (read >= 0);
            return out.toString();
        } catch (final IOException e) {
            // The checked IOException is wrapped in an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException("Error while reading response body", e);
        }
    }

}
