package org.zeroturnaround.javarebel.spring;

public class JrBeanWrapper {

    /**
     * The target behind a proxy that exposes it, else the bean itself.
     */
    public static Object unwrap(Object bean) {
        // Only one level is unwrapped: a target that is itself a provider is returned as is.
        if (bean instanceof JrProxyTargetProvider) {
            Object target = ((JrProxyTargetProvider) bean).jrGetTargetBean();
            return target != null ? target : bean;
        }
        return bean;
    }
}
