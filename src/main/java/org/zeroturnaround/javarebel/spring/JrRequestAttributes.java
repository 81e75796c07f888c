package org.zeroturnaround.javarebel.spring;

/**
 * Request attributes that can give a form of themselves safe to keep after the request.
 */
public interface JrRequestAttributes {

    /**
     * Returns the object to keep in place of these attributes after the request.
     */
    public Object jrCacheableRequestAttributes();
}
