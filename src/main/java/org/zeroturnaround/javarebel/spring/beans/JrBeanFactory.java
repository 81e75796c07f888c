package org.zeroturnaround.javarebel.spring.beans;

/**
 * What a patched bean factory offers to other code.
 */
public interface JrBeanFactory {

    public void jrAddBeanEventListener(JrBeanEventListener listener);

    /**
     * The source's classes are taken to concern this factory's beans as well.
     */
    public void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource source);

    public void registerController(Object beanFactory, String beanName);
}
