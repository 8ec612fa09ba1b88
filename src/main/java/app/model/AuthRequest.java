/*
 * Declares AuthRequest as an empty class with no fields, constructors or methods of its own.
 */
package app.model;

public class AuthRequest {
}
