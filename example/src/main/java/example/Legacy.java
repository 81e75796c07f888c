package example;

/**
 * Named in the rebel.spring.ignore_beans setting of the README's run command.
 */
public class Legacy {

  /**
   * Set only through the setter; null until the definition gives a value.
   */
  private String value;

  public void setValue(String value) {
    this.value = value;
  }

  public String toString() {
    return "value=" + value;
  }
}
