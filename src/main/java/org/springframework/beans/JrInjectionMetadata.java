package org.springframework.beans;

import java.util.Collection;

import org.springframework.beans.factory.annotation.InjectionMetadata;

/**
 * Spring's InjectionMetadata, made to show its injected elements.
 */
public interface JrInjectionMetadata {

    /**
     * The injected members of the metadata, reached through this interface.
     */
    public Collection<InjectionMetadata.InjectedElement> getInjectedElements();
}
