package org.springframework.beans;

import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * A bean created during a reload pass, queued until the pass releases the events.
 */
public class JrBeanCreationEvent {

    /**
     * Public final fields: an event does not change after it is queued.
     */
    public final Object instance;
    public final String name;
    public final RootBeanDefinition definition;
    public final JrBeanReloader reloader;

    public JrBeanCreationEvent(Object instance, String name, RootBeanDefinition definition, JrBeanReloader reloader) {
        this.instance = instance;
        this.name = name;
        this.definition = definition;
        this.reloader = reloader;
    }
}
