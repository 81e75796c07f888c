/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;

public abstract class ClassEventListenerAdapter implements ClassEventListener {

  private final int priority;

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
  }

  public abstract void onClassEvent(int eventType, Class<?> klass) throws Exception;

  public int priority() {
    return priority;
  }
}
