/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): records the version of each
 * framework seen and logs it once.
 */
package org.zeroturnaround.javarebel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  private static final Map<String, String> versions = new ConcurrentHashMap<String, String>();

  public static void reportPackageImplVersion(String framework, Class<?> klass) {
    Package p = klass.getPackage();
    String version = p == null || p.getImplementationVersion() == null ? "unknown" : p.getImplementationVersion();
    if (versions.put(framework, version) == null) {
      LoggerFactory.getLogger("Host").info("{} version {}", framework, version);
    }
  }
}
