/*
 * Stand-in for the host agent's API (see README, "The stand-in host"). No service request is ever
 * signalled by the stand-in.
 */
package org.zeroturnaround.javarebel.service;

public interface ServiceRequestListener {

  void beforeRequest() throws Exception;
}
