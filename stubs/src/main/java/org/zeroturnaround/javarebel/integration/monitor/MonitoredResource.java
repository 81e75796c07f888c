/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): watches a resource's time
 * stamp.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {

  private final Resource resource;

  private long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  /**
   * True once for each change of the resource's time stamp.
   */
  public synchronized boolean modified() {
    long current = resource.lastModified();
    if (current == lastModified) {
      return false;
    }
    lastModified = current;
    return true;
  }

  public String toString() {
    return String.valueOf(resource.toURL());
  }
}
