/*
 * The four-argument registerProperties runs once a PropertiesFactoryBean is set up: it records a
 * MonitoredResource for each location and stores the bean's resource map in its factory's data
 * under the bean name. checkAndReloadProperties later walks those maps, and for each bean with a
 * changed file asks the factory bean to merge its files again and copies the result into the
 * Properties object it already handed out. Both steps do nothing when the plug-in is set to ignore
 * properties.
 */
package org.springframework.beans;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/**
 * Monitors the property files of PropertiesFactoryBeans and property resource configurers.
 */
public class PropertiesFactoryBeanHelper {

    private static final Logger log = LoggerFactory.getLogger("Spring");

    /**
     * Records a monitored resource for each location of the loader, by URL; a location already
     * recorded keeps its resource.
     */
    public static void registerProperties(PropertiesLoaderSupport loader, Map<String, MonitoredResource> monitoredResources) {
        Resource[] locations = (Resource[]) ReflectionUtil.getFieldValue(loader, "locations");
        // Without locations there is nothing to monitor.
        if (locations == null) {
            return;
        }
        for (Resource location : locations) {
            try {
                // A location with no URL form throws IOException; it is logged and skipped while
                // the others are still recorded.
                URL url = location.getURL();
                synchronized (monitoredResources) {
                    // Keyed by URL string, so two locations naming one file share a single
                    // resource.
                    if (!monitoredResources.containsKey(url.toString())) {
                        monitoredResources.put(url.toString(), new MonitoredResource(ResourceUtil.asResource(url)));
                    }
                }
            } catch (IOException e) {
                log.info("Properties location {} is not monitored: {}", location, e.getMessage());
            }
        }
    }

    /**
     * Called after a PropertiesFactoryBean's afterPropertiesSet: records its locations and the bean
     * in the data of the factory that created it.
     */
    public static void registerProperties(PropertiesLoaderSupport bean, Map<String, MonitoredResource> monitoredResources,
                                          BeanFactory beanFactory, String beanName) {
        // Needs a bean name and the patched factory, because the resources are stored per factory
        // under that name.
        if (SpringPluginConfiguration.IGNORE_PROPERTIES || beanName == null || !(beanFactory instanceof JrDefaultListableBeanFactory)) {
            return;
        }
        registerProperties(bean, monitoredResources);
        ((JrDefaultListableBeanFactory) beanFactory).getBeanFactoryData().addPropertiesFactoryBeanInfo(beanName, monitoredResources);
    }

    /**
     * Loads the files of each PropertiesFactoryBean whose file changed into the Properties object
     * it handed out. True when any was reloaded.
     */
    public static boolean checkAndReloadProperties(JrDefaultListableBeanFactory factory) {
        if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
            return false;
        }
        boolean reloaded = false;
        Map<String, Map<String, MonitoredResource>> beans = factory.getBeanFactoryData().getPropertiesFactoryBeanInfo();
        synchronized (beans) {
            // Copied under the lock so the loop, which calls back into the factory, runs without
            // holding it.
            beans = new HashMap<String, Map<String, MonitoredResource>>(beans);
        }
        for (Map.Entry<String, Map<String, MonitoredResource>> entry : beans.entrySet()) {
            boolean modified = false;
            synchronized (entry.getValue()) {
                for (MonitoredResource resource : new ArrayList<MonitoredResource>(entry.getValue().values())) {
                    // The |= still calls modified() on every resource after one reports true.
                    modified |= resource.modified();
                }
            }
            if (!modified) {
                continue;
            }
            try {
                // The & prefix fetches the FactoryBean itself rather than its Properties product.
                FactoryBean<?> bean = (FactoryBean<?>) factory.getBean(BeanFactory.FACTORY_BEAN_PREFIX + entry.getKey());
                Properties properties = (Properties) bean.getObject();
                Properties loaded = (Properties) ReflectionUtil.invoke(bean, "mergeProperties");
                // Refilled in place, so every holder of this object sees the new values, and keys
                // dropped from the file vanish.
                synchronized (properties) {
                    properties.clear();
                    properties.putAll(loaded);
                }
                log.info("Reloaded properties of bean '{}'", entry.getKey());
                reloaded = true;
            } catch (Exception e) {
                log.error("Reloading the properties of bean '" + entry.getKey() + "' failed", e);
            }
        }
        return reloaded;
    }
}
