/*
 * Marker implementation of Extension with no members of its own.
 */
package example;

public class BasicExtension implements Extension {
}
