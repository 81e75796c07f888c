package org.springframework.beans;

/**
 * Told when a reload pass found changed properties.
 */
public interface JrPropertyChangeListener {

    /**
     * Takes no arguments; a listener must read again whatever values it needs.
     */
    public void onPropertiesChanged();
}
