/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;

public class MiscUtil {

  /**
   * For example "org.example.Foo@1b6d3586"; "null" for null.
   */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public static String toString(Collection<?> items) {
    StringBuilder sb = new StringBuilder();
    for (Object item : items) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(item);
    }
    return sb.toString();
  }
}
