package org.zeroturnaround.javarebel.spring.web;

/**
 * A request attributes scope that can hand out the instance it holds, without creating one.
 */
public interface JrAbstractRequestAttributesScope {

    /**
     * Unlike Scope.get, this takes no ObjectFactory, so it cannot create an instance.
     */
    public Object jrGetScopedInstance(String name);
}
