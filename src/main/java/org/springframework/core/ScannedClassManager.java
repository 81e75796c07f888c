package org.springframework.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Listens to class reloads for one bean factory and turns dirty when a reloaded class is one that
 * component scanning would pick up, so that the factory's component scanners run again.
 */
public class ScannedClassManager {

    /**
     * Only toString reads these names. The set is synchronized because the listener adds to it
     * while clearDirty may be clearing it.
     */
    private final Set<String> changedClasses = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Volatile, so a flag set by the listener is seen by whichever thread calls isDirty.
     */
    private volatile boolean dirty = false;

    private final ClassEventListener listener = new ClassEventListener() {
        public void onClassEvent(int eventType, Class<?> klass) {
            // A reload of a class that component scanning would not pick up leaves the manager
            // clean.
            if (JrSingleClassScanUtil.isComponent(klass)) {
                changedClasses.add(klass.getName());
                dirty = true;
            }
        }

        /**
         * Ahead of the bean reloader's listener, so that the pass that listener starts rescans.
         */
        public int priority() {
            return PRIORITY_CORE;
        }
    };

    /**
     * The host holds the listener weakly, so an unclosed factory does not stay reachable.
     */
    private final ClassEventListener registered = WeakUtil.weakCEL(listener);

    public ScannedClassManager() {
        ReloaderFactory.getInstance().addClassReloadListener(registered);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
        changedClasses.clear();
    }

    public void destroy() {
        ReloaderFactory.getInstance().removeClassReloadListener(registered);
    }

    @Override
    public String toString() {
        return "ScannedClassManager[dirty=" + dirty + ", changed classes=" + changedClasses + "]";
    }
}
