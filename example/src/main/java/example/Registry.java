/*
 * Reports the simple class names of the injected Extension beans, in list order.
 */
package example;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds every Extension bean of the context.
 */
public class Registry {

  /**
   * With no Extension bean, required=false skips injection and the empty list stays.
   */
  @Autowired(required = false)
  private List<Extension> extensions = new ArrayList<Extension>();

  public String toString() {
    List<String> names = new ArrayList<String>();
    for (Extension extension : extensions) {
      names.add(extension.getClass().getSimpleName());
    }
    return "extensions=" + names;
  }
}
