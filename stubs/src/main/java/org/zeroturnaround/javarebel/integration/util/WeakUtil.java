/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): weakly held sets and
 * listeners.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

public class WeakUtil {

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  /**
   * A set that holds its elements weakly and compares them by identity.
   */
  public static <T> Set<T> createWeakIdentityHashSet() {
    return new AbstractSet<T>() {
      private final List<WeakReference<T>> refs = new ArrayList<WeakReference<T>>();

      public boolean add(T element) {
        if (contains(element)) {
          return false;
        }
        refs.add(new WeakReference<T>(element));
        return true;
      }

      public boolean contains(Object element) {
        for (WeakReference<T> ref : refs) {
          if (ref.get() == element) {
            return true;
          }
        }
        return false;
      }

      public Iterator<T> iterator() {
        List<T> live = new ArrayList<T>();
        for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext(); ) {
          T element = it.next().get();
          if (element == null) {
            it.remove();
          } else {
            live.add(element);
          }
        }
        return live.iterator();
      }

      public int size() {
        int size = 0;
        for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
          size++;
        }
        return size;
      }
    };
  }

  public static ClassEventListener weak(ClassEventListener listener) {
    return weakCEL(listener);
  }

  /**
   * A listener that holds the given one weakly and does nothing once it is gone.
   */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        ClassEventListener target = ref.get();
        if (target != null) {
          target.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return priority;
      }
    };
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(listener);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader classLoader) {
        ClassLoaderDestructionListener target = ref.get();
        if (target != null) {
          target.onDestroy(classLoader);
        }
      }
    };
  }
}
