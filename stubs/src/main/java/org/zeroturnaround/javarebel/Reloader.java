/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): reloads classes loaded from
 * a class directory when their .class file changes, by redefining them (method bodies only), and
 * tells the class event listeners.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reloader {

  private static final Logger log = LoggerFactory.getLogger("Host");

  static volatile Instrumentation instrumentation;

  /** Time stamps of class files last seen, by file path. */
  private final ConcurrentHashMap<String, Long> stamps = new ConcurrentHashMap<String, Long>();

  private final List<Entry> listeners = new CopyOnWriteArrayList<Entry>();

  public boolean isReloadableClass(Class<?> klass) {
    return klass != null && classFile(klass.getProtectionDomain(), klass.getName().replace('.', '/')) != null;
  }

  /**
   * Redefines the class when its class file changed since it was last seen, then notifies the
   * listeners. Returns true when the class was reloaded.
   */
  public boolean checkAndReload(Class<?> klass) {
    if (klass == null) {
      return false;
    }
    File file = classFile(klass.getProtectionDomain(), klass.getName().replace('.', '/'));
    if (file == null) {
      return false;
    }
    Long now = Long.valueOf(file.lastModified());
    Long last = stamps.putIfAbsent(file.getPath(), now);
    if (last == null || last.equals(now) || !stamps.replace(file.getPath(), last, now)) {
      return false;
    }
    try {
      instrumentation.redefineClasses(new ClassDefinition(klass, read(file)));
    } catch (Throwable e) {
      log.errorEcho("Class '" + klass.getName() + "' could not be reloaded: " + e);
      return false;
    }
    log.infoEcho("Reloading class '" + klass.getName() + "'.");
    fireClassEvent(ClassEventListener.EVENT_RELOADED, klass);
    return true;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    add(new Entry(null, listener, null));
  }

  public void addClassReloadListener(WeakReference<ClassEventListener> listener) {
    add(new Entry(null, null, listener));
  }

  public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    add(new Entry(klass, listener, null));
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    for (Entry entry : listeners) {
      if (entry.get() == listener) {
        listeners.remove(entry);
      }
    }
  }

  private void add(Entry entry) {
    listeners.add(entry);
  }

  private void fireClassEvent(int eventType, Class<?> klass) {
    List<ClassEventListener> toNotify = new ArrayList<ClassEventListener>();
    for (Entry entry : listeners) {
      ClassEventListener listener = entry.get();
      if (listener == null) {
        listeners.remove(entry);
      } else if (entry.klass == null || entry.klass == klass) {
        toNotify.add(listener);
      }
    }
    Collections.sort(toNotify, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return b.priority() < a.priority() ? -1 : (b.priority() == a.priority() ? 0 : 1);
      }
    });
    for (ClassEventListener listener : toNotify) {
      try {
        listener.onClassEvent(eventType, klass);
      } catch (Throwable e) {
        log.errorEcho("Class event listener " + listener + " failed", e);
      }
    }
  }

  /**
   * Records the time stamp of a class file as its class is first loaded.
   */
  void classLoaded(ProtectionDomain pd, String internalName) {
    File file = classFile(pd, internalName);
    if (file != null) {
      stamps.put(file.getPath(), Long.valueOf(file.lastModified()));
    }
  }

  /**
   * The class file of a class loaded from a class directory, or null for one from a jar.
   */
  private static File classFile(ProtectionDomain pd, String internalName) {
    CodeSource cs = pd == null ? null : pd.getCodeSource();
    URL location = cs == null ? null : cs.getLocation();
    if (location == null || !"file".equals(location.getProtocol()) || !location.getPath().endsWith("/")) {
      return null;
    }
    try {
      return new File(new File(location.toURI()), internalName + ".class");
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] read(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  private static class Entry {
    final Class<?> klass;
    final ClassEventListener strong;
    final WeakReference<ClassEventListener> weak;

    Entry(Class<?> klass, ClassEventListener strong, WeakReference<ClassEventListener> weak) {
      this.klass = klass;
      this.strong = strong;
      this.weak = weak;
    }

    ClassEventListener get() {
      return strong != null ? strong : weak.get();
    }
  }
}
