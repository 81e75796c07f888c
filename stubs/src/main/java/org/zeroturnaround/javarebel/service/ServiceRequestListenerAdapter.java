/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.service;

public abstract class ServiceRequestListenerAdapter implements ServiceRequestListener {

  public void beforeRequest() throws Exception {
  }
}
