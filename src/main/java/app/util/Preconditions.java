/*
 * Argument checks that throw IllegalArgumentException when a condition fails, using the caller's
 * message or a default text when that message is null or blank.
 */
package app.util;

import java.util.regex.Pattern;

public class Preconditions {

    private static final Pattern URI_MATCHER = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");

    public static void checkNotNull(final Object reference, final String message) {
        require(reference != null, message);
    }

    public static void checkNotEmpty(final String reference, final String message) {
        // The value is trimmed first, so a whitespace-only string fails the same way as an empty
        // one.
        require(reference != null && !reference.trim().equals(""), message);
    }

    private static void require(final boolean assertion, final String message) {
        // The message is chosen before the check, so a null or blank message falls back to the
        // default text.
        String exceptionMessage = message != null && message.trim().length() > 0
                ? message
                : "Received an invalid parameter";

        if (!assertion) {
            throw new IllegalArgumentException(exceptionMessage);
        }
    }

}
