package org.zeroturnaround.javarebel.spring.beans;

import java.util.Collection;

/**
 * Names further classes whose reloads concern the beans.
 */
public interface JrReloadableBeanClassSource {

    /**
     * Returns Class objects, not names, so these classes are already loaded.
     */
    public Collection<Class<?>> jrGetReloadableBeanClasses();
}
