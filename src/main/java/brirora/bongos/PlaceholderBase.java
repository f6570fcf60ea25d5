/*
 * Declares an empty public abstract class with no members or behaviour.
 */
package brirora.bongos;

public abstract class PlaceholderBase {
}
