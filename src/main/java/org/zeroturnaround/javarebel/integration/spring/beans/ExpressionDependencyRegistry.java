/*
 * Keeps, for each bean name, a set of other bean names tied to it. The active bean is held per
 * thread, and each bean name reported while it is set gets linked to it. All map access
 * synchronizes on dependencySet. When rebel.spring.manage_expression_dependency is false, each
 * public method does nothing or returns an empty set.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ExpressionDependencyRegistry {

  /**
   * Read once when the class loads, so changing the setting afterwards has no effect.
   */
  public static final boolean enabled = ConfigurationFactory.getInstance().getBoolean("rebel.spring.manage_expression_dependency", true);

  public static final Logger log = LoggerFactory.getLogger("Spring");

  private final ThreadLocal<String> activeBeanName = new ThreadLocal<String>();

  private String getActiveBeanName() {
    return activeBeanName.get();
  }

  public void setActiveBeanName(String activeBeanName) {
    if (!isEnabled()) return;
    this.activeBeanName.set(activeBeanName);
  }

  public void registerBeanNameAsDependencyToActiveBean(String name) {
    if (!isEnabled()) return;

    if (getActiveBeanName() == null) { // no active bean to register the dependency to
      return;
    }
    log.trace("Registering {} as a dependency to {}", name, getActiveBeanName());
    if (activeBeanName.get() != null) {
      // Adds the active bean's name to the set kept under name, not the other way round.
      registerDependency(getActiveBeanName(), name);
    }
  }

  public void populateList(String beanName, List<String> list) {
    if (!isEnabled()) return;

    synchronized (dependencySet) {
      Collection<String> collection = getDependencies(beanName);
      list.addAll(collection);
    }
  }

  public final Map<String, Set<String>> dependencySet = new HashMap<String, Set<String>>();

  public void registerDependency(String dependencyBeanName, String beanName) {
    if (!isEnabled()) return;

    synchronized (dependencySet) {
      getDependenciesInternal(beanName).add(dependencyBeanName);
    }
  }

  /**
   * An unknown name gets a new empty set stored for it, so looking up any name leaves an entry in
   * the map.
   */
  private Set<String> getDependenciesInternal(String beanName) {
    synchronized (dependencySet) {
      Set<String> set = dependencySet.get(beanName);
      if (set == null) {
        set = new HashSet<String>();
        dependencySet.put(beanName, set);
      }
      return set;
    }
  }

  public void unregisterBeanName(String beanName) {
    if (!isEnabled()) return;

    synchronized (dependencySet) {
      getDependenciesInternal(beanName).clear();
    }
  }

  public Collection<String> getDependencies(String beanName) {
    if (!isEnabled()) return Collections.emptySet();
    synchronized (dependencySet) {
      // The result is a read-only view of the live set, so later registrations show through it;
      // populateList copies the contents under the lock instead.
      return Collections.unmodifiableSet(getDependenciesInternal(beanName));
    }
  }

  private static boolean isEnabled() {
    return enabled;
  }
}
