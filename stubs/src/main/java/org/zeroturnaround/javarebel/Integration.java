/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): keeps the bytecode
 * processors registered by class name and runs them as the application's class loaders load
 * those classes.
 */
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Integration implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Host");

  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();

  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners =
      new WeakHashMap<ClassLoader, List<ClassLoaderDestructionListener>>();

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    synchronized (processors) {
      List<ClassBytecodeProcessor> list = processors.get(className);
      if (list == null) {
        list = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
        processors.put(className, list);
      }
      list.add(processor);
    }
  }

  public synchronized void addClassLoaderDestructionListener(ClassLoader classLoader, ClassLoaderDestructionListener listener) {
    List<ClassLoaderDestructionListener> list = destructionListeners.get(classLoader);
    if (list == null) {
      list = new CopyOnWriteArrayList<ClassLoaderDestructionListener>();
      destructionListeners.put(classLoader, list);
    }
    list.add(listener);
  }

  /**
   * Runs the processors of a class being loaded. They run on a thread of their own, because the JVM
   * runs no transformer for a class that a transformer's own thread loads, and processors load
   * classes that have processors too (RootBeanDefinition, for one).
   */
  public byte[] transform(final ClassLoader loader, String internalName, Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain, final byte[] bytes) {
    if (internalName == null || classBeingRedefined != null) {
      return null;
    }
    ReloaderFactory.getInstance().classLoaded(protectionDomain, internalName);
    final String className = internalName.replace('/', '.');
    final List<ClassBytecodeProcessor> list = processors.get(className);
    if (loader == null || list == null) {
      return null;
    }
    final byte[][] result = new byte[1][];
    Thread worker = new Thread("processing " + className) {
      public void run() {
        result[0] = process(loader, className, bytes, list);
      }
    };
    worker.setContextClassLoader(loader);
    worker.start();
    try {
      worker.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return result[0];
  }

  /**
   * Runs the processors in the order they were registered. If one fails, the failure is printed
   * and the class loads unchanged.
   */
  private byte[] process(ClassLoader loader, String className, byte[] bytes, List<ClassBytecodeProcessor> list) {
    byte[] result = bytes;
    for (ClassBytecodeProcessor processor : list) {
      try {
        byte[] processed = processor.process(loader, className, result);
        if (processed != null) {
          result = processed;
        }
      } catch (Throwable e) {
        log.errorEcho("Processor " + processor.getClass().getName() + " failed for class " + className, e);
        return null;
      }
    }
    log.debug("Processed class {}", className);
    return result;
  }
}
