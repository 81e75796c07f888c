/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {

  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
