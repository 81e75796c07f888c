package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Lets a post-processor look at an existing bean's definition before the bean is populated again.
 */
public interface JrPostProcessor {

    /**
     * Called with the existing instance, before its properties are set again.
     */
    public void beforePopulateBean(RootBeanDefinition beanDefinition, Object bean, String beanName);
}
