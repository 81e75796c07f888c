/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): hears of class reloads.
 */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int EVENT_RELOADED = 1;

  /**
   * Listeners are notified from the highest priority to the lowest.
   */
  int PRIORITY_CORE = 1000000;

  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  int priority();
}
