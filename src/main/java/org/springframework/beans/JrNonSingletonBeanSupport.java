/*
 * Every query goes through live(), which prunes entries whose instance was collected and returns a
 * copy, so callers loop without holding the instances lock. Changed classes gather in a separate
 * set: prepareNonSingletonBeans hands a copy of it to the reloader, reprocessBeans sends each
 * matching live instance back to the reloader with the definition stored at registration, and
 * doneReloading empties the set, so classes queued during a pass stay queued until it ends.
 */
package org.springframework.beans;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.spring.JrBeanWrapper;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/**
 * Keeps, weakly, the live non-singleton instances a factory creates while non-singleton reloading
 * is on, so that they are reconfigured after their class or definition changes.
 */
public class JrNonSingletonBeanSupport {

    private final JrBeanReloader reloader;

    private final List<Instance> instances = new ArrayList<Instance>();

    /**
     * Insertion-ordered and free of duplicates, guarded by its own lock rather than the instances
     * lock.
     */
    private final Set<Class<?>> changedClasses = new LinkedHashSet<Class<?>>();

    public JrNonSingletonBeanSupport(JrBeanReloader reloader) {
        this.reloader = reloader;
    }

    public void registerBean(Object bean, String name, RootBeanDefinition bdf) {
        if (shouldReprocessBean(bean, name, bdf)) {
            synchronized (instances) {
                instances.add(new Instance(bean, name, bdf));
            }
        }
    }

    /**
     * True for a non-singleton instance that is not kept yet.
     */
    public boolean shouldReprocessBean(Object bean, String name, RootBeanDefinition bdf) {
        // Only non-singleton definitions are tracked, and only while the plug-in's non-singleton
        // reload setting is on.
        if (!SpringPluginConfiguration.NONSINGLETON_RELOAD || bean == null || bdf == null || bdf.isSingleton()) {
            return false;
        }
        for (Instance instance : live()) {
            // Compared by identity, so an equal but distinct instance still counts as new.
            if (instance.ref.get() == bean) {
                return false;
            }
        }
        return true;
    }

    public boolean hasBean(Class<?> klass) {
        for (Instance instance : live()) {
            // Tests the unwrapped target, so a proxy counts as the class it exposes.
            if (klass.isInstance(instance.bean())) {
                return true;
            }
        }
        return false;
    }

    public Set<Class<?>> getKnownReloadableClasses() {
        Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        for (Instance instance : live()) {
            Object bean = instance.bean();
            // The referent can be collected after live() pruned, leaving null here.
            if (bean != null) {
                classes.addAll(ReloaderUtil.getReloadableClassHierarchy(bean.getClass()));
            }
        }
        return classes;
    }

    public Class<?> resolveBeanNameToClass(String name) {
        for (Instance instance : live()) {
            Object bean = instance.bean();
            // Several instances of one definition share its name; the first live one registered
            // decides.
            if (bean != null && instance.name.equals(name)) {
                return bean.getClass();
            }
        }
        return null;
    }

    public void queueChangedClass(Class<?> klass) {
        synchronized (changedClasses) {
            changedClasses.add(klass);
        }
    }

    /**
     * Queues the classes whose live instances changed since the last pass.
     */
    public void prepareNonSingletonBeans(Map<String, BeanWithDefinition> allSingletons) {
        List<Class<?>> classes;
        // Copied under its lock so the reloader runs without holding the set, which stays filled
        // until doneReloading.
        synchronized (changedClasses) {
            classes = new ArrayList<Class<?>>(changedClasses);
        }
        reloader.queueClassChanged(allSingletons, classes);
    }

    /**
     * Reconfigures each live instance of the class; the reloader does so once per instance in a
     * pass.
     */
    public void reprocessBeans(Class<?> klass) {
        for (Instance instance : live()) {
            Object bean = instance.ref.get();
            // Matches on the unwrapped target but hands the stored reference, possibly a wrapper,
            // to the reloader.
            if (bean != null && klass.isInstance(JrBeanWrapper.unwrap(bean))) {
                reloader.reprocessBean(new BeanWithDefinition(instance.definition, bean), instance.name);
            }
        }
    }

    public void doneReloading() {
        synchronized (changedClasses) {
            changedClasses.clear();
        }
    }

    /**
     * The instances still alive; the others are dropped.
     */
    private List<Instance> live() {
        synchronized (instances) {
            for (Iterator<Instance> it = instances.iterator(); it.hasNext(); ) {
                if (it.next().ref.get() == null) {
                    it.remove();
                }
            }
            // Returned as a copy, so later registrations or pruning do not disturb a caller's
            // loop.
            return new ArrayList<Instance>(instances);
        }
    }

    private static class Instance {
        /**
         * Weak, so tracking alone never keeps a discarded instance reachable.
         */
        final WeakReference<Object> ref;
        final String name;
        final RootBeanDefinition definition;

        Instance(Object bean, String name, RootBeanDefinition definition) {
            this.ref = new WeakReference<Object>(bean);
            this.name = name;
            this.definition = definition;
        }

        Object bean() {
            return JrBeanWrapper.unwrap(ref.get());
        }
    }
}
