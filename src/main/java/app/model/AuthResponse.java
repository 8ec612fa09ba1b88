/*
 * Declares AuthResponse as an empty class with no state or behavior of its own.
 */
package app.model;

public class AuthResponse {
}
