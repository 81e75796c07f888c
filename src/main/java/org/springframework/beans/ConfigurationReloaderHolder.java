package org.springframework.beans;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.util.ReflectionUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * The configuration reloader in use. It removes beans so that a pass creates them again, and keeps
 * the beans created by the factory methods of a configuration class (the class is in the
 * definition attribute CONFIGURATION_CLASS) in step with that class. Beans without the attribute
 * are left alone.
 */
public class ConfigurationReloaderHolder {

    /**
     * Definition attribute key; its value is the configuration Class whose factory method made the
     * bean.
     */
    static final String CONFIGURATION_CLASS = "com.zeroturnaround.jrebel.spring.configuration.class";

    private static final Logger log = LoggerFactory.getLogger("Spring");

    /**
     * One shared instance with no state of its own; per-factory data lives in the factory's data.
     */
    private static final ConfigurationReloaderHolder INSTANCE = new ConfigurationReloaderHolder();

    public static ConfigurationReloaderHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Removes the singleton so that it is created again; the bean disposer destroys the old
     * instance once the pass is over.
     */
    public void destroyBean(JrDefaultListableBeanFactory factory, String beanName) {
        JrBeanReloader.jrDestroySingleton(factory, beanName);
    }

    /**
     * When a configuration bean changed, the beans its factory methods created are removed, so
     * that they are created again from the changed code.
     */
    public void beansChanged(JrDefaultListableBeanFactory factory, Collection<String> beanNames) {
        // Maps a configuration bean name to the names of the beans its factory methods created.
        Map<String, Set<String>> created = factory.getBeanFactoryData().getConfigBeanFactories();
        // Loops over a copy, so the caller's collection may change while beans are destroyed.
        for (String beanName : new ArrayList<String>(beanNames)) {
            // Removing the entry means the next prepare pass records the creators afresh; a name
            // with no entry made no recorded beans and is skipped.
            Set<String> names = created.remove(beanName);
            if (names != null) {
                for (String name : names) {
                    log.info("Removing bean '{}' created by changed configuration bean '{}'", name, beanName);
                    destroyBean(factory, name);
                }
            }
        }
    }

    /**
     * Removes a bean whose configuration class no longer declares or inherits its factory method.
     */
    public void checkForRemovedBeanConfiguration(JrDefaultListableBeanFactory factory, String beanName, RootBeanDefinition bd) {
        Class<?> configurationClass = (Class<?>) bd.getAttribute(CONFIGURATION_CLASS);
        String factoryMethod = bd.getFactoryMethodName();
        // Beans not made by a configuration factory method are never checked.
        if (configurationClass == null || factoryMethod == null) {
            return;
        }
        // Matches by name only, over declared and inherited methods; an overload with other
        // parameters still counts as declaring it.
        for (Method method : ReflectionUtils.getAllDeclaredMethods(configurationClass)) {
            if (method.getName().equals(factoryMethod)) {
                return;
            }
        }
        log.infoEcho("Removing bean '{}': {} no longer declares {}()", new Object[]{beanName, configurationClass.getName(), factoryMethod});
        // The definition goes too, so runPostProcessor, which needs a surviving definition, does
        // not create the bean again.
        destroyBean(factory, beanName);
        factory.jrRemoveBeanDefinition(beanName);
    }

    /**
     * Records which configuration bean created each singleton that carries a configuration class.
     */
    public void prepareRunPostProcessor(JrBeanReloader reloader, Map<String, BeanWithDefinition> allSingletons,
                                        Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass,
                                        JrDefaultListableBeanFactory factory) {
        JrBeanFactoryData data = factory.getBeanFactoryData();
        for (Map.Entry<String, BeanWithDefinition> entry : allSingletons.entrySet()) {
            RootBeanDefinition bd = entry.getValue().getBeanDefinition();
            String configBean = bd.getFactoryBeanName();
            // Only beans built by a factory method of a configuration class are recorded.
            if (configBean == null || bd.getAttribute(CONFIGURATION_CLASS) == null) {
                continue;
            }
            // The map is shared across threads; get-or-create runs under its lock so two threads
            // never each put a fresh set.
            synchronized (data.getConfigBeanFactories()) {
                Set<String> names = data.getConfigBeanFactories().get(configBean);
                if (names == null) {
                    names = new HashSet<String>();
                    data.getConfigBeanFactories().put(configBean, names);
                }
                // A set, so recording the same bean again on each pass adds no duplicate.
                names.add(entry.getKey());
            }
        }
    }

    /**
     * Creates again the singletons from a configuration class that were removed while their
     * definition stayed.
     */
    public void runPostProcessor(JrBeanReloader reloader, Map<String, BeanWithDefinition> allSingletons,
                                 JrDefaultListableBeanFactory factory) {
        List<String> missing = new ArrayList<String>();
        for (Map.Entry<String, BeanWithDefinition> entry : allSingletons.entrySet()) {
            String name = entry.getKey();
            // All three must hold: a configuration bean whose definition survived but whose
            // instance was removed, as beansChanged does.
            if (entry.getValue().getBeanDefinition().getAttribute(CONFIGURATION_CLASS) != null
                    && factory.containsBeanDefinition(name) && !factory.containsSingleton(name)) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            // Only the missing names are instantiated, not every singleton.
            factory.preInstantiateSingletons(missing);
        }
    }
}
