/*
 * Declares an empty public class with no fields or methods.
 */
package elvilin.prohome;

public class Unused
{
}
