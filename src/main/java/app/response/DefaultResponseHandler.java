/*
 * Implements resolve by formatting one fixed session; concrete subclasses must still supply
 * transform.
 */
package app.response;

import app.api.base.SessionFormatter;
import app.model.AuthResponse;
import app.model.Session;

public abstract class DefaultResponseHandler implements AuthFlow {
    private final SessionFormatter converter;
    private final Session session;

    public DefaultResponseHandler(SessionFormatter converter, Session session) {
        this.converter = converter;
        this.session = session;
    }

    @Override
    public String resolve(AuthResponse response) {
        // The response argument is not read, so every call returns the formatting of the session
        // given at construction.
        return converter.format(session);
    }
}
