package org.zeroturnaround.javarebel.spring.beans;

/**
 * Told of the beans a reload pass may have changed.
 */
public interface JrBeanEventListener {

    /**
     * The event names the factory, the classes and the bean names of the pass.
     */
    public void beansMayHaveChanged(BeanChangeEvent event);
}
