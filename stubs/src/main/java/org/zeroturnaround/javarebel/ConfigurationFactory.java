/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): settings are system
 * properties, read when asked for.
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public String getProperty(String name) {
    return System.getProperty(name);
  }

  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = getProperty(name);
    return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
  }

  /**
   * Milliseconds between two checks for changed files (rebel.check_interval, 200 by default).
   */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 200).intValue();
  }
}
