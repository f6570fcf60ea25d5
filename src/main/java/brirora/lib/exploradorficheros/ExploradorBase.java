/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package brirora.lib.exploradorficheros;

public abstract class ExploradorBase {

}
