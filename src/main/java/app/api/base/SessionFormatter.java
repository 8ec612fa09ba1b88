/*
 * Contract with a single method that turns a Session into its String form.
 */
package app.api.base;

import app.model.Session;

public interface SessionFormatter {
    String format(Session session);
}
