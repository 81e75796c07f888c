package example;

/**
 * Used as an inner bean of the greeter and as the product of the HelperFactory.
 */
public class Helper {

  private final String tag;

  public Helper(String tag) {
    this.tag = tag;
  }

  public String toString() {
    // The identity hash shows whether a print came from a new instance.
    return tag + "@" + Integer.toHexString(System.identityHashCode(this));
  }
}
