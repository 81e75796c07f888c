package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.spring.JrBeanWrapper;

/**
 * A bean with the merged definition it was created from.
 */
public class BeanWithDefinition {

    /**
     * Kept with the instance so later passes know which merged definition built it.
     */
    private final RootBeanDefinition beanDefinition;
    private final Object bean;

    public BeanWithDefinition(RootBeanDefinition beanDefinition, Object bean) {
        this.beanDefinition = beanDefinition;
        this.bean = bean;
    }

    public RootBeanDefinition getBeanDefinition() {
        return beanDefinition;
    }

    public Object getBean() {
        return bean;
    }

    /**
     * The target behind a proxy that exposes it, else the bean itself.
     */
    public Object getUnwrapBean() {
        // getBean stays the object as handed out; use this one for checks against the real class.
        return JrBeanWrapper.unwrap(bean);
    }
}
