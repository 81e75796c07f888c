package org.springframework.beans;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.support.GenericApplicationContext;

public class JrDefaultListableBeanFactoryUtil {

    /**
     * The patched factory behind a bean definition registry, which is either the factory itself or
     * an application context holding one; null otherwise.
     */
    public static JrDefaultListableBeanFactory getBeanFactory(BeanDefinitionRegistry registry) {
        Object factory = registry;
        // An application context is not itself the factory; its inner DefaultListableBeanFactory
        // is checked instead.
        if (registry instanceof GenericApplicationContext) {
            factory = ((GenericApplicationContext) registry).getDefaultListableBeanFactory();
        }
        // Null when the factory lacks the patched interface, so callers must check.
        return factory instanceof JrDefaultListableBeanFactory ? (JrDefaultListableBeanFactory) factory : null;
    }
}
