/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package app.phone;

public final class Blank {

}
