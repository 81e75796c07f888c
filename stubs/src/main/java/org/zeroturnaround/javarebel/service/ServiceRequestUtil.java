/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.service;

public class ServiceRequestUtil {

  /**
   * Wraps the listener so that its callbacks run with the context class loader of the thread that
   * bound it.
   */
  public static ServiceRequestListener bindContextClassLoader(final ServiceRequestListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new ServiceRequestListener() {
      public void beforeRequest() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(bound);
        try {
          listener.beforeRequest();
        } finally {
          thread.setContextClassLoader(previous);
        }
      }
    };
  }
}
