/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {

  /**
   * The class, its superclasses and all the interfaces they implement.
   */
  public static Set<Class<?>> getClassHierarchy(Class<?> klass) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    add(klass, result);
    return result;
  }

  private static void add(Class<?> klass, Set<Class<?>> result) {
    if (klass == null || !result.add(klass)) {
      return;
    }
    add(klass.getSuperclass(), result);
    for (Class<?> i : klass.getInterfaces()) {
      add(i, result);
    }
  }
}
