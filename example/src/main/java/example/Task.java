/*
 * Labelled bean whose toString adds its identity hash, telling separate instances apart.
 */
package example;

/**
 * A prototype bean.
 */
public class Task {

  private String label;

  public void setLabel(String label) {
    this.label = label;
  }

  public String toString() {
    return "label=" + label + " @" + Integer.toHexString(System.identityHashCode(this));
  }
}
