/*
 * Declares Session as an empty class; SessionFormatter takes it as the input to format.
 */
package app.model;

public class Session {
}
