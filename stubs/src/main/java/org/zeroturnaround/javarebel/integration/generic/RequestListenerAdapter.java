/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

public abstract class RequestListenerAdapter implements RequestListener {

  private final int priority;

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return priority;
  }
}
