/*
 * Declares two steps: rewriting a response using its request, and reducing a response to a string.
 */
package app.response;

import app.model.AuthRequest;
import app.model.AuthResponse;

public interface AuthFlow {
    AuthResponse transform(AuthResponse response, AuthRequest request);
    String resolve(AuthResponse response);
}
