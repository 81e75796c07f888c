package org.springframework.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Destroys the beans removed during a reload pass once the pass has created their replacements.
 * The patched destroy path of the factory hands each removed bean over here instead of destroying
 * it at once.
 */
public class JrBeanDisposer implements JrBeanCreationListener {

    private static final Logger log = LoggerFactory.getLogger("Spring");

    /**
     * Insertion-ordered, so cleanUp disposes in hand-over order; one entry per name, and a later
     * hand-over of the same name replaces the earlier.
     */
    private final Map<String, Disposal> pending = new LinkedHashMap<String, Disposal>();

    /**
     * Takes the disposable adapter of the bean, and of the beans it contains, from the factory's
     * map. The map keeps the names, so a replacement's adapter takes their place.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized void registerToDispose(String beanName, Map disposableBeans, Map containedBeanMap) {
        // The container first; its contained beans are flagged so dispose can keep those that were
        // reused.
        take(beanName, disposableBeans, false);
        Set<String> contained;
        synchronized (containedBeanMap) {
            contained = (Set<String>) containedBeanMap.get(beanName);
            // Copied under the map's lock so the loop below runs without holding it.
            contained = contained == null ? null : new java.util.LinkedHashSet<String>(contained);
        }
        if (contained != null) {
            for (String containedName : contained) {
                take(containedName, disposableBeans, true);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private void take(String name, Map disposableBeans, boolean contained) {
        Object adapter;
        synchronized (disposableBeans) {
            adapter = disposableBeans.get(name);
        }
        // A name with no adapter, or one that is not a DisposableBean, is not queued and nothing
        // is destroyed for it.
        if (adapter instanceof DisposableBean) {
            pending.put(name, new Disposal((DisposableBean) adapter, disposableBeans, contained));
        }
    }

    /**
     * The replacement of a bean handed over exists, so the old one goes now.
     */
    public void onBeanCreate(JrBeanCreationEvent event) {
        // An event for a name never handed over finds nothing and does nothing.
        dispose(event.name);
    }

    /**
     * Called at the end of each reload pass: disposes of everything still handed over.
     */
    public void cleanUp() {
        ArrayList<String> names;
        synchronized (this) {
            // A snapshot taken under the lock; if onBeanCreate disposes a name first, dispose
            // finds it gone and skips it.
            names = new ArrayList<String>(pending.keySet());
        }
        for (String name : names) {
            dispose(name);
        }
    }

    private void dispose(String name) {
        Disposal disposal;
        synchronized (this) {
            // Removed under the lock, so each disposal runs at most once even when onBeanCreate
            // and cleanUp run together.
            disposal = pending.remove(name);
        }
        if (disposal == null) {
            return;
        }
        boolean replaced;
        synchronized (disposal.disposableBeans) {
            // Replaced means the factory's map now holds a different adapter under this name.
            replaced = disposal.disposableBeans.get(name) != disposal.adapter;
            if (!replaced && !disposal.contained) {
                // Only an unreplaced top-level entry is removed, so a replacement's adapter is
                // never taken out.
                disposal.disposableBeans.remove(name);
            }
        }
        // A contained bean whose adapter is still registered was reused by its new container (an
        // unchanged inner bean), so it stays alive.
        if (disposal.contained && !replaced) {
            return;
        }
        try {
            log.info("Destroying replaced bean '{}'", name);
            disposal.adapter.destroy();
        } catch (Throwable e) {
            log.error("Destroying replaced bean '" + name + "' failed", e);
        }
    }

    @SuppressWarnings("rawtypes")
    private static class Disposal {
        final DisposableBean adapter;
        final Map disposableBeans;
        final boolean contained;

        Disposal(DisposableBean adapter, Map disposableBeans, boolean contained) {
            this.adapter = adapter;
            this.disposableBeans = disposableBeans;
            this.contained = contained;
        }
    }
}
