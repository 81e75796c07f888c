/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {

  /**
   * Wraps the listener so that its callbacks run with the context class loader of the thread that
   * bound it.
   */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public void beforeRequest() throws Exception {
        ClassLoader previous = swap(bound);
        try {
          listener.beforeRequest();
        } finally {
          swap(previous);
        }
      }

      public void requestFinally() throws Exception {
        ClassLoader previous = swap(bound);
        try {
          listener.requestFinally();
        } finally {
          swap(previous);
        }
      }

      public int priority() {
        return listener.priority();
      }
    };
  }

  static ClassLoader swap(ClassLoader loader) {
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    return previous;
  }
}
