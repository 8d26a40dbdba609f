/*
 * Declares an empty public class with no fields or methods.
 */
package elvilin.cloudless;

public class Unused {
}
