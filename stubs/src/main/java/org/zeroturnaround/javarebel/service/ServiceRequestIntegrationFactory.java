/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): keeps the service request
 * listeners; the stand-in signals no requests.
 */
package org.zeroturnaround.javarebel.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceRequestIntegrationFactory {

  private static final ServiceRequestIntegrationFactory INSTANCE = new ServiceRequestIntegrationFactory();

  private final List<ServiceRequestListener> listeners = new CopyOnWriteArrayList<ServiceRequestListener>();

  public static ServiceRequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addRequestListener(ServiceRequestListener listener) {
    listeners.add(listener);
  }

  public void removeRequestListener(ServiceRequestListener listener) {
    listeners.remove(listener);
  }
}
