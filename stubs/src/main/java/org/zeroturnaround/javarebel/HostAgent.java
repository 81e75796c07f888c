/*
 * Stand-in for the host agent (see README, "The stand-in host"): the Java agent that loads the
 * plug-in. It installs the class file transformer that runs the registered processors, then starts
 * each plug-in named in a META-INF/services/org.zeroturnaround.javarebel.Plugin file on the
 * application class path.
 */
package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.ServiceLoader;

public class HostAgent {

  public static void premain(String args, Instrumentation instrumentation) {
    Reloader.instrumentation = instrumentation;
    instrumentation.addTransformer(IntegrationFactory.getInstance());
    Logger log = LoggerFactory.getLogger("Host");
    for (Plugin plugin : ServiceLoader.load(Plugin.class, ClassLoader.getSystemClassLoader())) {
      log.infoEcho("Starting plug-in " + plugin.getClass().getName());
      plugin.preinit();
    }
  }
}
