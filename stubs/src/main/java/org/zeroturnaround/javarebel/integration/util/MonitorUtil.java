/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): per-thread nesting
 * counters by key.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> DEPTHS = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Integer depth = DEPTHS.get().get(key);
    DEPTHS.get().put(key, Integer.valueOf(depth == null ? 1 : depth.intValue() + 1));
  }

  public static void exit(String key) {
    Integer depth = DEPTHS.get().get(key);
    if (depth == null || depth.intValue() <= 1) {
      DEPTHS.get().remove(key);
    } else {
      DEPTHS.get().put(key, Integer.valueOf(depth.intValue() - 1));
    }
  }

  public static boolean isActive(String key) {
    return DEPTHS.get().containsKey(key);
  }
}
