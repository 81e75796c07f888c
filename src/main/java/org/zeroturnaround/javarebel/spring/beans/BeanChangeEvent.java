/*
 * Carries the factory of a reload pass, its classes and bean names, to a JrBeanEventListener; the
 * constructor keeps the given sets, not copies.
 */
package org.zeroturnaround.javarebel.spring.beans;

import java.util.Set;

public class BeanChangeEvent {

    public final Object beanFactory;
    public final Set<Class<?>> classes;
    public final Set<String> beanNames;

    public BeanChangeEvent(Object beanFactory, Set<Class<?>> classes, Set<String> beanNames) {
        this.beanFactory = beanFactory;
        this.classes = classes;
        this.beanNames = beanNames;
    }
}
