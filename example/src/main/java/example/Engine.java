package example;

/**
 * Created with a constructor argument; its destroy method reports when it goes.
 */
public class Engine {

  /**
   * Set once by the constructor; toString prints it.
   */
  private final String model;

  public Engine(String model) {
    this.model = model;
  }

  public void stop() {
    System.out.println("Engine " + this + " stopped");
  }

  public String toString() {
    // The identity hash tells instances apart, so a replaced engine prints a different suffix.
    return getClass().getSimpleName() + "(" + model + ")@" + Integer.toHexString(System.identityHashCode(this));
  }
}
