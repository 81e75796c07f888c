package example;

/**
 * Declared as an anonymous bean.
 */
public class Counter {
}
