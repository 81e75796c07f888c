/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {

  /**
   * The reloadable classes among the class, its superclasses and interfaces.
   */
  public static Set<Class<?>> getReloadableClassHierarchy(Class<?> klass) {
    Set<Class<?>> result = ClassReflectionUtil.getClassHierarchy(klass);
    for (Iterator<Class<?>> it = result.iterator(); it.hasNext(); ) {
      if (!ReloaderFactory.getInstance().isReloadableClass(it.next())) {
        it.remove();
      }
    }
    return result;
  }
}
