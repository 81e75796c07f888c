/*
 * An Engine subclass that only passes the model to Engine's constructor.
 */
package example;

public class TurboEngine extends Engine {

  public TurboEngine(String model) {
    super(model);
  }
}
