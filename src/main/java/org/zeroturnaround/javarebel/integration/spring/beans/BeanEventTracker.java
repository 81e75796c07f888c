/*
 * Gathers the classes reported by bean change events and hands them out in batches through the
 * Iterator interface. Construction subscribes to JrBeanReloader, events add to a pending set, next
 * hands over that set, and remove unsubscribes and discards what is pending. Every method
 * synchronizes on the tracker, so event delivery and iteration never interleave.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

public class BeanEventTracker implements Iterator<Object>, JrBeanEventListener {

  private Set<Class<?>> changedClasses = new HashSet<Class<?>>();

  public BeanEventTracker() {
    JrBeanReloader.addSpringBeanEventListener(this);
  }

  @Override
  public synchronized boolean hasNext() {
    return changedClasses.size() > 0;
  }

  @Override
  public synchronized Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Swapping in a fresh set instead of clearing it gives the caller a set that later events will
    // not modify.
    Set<Class<?>> value = changedClasses;
    changedClasses = new HashSet<Class<?>>();
    return value;
  }

  @Override
  public synchronized void remove() {
    JrBeanReloader.removeSpringBeanEventListener(this);
    changedClasses.clear();
  }

  @Override
  public synchronized void beansMayHaveChanged(BeanChangeEvent event) {
    changedClasses.addAll(event.classes);
  }
}
