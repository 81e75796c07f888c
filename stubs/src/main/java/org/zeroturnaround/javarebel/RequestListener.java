/*
 * Stand-in for the host agent's API (see README, "The stand-in host"). The stand-in has no
 * servlet container, so no request is ever signalled to these listeners.
 */
package org.zeroturnaround.javarebel;

public interface RequestListener {

  void beforeRequest() throws Exception;

  void requestFinally() throws Exception;

  int priority();
}
