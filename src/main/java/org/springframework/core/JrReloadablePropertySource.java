package org.springframework.core;

/**
 * A property source that can load its properties again.
 */
public interface JrReloadablePropertySource {

    /**
     * @return true when the values loaded differ from those held before
     */
    public boolean jrReloadProps();
}
