/*
 * Keeps per-bean-factory reload state, most of it in synchronized collections that the getters
 * hand out directly for callers to read and change. A stack of resource contexts tracks which XML
 * bean definition resource is being processed. pushResource and popResource must be paired, and
 * bean definitions removed while a resource is current are remembered only in that resource's
 * context until it is popped. Configuration bean tracking uses a single current name that
 * setCurrentConfigBean swaps, returning the previous one. getReuseBeanName keeps the generated
 * names of scanned classes stable across scans.
 */
package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.ScannedClassManager;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.InnerBeanTracker;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Holds bean factory specific data: scanned class manager, component scanners,
 * monitored resources, the resource context stack and configuration bean tracking.
 */
public class JrBeanFactoryData {
    /**
     * Generated bean names that callers have marked as not to be tracked. Lookups are exact string
     * matches.
     */
    private final Set<String> generatedNamesNoTrack = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Keyed by each scanner's spec, so only one scanner is kept per spec value.
     */
    private final Map<Object, JrComponentScanner> componentScanners = Collections.synchronizedMap(new HashMap<Object, JrComponentScanner>());
    /**
     * The same instance is returned every time, so all callers see and change one shared flag.
     */
    private final AtomicBoolean scanInProgress = new AtomicBoolean(false);
    private final List<XmlBeanDefinitionResource> monitoredXmls = Collections.synchronizedList(new ArrayList<XmlBeanDefinitionResource>());
    private final Map<String, MonitoredResource> monitoredPropertyResources = Collections.synchronizedMap(new HashMap<String, MonitoredResource>());
    private final Map<String, Map<String, MonitoredResource>> propertiesFactoryBeanInfo = Collections
            .synchronizedMap(new HashMap<String, Map<String, MonitoredResource>>());
    private final ScannedClassManager scannedClassManager = new ScannedClassManager();
    /**
     * The head is the current context. The list is guarded by synchronizing on the list itself,
     * not on this object.
     */
    private final LinkedList<ResourceContext> resourceContextStack = new LinkedList<ResourceContext>();
    private final Map<String, Object> packagesToMonitoredClassesMap = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Starts at construction time. It is volatile, so a value set by one thread is seen by others
     * without locking.
     */
    private volatile long lastXmlCheck = System.currentTimeMillis();

    private final Map<String, Set<String>> configBeanFactories = Collections.synchronizedMap(new HashMap<String, Set<String>>());

    private final Map<String, String> configBeanToFactory = Collections.synchronizedMap(new HashMap<String, String>());

    private final Map<String, Set<String>> configBeanDependencies = Collections.synchronizedMap(new HashMap<String, Set<String>>());

    private final Set<Class<?>> knownClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

    private final Map<String, Boolean> processedConfigurationClasses = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * Maps a class name to the first bean name generated for it. It is a plain map, guarded by
     * synchronizing on itself in getReuseBeanName.
     */
    private final Map<String, String> scannedBeanNames = new HashMap<String, String>();

    /**
     * A plain HashMap with no locking here. Callers share the returned instance directly.
     */
    private final Map<String, InnerBeanTracker.BeanHolder> innerBeanHolders = new HashMap<String, InnerBeanTracker.BeanHolder>();

    /**
     * A plain field with no locking. See setCurrentConfigBean.
     */
    private String currentConfigBean;
    private final Map<String, Object> data =Collections.synchronizedMap(new HashMap<String, Object>());


    public boolean isUntrackedGeneratedBeanName(String generatedName) {
        return generatedNamesNoTrack.contains(generatedName);
    }

    public void addUntrackedGeneratedBeanName(String generatedName) {
        generatedNamesNoTrack.add(generatedName);
    }

    public AtomicBoolean getScanInProgress() {
        return scanInProgress;
    }

    public List<XmlBeanDefinitionResource> getMonitoredXmls() {
        return monitoredXmls;
    }

    public Map<String, MonitoredResource> getMonitoredPropertyResources() {
        return monitoredPropertyResources;
    }

    public long getLastXmlCheck() {
        return lastXmlCheck;
    }

    public void setLastXmlCheck(long lastXmlCheck) {
        this.lastXmlCheck = lastXmlCheck;
    }

    /**
     * Keeps the first scanner registered for a spec. A later scanner with an equal spec is ignored
     * rather than replacing it.
     */
    public void addComponentScanner(JrComponentScanner scanner) {
        Object spec = scanner.getSpec();
        if (!componentScanners.containsKey(spec)) {
            componentScanners.put(spec, scanner);
        }
    }

    /**
     * Returns the live values view of the map, so later additions show through it.
     */
    public Collection<JrComponentScanner> getComponentScanners() {
        return componentScanners.values();
    }

    public ScannedClassManager getScannedClassManager() {
        return scannedClassManager;
    }

    public void pushResource(XmlBeanDefinitionResource resource) {
        synchronized (resourceContextStack) {
            resourceContextStack.addFirst(new ResourceContext(resource));
        }
    }

    /**
     * A pop on an empty stack is logged and returns null instead of throwing.
     */
    public XmlBeanDefinitionResource popResource() {
        synchronized (resourceContextStack) {
            try {
                return resourceContextStack.removeFirst().resource;
            } catch (NoSuchElementException e) {
                LoggerFactory.getLogger("Spring").info("Empty stack, pop failed");
                return null;
            }
        }
    }

