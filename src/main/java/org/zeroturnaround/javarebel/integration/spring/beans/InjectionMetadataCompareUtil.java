/*
 * Tells whether two metadata objects differ in their injected elements by checking for null, then
 * size, then the set difference. The difference relies on the elements' equals and hashCode.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.JrInjectionMetadata;
import org.springframework.beans.factory.annotation.InjectionMetadata;

public class InjectionMetadataCompareUtil {

  public static boolean hasChanged(JrInjectionMetadata old, JrInjectionMetadata data) {
    Collection<InjectionMetadata.InjectedElement> oldInject = old.getInjectedElements();
    Collection<InjectionMetadata.InjectedElement> newInject = data.getInjectedElements();
    // Two nulls count as unchanged; exactly one null counts as changed.
    if (oldInject == null || newInject == null) {
      return oldInject != newInject;
    }
    if (oldInject.size() != newInject.size()) {
      return true;
    }
    // For example, old {a, b} and new {a, c} leave {b}, so the result is changed.
    Set<InjectionMetadata.InjectedElement> hash = new HashSet<InjectionMetadata.InjectedElement>();
    hash.addAll(oldInject);
    hash.removeAll(newInject);
    return !hash.isEmpty();
  }
}
