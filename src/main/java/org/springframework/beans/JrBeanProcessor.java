package org.springframework.beans;

import java.util.Map;
import java.util.Set;

/**
 * Reprocesses the beans of a changed class.
 */
public interface JrBeanProcessor {

    /**
     * @return whether the class counts as processed
     */
    public boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletonsForClass, Set<Class<?>> processLater);
}