    /**
     * Returns null when the stack is empty, or when the current context was pushed with a null
     * resource.
     */
    public XmlBeanDefinitionResource getCurrentResource() {
        ResourceContext rc = getCurrentResourceContext();
        if (rc != null) return rc.resource;
        return null;
    }

    /**
     * Returns string describing the current resource stack.
     */
    public String getResourceContextFootprint() {
        // Lists resources from current to oldest, each followed by ", ", then removes the last
        // separator. A stack [b, a] gives "b, a", and an empty stack gives "".
        StringBuilder strb = new StringBuilder();
        synchronized (resourceContextStack) {
            for (ResourceContext resource : resourceContextStack) {
                if (resource != null) {
                    if (resource.resource != null) {
                        strb.append(resource.resource.toString());
                    } else {
                        strb.append("null");
                    }
                    strb.append(", ");
                }
            }
        }
        // A length above 2 means at least one entry was written, so there is a trailing ", " to
        // remove.
        if (strb.length() > 2) {
            strb.delete(strb.length() - 2, strb.length());
        }
        return strb.toString();
    }

    /**
     * Returns the first non-null context from the head. pushResource only adds newly created
     * contexts, so in practice this is the head, or null when the stack is empty.
     */
    private ResourceContext getCurrentResourceContext() {
        synchronized (resourceContextStack) {
            for (ResourceContext resource : resourceContextStack) {
                if (resource != null) {
                    return resource;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when no resource is being processed. A record lives only as long as its context
     * and is dropped on pop. Removing the same name again replaces the earlier record.
     */
    public void recordRemovedBeanDefinition(String beanName, BeanDefinition def) {
        ResourceContext rc = getCurrentResourceContext();
        if (rc != null) rc.removedBeanDefinitions.put(beanName, def);
    }

    /**
     * Looks only in the current context, so definitions removed under an outer resource, or one
     * already popped, are not found.
     */
    public BeanDefinition getRemovedBeanDefinition(String beanName) {
        ResourceContext rc = getCurrentResourceContext();
        if (rc != null) return rc.removedBeanDefinitions.get(beanName);
        return null;
    }

    private static class ResourceContext {
        final XmlBeanDefinitionResource resource;
        final Map<String, BeanDefinition> removedBeanDefinitions = new HashMap<String, BeanDefinition>();

        ResourceContext(XmlBeanDefinitionResource resource) {
            this.resource = resource;
        }
    }

    public Map<String, Set<String>> getConfigBeanFactories() {
        return configBeanFactories;
    }

    public Map<String, String> getConfigBeanToFactory() {
        return configBeanToFactory;
    }

    public Map<String, Set<String>> getConfigBeanDependencies() {
        return configBeanDependencies;
    }

    public String getCurrentConfigBean() {
        return currentConfigBean;
    }

    /**
     * Returns the value it replaced, so the caller can put it back once the inner config bean is
     * done.
     */
    public String setCurrentConfigBean(String currentConfigBean) {
        String parentConfigBean = this.currentConfigBean;
        this.currentConfigBean = currentConfigBean;
        return parentConfigBean;
    }

    public Map<String, Object> getPackagesToMonitoredClassesMap() {
        return packagesToMonitoredClassesMap;
    }


    public void setData(String key, Object value){
        data.put(key,value);
    }
    public Object getData(String key){
        return data.get(key);
    }



    /**
     * Only reloadable classes are recorded. The membership check looks at klass alone, and when
     * klass is new, its whole reloadable hierarchy from ReloaderUtil is added at once.
     */
    public void registerClass(Class<?> klass) {
        if (ReloaderFactory.getInstance().isReloadableClass(klass)) {
            if (!knownClasses.contains(klass)) {
                knownClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(klass));
            }
        }
    }

    public Set<Class<?>> getKnownClasses() {
        return knownClasses;
    }

    public Map<String, Boolean> getProcessedConfigurationClasses() {
        return processedConfigurationClasses;
    }

    public Map<String, InnerBeanTracker.BeanHolder> getInnerBeanHolders() {
        return innerBeanHolders;
    }


    /**
     * The first call for a class stores and returns its generated name, and later calls return
     * that stored name. Example: ("com.x.Foo", "foo#0") returns "foo#0", then ("com.x.Foo",
     * "foo#1") logs and returns "foo#0".
     */
    public String getReuseBeanName(String beanClass, String generatedName) {
        synchronized (scannedBeanNames) {
            String oldName = scannedBeanNames.get(beanClass);
            if (oldName != null) {
                LoggerFactory.getLogger("Spring").info("reusing bean name: {} -> {} instead of {}", beanClass, oldName, generatedName);
                return oldName;
            } else {
                scannedBeanNames.put(beanClass, generatedName);
                return generatedName;
            }
        }
    }

    /**
     * Replaces any map stored earlier under the same bean name.
     */
    public void addPropertiesFactoryBeanInfo(String beanName, Map<String, MonitoredResource> monitoredProperties) {
        propertiesFactoryBeanInfo.put(beanName, monitoredProperties);
    }

    public Map<String, Map<String, MonitoredResource>> getPropertiesFactoryBeanInfo() {
        return propertiesFactoryBeanInfo;
    }
}
