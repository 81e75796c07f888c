package org.zeroturnaround.javarebel.spring;

/**
 * Marks a bean post-processor whose result depends on the bean, so a bean it processed is created
 * again when the processor is no longer among the factory's post-processors.
 */
public interface JrBeanPostProcessor {
}
