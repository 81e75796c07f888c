/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): keeps the request
 * listeners. There is no servlet container here, so no request is signalled to them.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegrationFactory {

  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();

  private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  public void removeRequestListener(RequestListener listener) {
    listeners.remove(listener);
  }
}
