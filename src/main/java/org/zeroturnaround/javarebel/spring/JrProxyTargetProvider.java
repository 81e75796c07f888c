package org.zeroturnaround.javarebel.spring;

/**
 * A proxy that exposes the bean it stands for.
 */
public interface JrProxyTargetProvider {

    /**
     * May return null; JrBeanWrapper.unwrap then keeps the proxy itself.
     */
    public Object jrGetTargetBean();
}
