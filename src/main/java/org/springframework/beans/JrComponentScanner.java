package org.springframework.beans;

/**
 * Interface for component scanners that are able to add beans to factory at runtime.
 *
 */
public interface JrComponentScanner {
    /**
     * Used as a map key, so equals and hashCode decide which scanners count as duplicates.
     */
    public Object getSpec();
    public void scan(JrDefaultListableBeanFactory beanFactory) throws Exception;
}
