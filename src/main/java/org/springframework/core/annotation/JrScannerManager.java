package org.springframework.core.annotation;

/**
 * Base of the class that runs a factory's component scanners again.
 */
public class JrScannerManager {

    /**
     * TRUE on a thread while it runs the component scanners again.
     */
    protected static final ThreadLocal<Boolean> isScanning = new ThreadLocal<Boolean>();
}
