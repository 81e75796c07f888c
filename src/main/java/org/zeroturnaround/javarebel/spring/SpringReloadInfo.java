/*
 * Keeps one shared count of reload steps under way; each reloadStarted needs a matching
 * reloadEnded for the count to return to zero.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the reload steps in progress.
 */
public class SpringReloadInfo {

    private static final AtomicInteger reloadsInProgress = new AtomicInteger();

    public static void reloadStarted() {
        reloadsInProgress.incrementAndGet();
    }

    public static void reloadEnded() {
        reloadsInProgress.decrementAndGet();
    }
}
