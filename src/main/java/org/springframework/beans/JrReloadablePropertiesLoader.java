package org.springframework.beans;

/**
 * A properties loader that drops what it loaded, so that its next run reads its files again.
 */
public interface JrReloadablePropertiesLoader {

    /**
     * Only clears loaded state; the files are read on the loader's next run.
     */
    public void __reload();
}
