/*
 * Marker interface with no methods; Registry collects beans of this type.
 */
package example;

public interface Extension {
}
