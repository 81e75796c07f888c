/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): the plug-in interface. The
 * agent finds implementations through META-INF/services on the application class path.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {

  /**
   * Called once at agent start, before the application's main class runs.
   */
  void preinit();
}
