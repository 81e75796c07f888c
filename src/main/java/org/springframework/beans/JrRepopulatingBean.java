package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A bean told the sources it is populated from, each time it is populated.
 */
public interface JrRepopulatingBean {

    /**
     * Called on every population of the bean, not only the first.
     */
    public void setPopulateSources(String beanName, RootBeanDefinition beanDefinition, BeanWrapper beanWrapper);
}
