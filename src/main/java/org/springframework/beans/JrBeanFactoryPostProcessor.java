package org.springframework.beans;

import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Bean factory post processor interface.
 *
 */
public interface JrBeanFactoryPostProcessor {

    /**
     * Post-process bean definitions of bean factory.
     * Called by post processor registry if asked
     * @param beans all changed bean definitions
     */
    public void jrPostProcessBeanFactory(ConfigurableListableBeanFactory beanFactory, Map<String, BeanDefinition> beans) throws BeansException;

}
