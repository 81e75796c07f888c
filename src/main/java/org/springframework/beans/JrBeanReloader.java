/*
 * Drives reloading of a Spring bean factory after classes, XML definition files, properties or
 * scanned packages change. The constructor registers anonymous listeners for class events, web
 * requests, service requests and class-loader destruction. Class events collect in classEvents;
 * request starts and the static check call doCheckAndReloadBeanDefinitions, which is throttled by
 * the check interval. reloadBeanDefinitionsInternal first checks every source and returns when
 * nothing changed. Otherwise it reruns registrars and post processors, compares old and new
 * definitions, instantiates new singletons, and drains changedClassesQueue through processQueue to
 * reconfigure or destroy affected beans. The RELOAD_KEY monitor marks a reload in progress, and
 * isReloading with wait/notifyAll makes request threads wait for it.
 */
package org.springframework.beans;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.JrSingleClassScanUtil;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.DescriptiveResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.stereotype.Controller;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanConstructorCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanPostProcessorUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;
import org.zeroturnaround.javarebel.integration.spring.beans.ClassInspectionUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.ExpressionDependencyRegistry;
import org.zeroturnaround.javarebel.integration.spring.beans.FactoryBeanCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.PropertyValueMarshallingUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestListener;
import org.zeroturnaround.javarebel.service.ServiceRequestListenerAdapter;
import org.zeroturnaround.javarebel.service.ServiceRequestUtil;
import org.zeroturnaround.javarebel.spring.JrBeanPostProcessor;
import org.zeroturnaround.javarebel.spring.JrBeanWrapper;
import org.zeroturnaround.javarebel.spring.JrProxyTargetProvider;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.beans.JrReloadableBeanClassSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Listens to JRebel class and request events and reloads the beans of a bean factory.
 */
public final class JrBeanReloader {

    /**
     * Logger for the static helpers such as getSource and loadAnnotationScannerClass, where no
     * per-factory logger is available.
     */
    private static final Logger staticLog = LoggerFactory.getLogger("Spring");

    /**
     * Per-factory logger obtained from BeanFactoryLogger in the constructor and used by all
     * instance methods.
     */
    private final Logger log;

    /**
     * Minimum milliseconds between two checks; doCheckAndReloadBeanDefinitions returns early until
     * lastCheck plus this interval is reached. Example with an interval of 3000 and lastCheck at
     * 10000: a call at 12000 does nothing, while a call at 13000 reloads.
     */
    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

    /**
     * Read once from configuration; only when it is set does beforeRequest honour the monitor that
     * skips request-driven checks.
     */
    private static final boolean TEST_HACKS_ENABLED = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

    /**
     * Computed once by probing the Environment class; when false, checkAndReloadPropertySources
     * and addSingleton return at once.
     */
    private static final boolean HAS_ENVIRONMENT = hasEnvironment();

    /**
     * Every live reloader, held weakly in a synchronized set; the constructor adds this instance
     * and destroy removes it.
     */
    private static final Collection<JrBeanReloader> springBeanReloaders = Collections.synchronizedSet(WeakUtil.<JrBeanReloader>
            createWeakHashSet());

    /**
     * Listeners shared by all reloaders and notified by beansMayHaveChanged; readers copy the set
     * under its own lock before iterating.
     */
    private static final Collection<JrBeanEventListener> springBeanEventListeners = Collections.synchronizedSet(WeakUtil.<JrBeanEventListener>
            createWeakHashSet());

    /**
     * Extra sources of reloadable classes that isKnownBeanClass consults when the factory data and
     * the non-singleton support do not know a class.
     */
    private static final Collection<JrReloadableBeanClassSource> springReloadableBeanClassSource = Collections.synchronizedSet(WeakUtil.<JrReloadableBeanClassSource>
            createWeakHashSet());

    /**
     * Monitor key tested by isReloadingBeanDefinitions; reloadBeanDefinitions and
     * queueClassChanged enter it, and beforeRegisterBeanDefinition, getNewSingletonNames and
     * onBeanCreation act differently while it is active.
     */
    private static final String RELOAD_KEY = "SPRING_RELOAD" + MiscUtil.identityToString(JrBeanReloader.class);

    /**
     * Monitor key toggled by disableReloadingBeanDefinitions and enableReloadingBeanDefinitions;
     * while it is active, checkAndReloadBeanDefinitions does nothing.
     */
    private static final String DISABLE_RELOAD_KEY = "DISABLE_RELOAD_KEY" + MiscUtil.identityToString(JrBeanReloader.class);

    /**
     * Monitor key that is active only inside the comparison helpers, so processBeanName strips '#'
     * suffixes only while definitions are compared.
     */
    private static final String BEAN_COMPARE_KEY = "SPRING_BEAN_COMPARE" + MiscUtil.identityToString(JrBeanReloader.class);

    /**
     * Monitor key behind isScopedBeanAware, entered and exited by the static scoped-bean helpers
     * below.
     */
    private static final String SCOPED_BEAN_KEY = "SPRING_SCOPED_BEAN_KEY" + MiscUtil.identityToString(JrBeanReloader.class);

    /**
     * Shared marker instance; as a plain Object it is equal only to itself, so callers compare
     * against it by identity.
     */
    public static final Object SCOPED_BEAN_CREATION_FAILURE = new Object();

    /**
     * Starts true so nothing reloads while the reloader is being constructed; while true,
     * reloadBeanDefinitions and checkAndReloadBeanDefinitions return at once.
     */
    private volatile boolean springInitializing = true;

    /**
     * Set by preInstantiateSingletonsCalled; until then no new singleton is instantiated and the
     * static check skips this reloader.
     */
    private volatile boolean preInstantiateSingletonsCalled = false;

    /**
     * Set to TRUE only around property configurer reprocessing in reloadBeanDefinitionsInternal
     * and reset to null in a finally block, so the flag is visible only to the reloading thread.
     */
    public static final ThreadLocal<Boolean> disableMetadataCaching = new ThreadLocal<Boolean>();

    /**
     * Bean name mapped to the instances already configured in the current reload; cleared at the
     * start and end of reloadBeanDefinitions, so each instance is configured at most once per
     * reload.
     */
    private final Map<String, Set<Object>> reconfiguredBeans = Collections.synchronizedMap(new HashMap<String, Set<Object>>());

    // classes queued for reprocessing
    private final Set<Class<?>> changedClassesQueue = Collections.synchronizedSet(new LinkedHashSet<Class<?>>());

    /**
     * Bean names waiting for repopulation. processNeedsAutowire removes names it handled, whether
     * they succeeded or failed, and leaves queued names whose singleton is missing, has no bean
     * class or has no unwrapped bean.
     */
    private final Set<String> needsAutowire = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Bean name mapped to its previous definition, recorded when a definition is replaced during a
     * reload; the value is null for a brand new name. handleChangedBeans and changedBeanDefNames
     * read it, and every reload clears it at the end.
     */
    private final Map<String, BeanDefinition> changedBeanDefs = new HashMap<String, BeanDefinition>();

    /**
     * Tracks non-singleton beans; registration, queued classes and their reprocessing are
     * delegated to it.
     */
    private final JrNonSingletonBeanSupport nonSingletonBeans = new JrNonSingletonBeanSupport(this);

    /**
     * The factory being reloaded; the constructor casts the given factory to this type.
     */
    private final JrDefaultListableBeanFactory beanFactory;

    /**
     * Detects changed XML definition files; a true result from its checkAndReload triggers the
     * reload phase.
     */
    private final XmlBeanDefinitionManager xmlBeanDefManager;

    /**
     * Bound variant of cel that is added as class reload listener at the end of the constructor
     * and removed in destroy.
     */
    private final ClassEventListener classReloaderBound;

    /**
     * Bound variant of rl, added to the request integration in the constructor and removed in
     * destroy.
     */
    private final RequestListener requestListenerBound;

    /**
     * Bound variant of srl, added to the service request integration in the constructor and
     * removed in destroy.
     */
    private final ServiceRequestListener serviceRequestListenerBound;

    /**
     * Reruns the bean factory post processors over changedBeanDefs in step 2 of a reload.
     */
    private final JrBeanFactoryPostProcessorRegistry postProcessorRegistry;

    /**
     * Created in the constructor and handed out through getExpressionDependencyRegistry.
     */
    private final ExpressionDependencyRegistry expressionDependencyRegistry;

    /**
     * Collects bean creation events during a reload and releases them near its end; the
     * constructor adds the disposer as its first listener, and destroy clears all listeners.
     */
    private final JrBeanCreationListenerGroup beanCreationListeners;

    /**
     * Registered as a bean creation listener; cleanUp runs in the finally block of every reload.
     */
    private final JrBeanDisposer beanDisposer = new JrBeanDisposer();

    /**
     * Classes from class events not yet processed; guarded by synchronizing on the set itself and
     * drained by processClassEvents.
     */
    private final Set<Class<?>> classEvents = new HashSet<Class<?>>();

    /**
     * Changed non-singleton classes keyed by class name; a non-empty map alone is enough to enter
     * the reload phase, and each reload clears it at the end.
     */
    private final Map<String, Class<?>> nonSingletonClassEvents = new LinkedHashMap<String, Class<?>>();

    /**
     * Names registered through registerController; getControllers reports them in every reload as
     * long as their definition still exists.
     */
    private final Set<String> knownControllers = new HashSet<String>();

    /**
     * Types whose injected fields are stale: interfaces and superclasses of new beans plus types
     * of beans that failed to instantiate. Beans with fields or constructor parameters of these
     * types are reconfigured or destroyed; each reload clears the set at the end.
     */
    private final Set<Class<?>> dirtyAutowiredTypes = Collections.synchronizedSet(new HashSet<Class<?>>());

    /**
     * Names whose instantiation threw during a reload; their types turn dirty in the next reload,
     * and the set is cleared only after a reload completes without an exception.
     */
    private final Set<String> unsuccessfullyInstantiatedBeans = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Property sources registered directly; checkAndReloadPropertySources checks them after the
     * sources of the tracked environments.
     */
    private final Collection<JrReloadablePropertySource> reloadablePropertySources = Collections.synchronizedCollection(new LinkedHashSet<JrReloadablePropertySource>());

    /**
     * Each listener gets onPropertiesChanged once per reload in which any properties changed,
     * before any bean is reprocessed.
     */
    private final Collection<JrPropertyChangeListener> propertyChangeListeners = Collections.synchronizedCollection(new LinkedHashSet<JrPropertyChangeListener>());

    /**
     * Import registrars that are rerun at the start of step 2; registerBeanDefinitionRegistrar
     * ignores registrations made while a reload runs.
     */
    private final List<RerunnableImportBeanDefinitionRegistrar> bdRegistrars = Collections.synchronizedList(new ArrayList<RerunnableImportBeanDefinitionRegistrar>());

    /**
     * Time of the last check, also reset by setSpringInitializing; compared with CHECK_INTERVAL
     * for throttling.
     */
    private volatile long lastCheck = System.currentTimeMillis();

    /**
     * Set once a request event arrives or the context came from a servlet container. From then on
     * class events only queue work, and checkAndReloadBeanDefinitions runs only when the
     * SPRING_MUST_CHECK monitor is active.
     */
    private volatile boolean hasRequestIntegration;

    /**
     * Set when a class event hits a singleton class, beans are added, definitions change or
     * annotated beans are rescheduled; it forces configuration post processing in steps 6 and 7
     * and is reset right after.
     */
    private volatile boolean needsConfigurationPostProcessing;

    /**
     * beforeRequest waits while this is set, and reloadBeanDefinitions wakes the waiters when it
     * clears it.
     */
    private volatile boolean isReloading = false; // true while reloadBeanDefinitions is running

    /**
     * Set by destroy or onDestroy; afterwards class events are ignored and exceptions from checks
     * are logged as warnings instead of errors.
     */
    private volatile boolean destroyed = false;

    /**
     * Identity string of the factory, used in log messages and by child reloaders when they
     * register with this one.
     */
    private final String id;

    /**
     * Child factories that registered through registerWithParent, held weakly.
     */
    private final Collection<JrDefaultListableBeanFactory> childBeanFactories = Collections.synchronizedSet(WeakUtil.<JrDefaultListableBeanFactory>
            createWeakHashSet());

    /**
     * Spring's annotation scanner class when it exists, otherwise null; onClassEvent clears its
     * static cache on every accepted event.
     */
    private final static Class<?> annotationScannerClass = loadAnnotationScannerClass();

    /**
     * Configurers registered by registerPropertyResourceConfigurer; getPropertyResourceConfigurers
     * returns a copy taken under the set's lock.
     */
    private final Collection<PropertyResourceConfigurer> propertyResourceConfigurers =
            Collections.synchronizedSet(new LinkedHashSet<PropertyResourceConfigurer>());

    /**
     * Bean name mapped to a weak identity set of post processors; the inner sets are only touched
     * while the map's lock is held.
     */
    private final Map<String, Set<JrBeanPostProcessor>> beanPostProcessors =
            Collections.synchronizedMap(new HashMap<String, Set<JrBeanPostProcessor>>());

    /**
     * Bean name mapped to the advice methods applied to it; getAspectAppliedBeans searches the
     * sets by declaring class.
     */
    private final Map<String, Set<Method>> beanAspectJAdviceMethods =
            Collections.synchronizedMap(new HashMap<String, Set<Method>>());

    /**
     * Returned as the live map, not a copy, by getBeanProxyFactories, so callers share and modify
     * this very map.
     */
    private final Map<String, Set<Object>> beanProxyFactories =
            Collections.synchronizedMap(new HashMap<String, Set<Object>>());

    /**
     * ConfigurableEnvironment singletons whose property sources are checked for changes
     */
    private final Map<String, ConfigurableEnvironment> environmentBeans = new ConcurrentHashMap<String, ConfigurableEnvironment>(1);

    /**
     * Holds on to bean names as they are known before any reloading is performed on this context
     */
    private final Set<String> beanNamesBeforeReload = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Forwards every class event, whatever its type, to onClassEvent on the enclosing reloader.
     */
    private final ClassEventListenerAdapter cel =
            new ClassEventListenerAdapter(999000) {
                @Override
                public void onClassEvent(int eventType, Class<?> klass)
                        throws Exception {
                    JrBeanReloader.this.onClassEvent(klass);
                }
            };

    /**
     * Web request hook: marks that request integration exists, then runs beforeRequest and times
     * it with a stopwatch.
     */
    private final RequestListenerAdapter rl =
            new RequestListenerAdapter(999000) {
                @Override
                public void beforeRequest() throws Exception {
                    // Set on every request, so onClassEvent leaves reloading to requests instead
                    // of reloading on the event thread.
                    hasRequestIntegration = true;
                    StopWatch sw = log.createStopWatch("JrBeanReloader.beforeRequest");
                    try {
                        log.trace("before request checking {}", id);
                        JrBeanReloader.this.beforeRequest();
                        log.trace("before request checking finished {} ", id);
                    } catch (RuntimeException e) {
                        // During shutdown a failed check is logged and swallowed, so the request
                        // itself proceeds; otherwise the exception propagates to the request.
                        if (destroyed) {
                            log.warn("Shutdown in progress, suppress exception: " + e, e);
                            return;
                        } else {
                            throw e;
                        }
                    } finally {
                        sw.stop();
                    }
                }

                @Override
                public void requestFinally() throws Exception {
                    // A finishing request proves request integration even when no beforeRequest
                    // was seen.
                    hasRequestIntegration = true;
                }
            };

    /**
     * Destroys this reloader once either of the two class loaders registered in the constructor is
     * destroyed.
     */
    private final ClassLoaderDestructionListener cdl = new ClassLoaderDestructionListener() {

        public void onDestroy(ClassLoader classLoader) {
            JrBeanReloader.this.onDestroy(classLoader);
        }

    };

    /**
     * Service request hook; it runs the same check as web requests, but does not set
     * hasRequestIntegration and lets every exception propagate.
     */
    private final ServiceRequestListenerAdapter srl =
            new ServiceRequestListenerAdapter() {

                @Override
                public void beforeRequest() throws Exception {
                    StopWatch sw = log.createStopWatch("JrBeanReloader.beforeServiceRequest");
                    try {
                        log.trace("before service request checking {}", id);
                        JrBeanReloader.this.beforeRequest();
                        log.trace("before service request checking finished {} ", id);
                    } finally {
                        sw.stop();
                    }
                }
            };

    /**
     * Creates the reloader for the given bean factory and registers it for class, request and class loader
     * destruction events.
     *
     * @param bf the bean factory to reload, must be a JrDefaultListableBeanFactory
     */
    public JrBeanReloader(ConfigurableListableBeanFactory bf) {
        // A factory of any other type fails here with a ClassCastException before anything is
        // registered.
        this.beanFactory = (JrDefaultListableBeanFactory) bf;
        this.id = MiscUtil.identityToString(beanFactory);
        this.log = BeanFactoryLogger.getLogger(beanFactory);

        // Added to the static set before any listener is bound, so the set already contains this
        // reloader when events arrive.
        springBeanReloaders.add(this);

        // The bound variants returned here are the objects added at the end of the constructor and
        // removed again in destroy.
        classReloaderBound = ClassEventListenerUtil.bindContextClassLoader(cel);
        serviceRequestListenerBound = ServiceRequestUtil.bindContextClassLoader(srl);
        requestListenerBound = RequestListenerUtil.bindContextClassLoader(rl);

        // A factory created by a servlet container is assumed to receive request events, so class
        // events will only queue work.
        if (MonitorUtil.isActive("created_by_servlet_container")) {
            log.info("Context created by ContextLoaderListener or by Framework servlet, assume that we have request integration");
            hasRequestIntegration = true;
        }

        postProcessorRegistry = new JrBeanFactoryPostProcessorRegistry(bf);

        xmlBeanDefManager = new XmlBeanDefinitionManager(beanFactory);
        beanCreationListeners = new JrBeanCreationListenerGroup();
        beanCreationListeners.addListener(beanDisposer);

        // Destruction of either the factory's own class loader or its bean class loader destroys
        // this reloader; the listener is registered through WeakUtil.weakCDL.
        Integration integration = IntegrationFactory.getInstance();
        ClassLoaderDestructionListener weak = WeakUtil.weakCDL(cdl);
        integration.addClassLoaderDestructionListener(bf.getClass().getClassLoader(), weak);
        integration.addClassLoaderDestructionListener(bf.getBeanClassLoader(), weak);
        try {
            // Referencing these class literals loads the classes now; a failure is only logged and
            // construction continues.
            PropertiesFactoryBean.class.getName();
            Resource.class.getName();
            PropertiesLoaderSupport.class.getName();
        } catch (Throwable e) {
            log.info("Problem with preloading classes: {} ", e.getMessage());
        }

        expressionDependencyRegistry = new ExpressionDependencyRegistry();

        // Links this factory as a child of the parent factory's reloader, if there is one.
        registerWithParent();

        // Reloading is enabled at once unless the factory comes from an application context or is
        // an XmlBeanFactory; in those cases setSpringInitializing(false) must be called later, or
        // no reload ever runs.
        if (!MonitorUtil.isActive("created_through_appcontext")) {
            if (!isXmlBeanFactory(beanFactory)) {
                setSpringInitializing(false);
            }
        } else {
            log.info("JrBeanReloader for {} will wait for AppContext to finish initializing before enabling reloading.",
                    id);
        }

        // register listeners as the last step, after we are fully initialized
        RequestIntegrationFactory.getInstance().addRequestListener(requestListenerBound);
        ServiceRequestIntegrationFactory.getInstance().addRequestListener(serviceRequestListenerBound);

        ReloaderFactory.getInstance().addClassReloadListener(classReloaderBound);
    }

    /**
     * Catching NoClassDefFoundError makes this return false when XmlBeanFactory is not on the
     * classpath.
     */
    private static boolean isXmlBeanFactory(JrDefaultListableBeanFactory bf) {
        try {
            return bf instanceof XmlBeanFactory;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Adds this factory to childBeanFactories of the parent's reloader when the parent is a
     * JrDefaultListableBeanFactory that has one; any other parent is only logged.
     */
    public void registerWithParent() {
        Object parentBeanFactory = beanFactory.getParentBeanFactory();
        if (parentBeanFactory instanceof JrDefaultListableBeanFactory) {
            JrDefaultListableBeanFactory f = (JrDefaultListableBeanFactory) parentBeanFactory;
            JrBeanReloader parentReloader = f.getReloader();
            if (parentReloader != null) {
                log.debug("Registered {} with parent {}", id, parentReloader.getId());
                parentReloader.childBeanFactories.add(beanFactory);
                if (log.isTraceEnabled()) {
                    // At trace level a stack trace records which call registered the child.
                    log.trace("registerWithParent for '{}'", id, new RuntimeException());
                }
            } else {
                log.trace("No Reloader for parent. Unable to register {} with parent {}", id, MiscUtil.identityToString(parentBeanFactory));
            }
        } else if (parentBeanFactory != null) {
            log.trace("Unable to register {} with parent {}", id, MiscUtil.identityToString(parentBeanFactory));
        }
    }

    public Collection<JrDefaultListableBeanFactory> getChildBeanFactories() {
        return childBeanFactories;
    }

    /**
     * The guard makes the two registered class loaders trigger destroy only once between them.
     */
    private void onDestroy(ClassLoader cl) {
        if (!destroyed) {
            log.info("Destroying {} because {} is being destroyed", id, MiscUtil.identityToString(cl));
            destroyed = true;
            destroy();
        }
    }

    /**
     * Unregisters all listeners of this reloader and releases its state.
     */
    public void destroy() {
        // Only the first call logs its call stack at trace level; later calls still set the flag
        // and remove all listeners again.
        if (!destroyed) {
            log.trace("Destroying Spring reloader trace", new Exception());
        }
        destroyed = true;
        springBeanReloaders.remove(this);

        ReloaderFactory.getInstance().removeClassReloadListener(classReloaderBound);
        RequestIntegrationFactory.getInstance().removeRequestListener(requestListenerBound);
        ServiceRequestIntegrationFactory.getInstance().removeRequestListener(serviceRequestListenerBound);
        // Releases the factory's scanned-class bookkeeping, then forgets creation listeners and
        // known controllers.
        beanFactory.getBeanFactoryData().getScannedClassManager().destroy();
        beanCreationListeners.clear();
        knownControllers.clear();

        log.info("{} destroyed.", id);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Synchronized on this reloader: waits in one-second steps while a reload runs, and
     * reloadBeanDefinitions calls notifyAll when it ends; wait releases the lock so the reloading
     * thread can take it.
     */
    private synchronized void beforeRequest() throws Exception {
        while (isReloading) {
            log.info("Wait until no-one reloads this JrBeanReloader");
            wait(1000);
        }
        // Test-only switch that suppresses request-driven checks while its monitor is active.
        if (TEST_HACKS_ENABLED && MonitorUtil.isActive("MONITOR_CAMEL_DISABLE_REQUEST_LISTENER")) {
            return;
        }

        doCheckAndReloadBeanDefinitions();
    }

    public static void addSpringBeanEventListener(JrBeanEventListener sbel) {
        springBeanEventListeners.add(sbel);
    }

    public static void removeSpringBeanEventListener(JrBeanEventListener sbel) {
        springBeanEventListeners.remove(sbel);
    }

    public void addReloadablePropertySource(JrReloadablePropertySource ps) {
        reloadablePropertySources.add(ps);
    }

    public void addPropertyChangeListener(JrPropertyChangeListener pcl) {
        propertyChangeListeners.add(pcl);
    }

    /**
     * An empty list produces no event; otherwise the names are resolved to their types and the
     * listeners are notified.
     */
    private void beansMayHaveChanged(List<String> beanNames) {
        if (beanNames.isEmpty()) {
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("Beans may have changed: {}", MiscUtil.toString(beanNames));
        }
        beansMayHaveChanged(getBeanTypes(beanNames), new HashSet<String>(beanNames));
    }

    /**
     * Lookup failures are logged and skipped, and a null type returned for a name is added to the
     * set as is.
     */
    private Set<Class<?>> getBeanTypes(Collection<String> beanNames) {
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (String beanName : beanNames) {
            try {
                classes.add(beanFactory.getType(beanName));
            } catch (Throwable t) {
                log.warn("failed to list bean type for " + beanName);
            }
        }
        return classes;
    }

    /**
     * Builds one event from the factory, classes and names and delivers it to each registered
     * listener. Iterating a copy lets listeners register or unregister during delivery, and one
     * listener's exception is logged without stopping the rest.
     */
    private void beansMayHaveChanged(Set<Class<?>> classes, Set<String> beanNames) {
        log.info("JrBeanReloader#beansMayHaveChanged: {}, {}", classes, beanNames);
        BeanChangeEvent event = new BeanChangeEvent(beanFactory, classes, beanNames);
        final List<JrBeanEventListener> listeners;
        synchronized (springBeanEventListeners) {
            listeners = new ArrayList<JrBeanEventListener>(springBeanEventListeners);
        }
        for (JrBeanEventListener sbel : listeners) {
            if (sbel == null) {
                continue;
            }

            StopWatch sw = log.createStopWatch(sbel.getClass().getSimpleName() + "#beansMayHaveChanged");
            try {
                sbel.beansMayHaveChanged(event);
            } catch (Exception e) {
                log.error(e);
            } finally {
                sw.stop();
            }
        }
    }

    /**
     * Might add beans to the queue to be reloaded
     *
     * @param allSingletons all singletons in the context
     * @param klasses changed classes
     */
    void queueClassChanged(Map<String, BeanWithDefinition> allSingletons, Collection<Class<?>> klasses) {
        // Nothing is queued while the reload block monitor is active or when the collection is
        // empty.
        if (MonitorUtil.isActive("SPRING_RELOAD_BLOCK") || klasses.size() == 0) {
            return;
        }

        log.info("Added for {} queue changed classes: {}", id, klasses);

        // Classes are queued before the checks below, so processQueue sees them even if a later
        // check throws.
        changedClassesQueue.addAll(klasses);

        // Marks a reload in progress while the checks run, so definitions registered meanwhile
        // pass through beforeRegisterBeanDefinition; the finally block exits the key again.
        MonitorUtil.enter(RELOAD_KEY);
        SpringReloadInfo.reloadStarted();
        try {
            // check factory beans
            Map<String, Boolean> factoryBeanNames = new HashMap<String, Boolean>(); // null -> FALSE: no factory bean
            // Caches per factory bean name whether that factory instance is of a changed class.
            // The null key is preset to FALSE, so beans without a factory bean name never trigger
            // a lookup.
            factoryBeanNames.put(null, Boolean.FALSE);
            for (Map.Entry<String, BeanWithDefinition> beanEntry : allSingletons.entrySet()) {
                RootBeanDefinition bd = beanEntry.getValue().getBeanDefinition();

                // A bean whose definition records a changed class under the CONFIGURATION_CLASS
                // attribute gets that class set as bean class of its registered definition; a
                // definition that no longer exists is ignored.
                Class<?> configurationClass = (Class<?>) bd.getAttribute(ConfigurationReloaderHolder.CONFIGURATION_CLASS);
                if (klasses.contains(configurationClass)) {
                    try {
                        AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) beanFactory.getBeanDefinition(beanEntry.getKey());
                        beanDefinition.setBeanClass(configurationClass);

                        log.info("configurationClass match {}", configurationClass.getName());
                    } catch (NoSuchBeanDefinitionException e) {
                    }
                }

                // Each distinct factory bean name is looked up once; if the instance belongs to
                // any changed class, every bean it produces marks its types dirty. Example: beans
                // a and b both made by factory f of changed class F; f is checked while handling
                // a, and b reuses the cached TRUE, so both are marked.
                String factoryBeanName = bd.getFactoryBeanName();
                Boolean b = factoryBeanNames.get(factoryBeanName);
                if (b == null) {
                    StopWatch sw = log.createStopWatch("JrBeanReloader.checkFactoryBean");
                    try {
                        Object factoryBean = getJrDefaultListableBeanFactory().getBean(factoryBeanName);
                        // Stored as FALSE before the loop, so the name stays cached as unchanged
                        // when no class matches.
                        factoryBeanNames.put(factoryBeanName, Boolean.FALSE); // preventive
                        boolean markDirty = false;
                        for (Class<?> candidate : klasses) {
                            if (candidate.isInstance(factoryBean)) {
                                markDirty = true;
                                break;
                            }
                        }
                        if (markDirty) {
                            factoryBeanNames.put(factoryBeanName, Boolean.TRUE);
                        }
                    } finally {
                        sw.stop();
                    }
                    b = factoryBeanNames.get(factoryBeanName);
                }
                if (Boolean.TRUE == b) {
                    markInterfacesDirty(beanEntry.getKey());
                }
            }
            // The count subtracts one for the preset null entry.
            log.info("Checked {} factoryes", factoryBeanNames.size() - 1);
        } finally {
            SpringReloadInfo.reloadEnded();
            MonitorUtil.exit(RELOAD_KEY);
        }
    }

    /**
     * Queue bean name for repopulation
     *
     * @param name is beanName used for repopulation
     */
    public void addNeedsAutowire(String name) {
        // Delegates to the collection variant with a one-element list.
        addNeedsAutowire(Collections.singletonList(name));
    }

    public void addNeedsAutowire(Collection<String> names) {
        log.info("Queueing beans for repopulation: {} in {}", names, id);
        needsAutowire.addAll(names);
    }

    /**
     * Entry point for class events: ignored after destruction, while another thread holds the
     * locked factory, and for classes this factory does not know.
     */
    private void onClassEvent(Class<?> klass) {
        if (destroyed) {
            return;
        }

        if (!mayProcessClassEvent() || !isKnownBeanClass(klass)) {
            return;
        }

        // Clears the annotation scanner's static cache by reflection, so annotations of the
        // changed class are read anew.
        if (annotationScannerClass != null) {
            // clear the static annotation cache
            ReflectionUtil.invokeStaticByArgs(annotationScannerClass, "clearCache", new Object[0]);
        }

        // Collected under the set's lock; the work itself happens later in processClassEvents.
        synchronized (classEvents) {
            classEvents.add(klass);
        }
        // Classes of tracked non-singletons are also recorded by name and in the non-singleton
        // support, so a reload runs even when no singleton uses them.
        if (nonSingletonBeans.hasBean(klass)) {
            queueNonSingletonClassChanged(klass);
            nonSingletonBeans.queueChangedClass(klass);
        }

        if (hasSingletonClass(klass)) {
            // this bean might be a post processor and we have to re-run the configuration post processing
            needsConfigurationPostProcessing = true;
        }

        // Without request integration nothing else would trigger a reload, so the event is
        // processed on the event thread, and a reload starts when classes were queued.
        if (!hasRequestIntegration) {
            processClassEvents(new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons()));
            if (!changedClassesQueue.isEmpty()) {
                reloadBeanDefinitions();
            }
        }
    }

    /*
     * Checks the class and its enclosing classes.
     */
    private boolean hasSingletonClass(Class<?> klass) {
        // Recurses outward, so a changed inner class counts when an enclosing class is a singleton
        // class; for A.B.C the classes C, B and A are tested in turn.
        if (beanFactory.hasSingletonClass(klass)) {
            return true;
        }

        if (klass.getEnclosingClass() != null) {
            return hasSingletonClass(klass.getEnclosingClass());
        }

        return false;
    }

    /**
     * Keyed by class name, so a later event for a class of the same name replaces the earlier
     * class object.
     */
    private void queueNonSingletonClassChanged(Class<?> klass) {
        nonSingletonClassEvents.put(klass.getName(), klass);
    }

    /*
     * Moves the collected class events, including enclosing classes, to the changed classes queue.
     */
    private void processClassEvents(Map<String, BeanWithDefinition> allSingletons) {
        // Expands each event to its chain of enclosing classes, empties classEvents under its lock
        // and queues the result; an event for Outer.Inner queues both Inner and Outer.
        StopWatch sw = log.createStopWatch("JrBeanReloader.processClassEvents");
        try {
            Set<Class<?>> set = new HashSet<Class<?>>(classEvents.size());
            synchronized (classEvents) {
                for (Class<?> clazz : classEvents) {
                    // add also enclosing classes
                    for (Class<?> c = clazz; c != null; c = c.getEnclosingClass()) {
                        set.add(c);
                    }
                }
                classEvents.clear();
            }
            log.info("process {} classes from class events", set.size());
            queueClassChanged(allSingletons, set);
        } finally {
            sw.stop();
        }
    }

    /**
     * Returns true for every definition that is not a new eager singleton: non-singleton,
     * abstract, lazy, already instantiated, known before the reload, or seen before
     * preInstantiateSingletons ran. Only names that pass all checks are instantiated by
     * reinstantiateSingletons.
     */
    private static boolean checkSkipBeanDefinition(final JrDefaultListableBeanFactory bf, final String beanName, final BeanDefinition bd, final Set<String> existingBeans) {
        if (!bd.isSingleton()) {
            return true;
        }
        if (bd.isAbstract()) {
            return true;
        }
        if (bd.isLazyInit()) {
            return true;
        }
        if (bf.containsSingleton(beanName)) {
            return true;
        }
        if (existingBeans.contains(beanName)) {
            return true;
        }

        // new singletons are only instantiated once preInstantiateSingletons has been called
        if (!bf.getReloader().isPreInstantiateSingletonsCalled()) {
            return true;
        }
        BeanFactoryLogger.getLogger(bf).trace("New singleton: {}", beanName);
        return false;
    }

    /*
     * When adding a new bean, the interfaces and superclasses of its type are marked dirty so that beans with
     * fields of these types get autowired again. Used by findBeansWithDirtyFieldDependencies
     */
    private void markInterfacesDirty(String beanName) {
        // Uses the merged definition: a plain class definition contributes its interfaces and
        // superclasses, a factory method definition those of the method's return type. Factory
        // bean classes are skipped, as their class is not the type they produce, and definitions
        // without a class or resolved method add nothing.
        BeanDefinition bd = beanFactory.jrGetMergedLocalBeanDefinition(beanName);
        if (bd instanceof RootBeanDefinition) {
            RootBeanDefinition rbd = (RootBeanDefinition) bd;
            Collection<Class<?>> parents = null;
            if (rbd.hasBeanClass() && (rbd.getFactoryMethodName() == null)) {
                Class<?> klass = rbd.getBeanClass();
                if ((klass != null) && FactoryBean.class.isAssignableFrom(klass)) {
                    return;
                }
                parents = ClassInspectionUtil.getInterfacesAndSuperClasses(klass);
            } else {
                Method method = rbd.getResolvedFactoryMethod();
                if (method != null) {
                    Class<?> beanType = method.getReturnType();
                    parents = ClassInspectionUtil.getInterfacesAndSuperClasses(beanType);
                }
            }
            if (parents != null) {
                log.info("After adding '{}' it might be necessary to reconfigure beans with following "
                        + "types of injected fields: {}", beanName, parents);
                dirtyAutowiredTypes.addAll(parents);
            }
        }
    }

    /**
     * Outside a reload this returns false and registration proceeds normally. During a reload the
     * previous definition is searched in changedBeanDefs, then in the live map, then among removed
     * definitions; searching changedBeanDefs first keeps the first old definition recorded for a
     * name when it is registered again.
     */
    public boolean beforeRegisterBeanDefinition(final String name, final BeanDefinition def) {
        if (isReloadingBeanDefinitions()) {
            boolean skipRegister;
            BeanDefinition oldDef = changedBeanDefs.get(name);

            if (oldDef == null) {
                oldDef = beanFactory.jrGetBeanDefinitionMap().get(name);
            }
            if (oldDef == null) {
                JrBeanFactoryData data = beanFactory.getBeanFactoryData();
                oldDef = data.getRemovedBeanDefinition(name);
            }
            skipRegister = beforeRegisterBeanDefinitionComp(name, def, oldDef);
            if (!skipRegister) {
                changedBeanDefs.put(name, oldDef);
            }
            return skipRegister;
        }
        return false;
    }

    /**
     * Returns true to skip registration when the new definition comes from a different file than
     * the old one, unless both are class files with differing class names; otherwise the old
     * definition is removed so the new one can be registered. Example: old from a.xml and new from
     * b.xml is skipped; old X.class of class X and new Y.class of class Y is registered.
     */
    private boolean beforeRegisterBeanDefinitionComp(String name, BeanDefinition def, BeanDefinition oldDef) {
        if (oldDef != null) {
            String file = getSource(def);
            String oldFile = getSource(oldDef);
            if (file != null && !file.equals(oldFile) && (!file.endsWith(".class") || oldFile == null
                    || !oldFile.endsWith(".class") || oldDef.getBeanClassName() == null
                    || oldDef.getBeanClassName().equals(def.getBeanClassName()))) {
                log.info("Bean '{}' loaded from '{}' instead of '{}', skip the reload",
                        new Object[]{name, oldFile, file});
                return true;
            }
        }
        if (oldDef != null) {
            if (def instanceof JrBeanDefinition && oldDef instanceof JrBeanDefinition) {
                JrBeanDefinition jrOldDef = (JrBeanDefinition) oldDef;
                JrBeanDefinition jrDef = (JrBeanDefinition) def;
                // A definition without a used-constructor signature inherits the old one, so later
                // constructor comparisons have a baseline.
                if (jrDef.getUsedConstructorSignature() == null && jrOldDef.getUsedConstructorSignature() != null) {
                    jrDef.setUsedConstructorSignature(jrOldDef.getUsedConstructorSignature());
                }
            }
            // Definitions made from configuration classes are replaced without destroying their
            // bean here.
            if (oldDef.getAttribute(ConfigurationReloaderHolder.CONFIGURATION_CLASS) != null) {
                beanFactory.jrRemoveBeanDefinition(name);
                return false;
            }
            String className = oldDef.getBeanClassName();
            // A changed class name destroys the existing bean before the definition is removed, so
            // no instance of the old class survives.
            if (className != null && !className.equals(def.getBeanClassName())) {
                log.info("Removing bean due to class change: " + name + " class changed from " + className + " to "
                        + def.getBeanClassName());
                ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                beanFactory.jrRemoveBeanDefinition(name);
                return false;
            }
        }
        beanFactory.jrRemoveBeanDefinition(name);
        return false;
    }

    /**
     * Makes a destroyed bean count as new, so getNewSingletonNames can instantiate it again within
     * the same reload.
     */
    private void removeBeanForReloading(String beanName) {
        beanNamesBeforeReload.remove(beanName);
    }

    /**
     * Removes the name from the reloader's pre-reload names first, then destroys the singleton in
     * the factory.
     */
    public static void jrDestroySingleton(JrDefaultListableBeanFactory bf, String beanName) {
        JrBeanReloader reloader = bf.getReloader();
        if (reloader != null) {
            reloader.removeBeanForReloading(beanName);
        }
        bf.jrDestroySingleton(beanName);
    }

    /**
     * The comparison runs with BEAN_COMPARE_KEY active, so processBeanName strips '#' suffixes
     * meanwhile; the key is exited even when the comparison throws.
     */
    private static boolean compareBeanDefinition(BeanDefinition def, BeanDefinition oldDef) {
        MonitorUtil.enter(BEAN_COMPARE_KEY);
        try {
            return FactoryBeanCompareUtil.isFactoryBeansEquals(def, oldDef);
        } finally {
            MonitorUtil.exit(BEAN_COMPARE_KEY);
        }
    }

    public static String marshalPropertyValue(Object value) {
        return PropertyValueMarshallingUtil.marshalValue(value);
    }

    /**
     * Same monitor handling as compareBeanDefinition, but compares with plain object equality
     * instead of the factory-bean comparison.
     */
    public static boolean compareBeanDefinitionIgnoringAttributes(BeanDefinition def, BeanDefinition oldDef) {
        MonitorUtil.enter(BEAN_COMPARE_KEY);
        try {
            return MiscUtil.objectEquals(def, oldDef);
        } finally {
            MonitorUtil.exit(BEAN_COMPARE_KEY);
        }
    }

    /**
     * Only two BeanDefinitionHolder instances can be reported equal; any other pair, including two
     * nulls, gives false.
     */
    public static boolean equalBeanHolders(Object holder, Object oldHolder) {
        if (holder instanceof BeanDefinitionHolder && oldHolder instanceof BeanDefinitionHolder) {
            MonitorUtil.enter(BEAN_COMPARE_KEY);
            try {
                return holder.equals(oldHolder);
            } finally {
                MonitorUtil.exit(BEAN_COMPARE_KEY);
            }
        }
        return false;
    }

    /**
     * Referencing the class literal throws NoClassDefFoundError when the Environment type is
     * missing, which gives false.
     */
    private static boolean hasEnvironment() {
        try {
            Environment.class.getName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /*
     * Returns the canonical path or URL of the resource the bean definition was loaded from.
     */
    private static String getSource(BeanDefinition bd) {
        // Prefers the canonical file path; when getFile fails, the URL is used and file URLs
        // become canonical paths. If that fails too, a decorated definition's source is tried
        // where getDecoratedDefinition exists. Descriptive resources, other definition types and
        // all failures give null.
        if (bd instanceof AbstractBeanDefinition) {
            Resource res = ((AbstractBeanDefinition) bd).getResource();
            if (res != null && !(res instanceof DescriptiveResource)) {
                try {
                    File file = res.getFile();
                    return file != null ? file.getCanonicalPath() : null;
                } catch (IOException e) {
                    try {
                        URL url = res.getURL();
                        if (ResourceUtils.isFileURL(url)) {
                            File f = ResourceUtils.getFile(url);
                            return f.getCanonicalPath();
                        }
                        return url != null ? url.toString() : null;
                    } catch (Exception e2) {
                        if (bd instanceof RootBeanDefinition && isSpring30RootBeanDefinition()) {
                            BeanDefinitionHolder holder = ((RootBeanDefinition) bd).getDecoratedDefinition();
                            if (holder != null) {
                                bd = holder.getBeanDefinition();
                                if (bd != null) {
                                    return getSource(bd);
                                }
                            }
                        }
                        staticLog.warn("Failed to get file for: " + res + ": " + e.getMessage());
                        return null;
                    }
                } catch (Exception e) {
                    staticLog.info("Getting file for '" + res + "' failed with: " + e.getMessage(), e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Detects by reflection whether RootBeanDefinition declares getDecoratedDefinition in the
     * Spring version present.
     */
    private static boolean isSpring30RootBeanDefinition() {
        try {
            return RootBeanDefinition.class.getDeclaredMethod("getDecoratedDefinition") != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean isComparingBeanDefinitions() {
        return MonitorUtil.isActive(BEAN_COMPARE_KEY);
    }

    /**
     * Class events are taken only when the factory is unlocked or the current thread already holds
     * its lock.
     */
    private boolean mayProcessClassEvent() {
        return !beanFactory.isLocked() || Thread.holdsLock(beanFactory.getBeanFactoryLock());
    }

    public static boolean isReloadingBeanDefinitions() {
        return MonitorUtil.isActive(RELOAD_KEY);
    }

    public static boolean isReloadingDisabled() {
        return MonitorUtil.isActive(DISABLE_RELOAD_KEY);
    }

    /**
     * Calls must be paired with enableReloadingBeanDefinitions; reloading stays disabled while the
     * key is active.
     */
    public static void disableReloadingBeanDefinitions() {
        MonitorUtil.enter(DISABLE_RELOAD_KEY);
    }

    public static void enableReloadingBeanDefinitions() {
        MonitorUtil.exit(DISABLE_RELOAD_KEY);
    }

    public static boolean isScopedBeanAware() {
        return MonitorUtil.isActive(SCOPED_BEAN_KEY);
    }

    public static void enterScopedBeanAware() {
        MonitorUtil.enter(SCOPED_BEAN_KEY);
    }

    public static void exitScopedBeanAware() {
        MonitorUtil.exit(SCOPED_BEAN_KEY);
    }

    /**
     * Called once the factory pre-instantiates its singletons; from then on new singletons are
     * created and the static check may run.
     */
    public void preInstantiateSingletonsCalled() {
        preInstantiateSingletonsCalled = true;
    }

    public boolean isPreInstantiateSingletonsCalled() {
        return preInstantiateSingletonsCalled;
    }

    /**
     * Static check entry that does nothing unless the reloader is initialized, not destroyed, past
     * pre-instantiation, not reloading and not disabled. With request integration it also needs
     * the SPRING_MUST_CHECK monitor, as requests perform the check otherwise.
     */
    public static void checkAndReloadBeanDefinitions(JrDefaultListableBeanFactory defaultListableBeanFactory) {
        JrBeanReloader reloader = defaultListableBeanFactory.getReloader();
        if (reloader != null && !reloader.springInitializing && !reloader.destroyed
                && reloader.preInstantiateSingletonsCalled && !reloader.isReloading && !isReloadingDisabled()
                && (!reloader.hasRequestIntegration || MonitorUtil.isActive("SPRING_MUST_CHECK"))) {
            reloader.doCheckAndReloadBeanDefinitions();
        }
    }

    /**
     * Returns when called within CHECK_INTERVAL of lastCheck. Failures are logged rather than
     * thrown, as warnings during shutdown, and lastCheck is updated after the attempt whether it
     * succeeded or not.
     */
    private void doCheckAndReloadBeanDefinitions() {
        long currentTimeMillis = System.currentTimeMillis();
        long threshold = lastCheck + CHECK_INTERVAL;
        if (threshold > currentTimeMillis) {
            return;
        }
        try {
            reloadBeanDefinitions();
        } catch (Throwable t) {
            if (destroyed) {
                log.warn("Shutdown in progress, suppress exception: " + t, t);
            } else {
                log.errorEcho("Failed to reload spring configuration", t);
            }
        }
        lastCheck = System.currentTimeMillis();
    }

    /**
     * Static entry for a single class; the singleton map is copied, so the queueing works on a
     * snapshot.
     */
    public static void queueClassChanged(Class<?> klass, Object beanFactory) {
        if (!MonitorUtil.isActive("SPRING_RELOAD_BLOCK") && beanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
            if (reloader != null) {
                reloader.queueClassChanged(new LinkedHashMap<String, BeanWithDefinition>(reloader.getJrDefaultListableBeanFactory()
                        .jrGetSingletons()), Arrays.<Class<?>>asList(klass));
            }
        }
    }

    /**
     * Each added bean marks its parent types dirty and forces configuration post processing; a
     * null name is processed but not logged.
     */
    private void beanDefinitionsAdded(List<String> beanNames) {
        for (String beanName : beanNames) {
            markInterfacesDirty(beanName);
            needsConfigurationPostProcessing = true;
            if (beanName != null) {
                log.infoEcho("Adding bean '{}'", new Object[]{beanName});
            }
        }
    }

    /**
     * Handles each recorded definition change, then queues all collected classes in one batch.
     */
    private void handleChangedBeans(final Map<String, BeanWithDefinition> allSingletons) {
        List<Class<?>> queueClassChanged = new ArrayList<Class<?>>();
        for (Map.Entry<String, BeanDefinition> entry : changedBeanDefs.entrySet()) {
            String beanName = entry.getKey();
            BeanDefinition beanDef = entry.getValue();
            handleChangedBean(queueClassChanged, beanName, beanDef);
        }

        queueClassChanged(allSingletons, queueClassChanged);
    }

    /**
     * For a missing definition or an uninstantiated singleton, only a changed non-singleton
     * definition queues its class, when non-singleton reloading is on. For a live singleton, a
     * changed constructor signature, changed post processors or a changed factory bean definition
     * destroys it so it is created again; any other definition change queues the unwrapped bean's
     * class.
     */
    private void handleChangedBean(final List<Class<?>> queueClassChanged, final String name, BeanDefinition oldDef) {
        BeanDefinition def = beanFactory.jrGetBeanDefinitionMap().get(name);
        Object bean = beanFactory.getSingleton(name);
        if ((def == null) || (bean == null)) {
            if (SpringPluginConfiguration.NONSINGLETON_RELOAD) {
                if ((def != null) && (oldDef != null) && !compareBeanDefinition(def, oldDef)) {
                    Class<?> clazz = nonSingletonBeans.resolveBeanNameToClass(name);
                    if (clazz != null) {
                        needsConfigurationPostProcessing = true;
                        queueClassChanged.add(clazz);
                    }
                }
            }
        } else {
            // The bean's class is checked for a pending class reload before its definition is
            // compared.
            ReloaderFactory.getInstance().checkAndReload(bean.getClass());
            log.trace("Refreshing singleton: {}, class: {}", name, bean.getClass());

            if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
                try {
                    if (oldDef == null) {
                        log.info("Not removing singleton as old bean definition was not found : " + name);
                    } else if (BeanConstructorCompareUtil.hasConstructorSignatureChanged(name, def, oldDef, beanFactory)) {
                        log.info("Removing singleton with changed constructor arguments: " + name);
                        ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                        return;
                    } else {
                        log.info("Not removing singleton with unchanged constructor arguments: " + name);
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    log.error(e);
                }
            }

            try {
                if (BeanPostProcessorUtil.postProcessorsChanged(beanFactory, name, JrBeanWrapper.unwrap(bean))) {
                    log.info("Removing singleton with changed post processors: " + name);
                    ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                    return;
                }
            } catch (NoSuchBeanDefinitionException e) {
                log.error(e);
            }

            // An unchanged or unknown old definition queues nothing.
            if ((oldDef != null) && !compareBeanDefinition(def, oldDef)) {
                if (SpringPluginConfiguration.RELOAD_FACTORYBEANS && bean instanceof FactoryBean) {
                    log.info("Removing factory bean '{}' of type '{}'", name, bean.getClass().getName());
                    ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                    return;
                } else {
                    needsConfigurationPostProcessing = true;
                    queueClassChanged.add(JrBeanWrapper.unwrap(bean).getClass());
                }
            }
        }
    }

    /**
     * Returns early during initialization, after destruction, while blocked, or when a reload is
     * already active, so reloads never nest.
     */
    private void reloadBeanDefinitions() {
        if (springInitializing || destroyed) {
            return;
        }
        if (MonitorUtil.isActive("SPRING_RELOAD_BLOCK")) {
            return;
        }

        if (isReloadingBeanDefinitions()) {
            return;
        }

        // isReloading makes beforeRequest wait; the finally block clears it under the lock and
        // wakes the waiters even when the reload throws.
        isReloading = true;
        MonitorUtil.enter(RELOAD_KEY);
        SpringReloadInfo.reloadStarted();
        try {
            log.info("start reload on {}", id);
            // Each reload starts with an empty record, so every bean may be configured once.
            reconfiguredBeans.clear();

            reloadBeanDefinitionsInternal();
        } finally {
            log.info("finisehd reload on {}", id);
            // Runs even on failure: the disposer cleans up, the record is emptied, reload info
            // ends and the monitor key is exited.
            beanDisposer.cleanUp();
            reconfiguredBeans.clear();
            SpringReloadInfo.reloadEnded();
            MonitorUtil.exit(RELOAD_KEY);
            synchronized (this) {
                isReloading = false;
                this.notifyAll();
            }
        }
    }

    /**
     * Runs in two phases: a timed check phase detects changed properties, configuration classes,
     * scanned packages and XML files and returns when nothing needs doing; the reload phase then
     * follows numbered steps 1 to 10. The final block clears the state collected for this reload
     * however it ends.
     */
    private void reloadBeanDefinitionsInternal() {
        StopWatch swCheck = log.createStopWatch("JrBeanReloader.reloadBeanDefinitions#check");
        boolean propsChanged = false;
        boolean propertyResourceConfigurerChanged = false;
        boolean scanned = false;

        Set<String> beansBeforeRescan;
        try {
            // Names listed before any rescan let later steps tell new beans and controllers from
            // existing ones.
            JrSingleClassScanUtil.clearCache();
            beansBeforeRescan = new HashSet<String>(Arrays.asList(beanFactory.getBeanDefinitionNames()));
            beanNamesBeforeReload.clear();
            beanNamesBeforeReload.addAll(beansBeforeRescan);
            // Every source is checked each time; |= keeps running the remaining checks after one
            // reports a change.
            propsChanged |= logIfTrue(PropertiesFactoryBeanHelper.checkAndReloadProperties(beanFactory),
                    "There are changes in PropertiesFactoryBean");
            propsChanged |= logIfTrue(checkAndReloadPropertySources(), "There are changes in ConfigurableEnvironment");
            propertyResourceConfigurerChanged = logIfTrue(PropertyResourceConfigurerHelper.checkAndReloadProperties(this),
                    "There are changes in PropertyResourceConfigurer");
            propsChanged |= propertyResourceConfigurerChanged;
            // Configuration classes are checked here, as no lookup checks them: a full
            // @Configuration bean's class is its CGLIB subclass. A reloaded one is a class event.
            // Each class is checked once, however many @Bean beans it made.
            Set<Object> configurationClasses = new HashSet<Object>();
            for (BeanWithDefinition bwd : new ArrayList<BeanWithDefinition>(beanFactory.jrGetSingletons().values())) {
                configurationClasses.add(bwd.getBeanDefinition().getAttribute(ConfigurationReloaderHolder.CONFIGURATION_CLASS));
            }
            for (Object configurationClass : configurationClasses) {
                ReloaderFactory.getInstance().checkAndReload((Class<?>) configurationClass);
            }
            // Only detects whether a rescan is needed; the rescan itself runs after the check
            // phase.
            scanned = BeansRescanner.checkRescan(beanFactory);
            boolean xmlReloaded = xmlBeanDefManager.checkAndReload();
            if (xmlReloaded || propsChanged) {
                // While configurers are reprocessed, metadata caching is disabled through the
                // thread-local and the value resolver cache is cleared, so changed values are
                // resolved anew.
                disableMetadataCaching.set(Boolean.TRUE);
                try {
                    PropertyResourceConfigurerHelper.cleanValueResolverCache(beanFactory);
                    propsChanged |= logIfTrue(PropertyResourceConfigurerHelper.reprocessPropertyConfigurers(this, beanFactory), "There are reprocess changes in PropertyResourceConfigurer");
                } finally {
                    disableMetadataCaching.set(null);
                }
            }
            log.info("Checking: {} Xml reloaded: {} Properties changed: {} Scanned: {}",
                    new Object[]{id, Boolean.valueOf(xmlReloaded), Boolean.valueOf(propsChanged), Boolean.valueOf(scanned)});

            // Nothing to do when no source changed, no class event is pending (for singletons or
            // non-singletons) and no configuration post processing is needed; the finally block
            // still stops the check stopwatch.
            if (!(xmlReloaded || propsChanged || scanned || !classEvents.isEmpty() || !nonSingletonClassEvents.isEmpty()
                    || needsConfigurationPostProcessing)) {
                return;
            }
            // Shutdown can begin while the checks run; the reload phase is skipped then.
            if (destroyed) {
                log.warn("Undeploy in progress, no need to continue reloading");
                return;
            }
        } finally {
            swCheck.stop();
        }
        StopWatch sw = log.createStopWatch("JrBeanReloader.reloadBeanDefinitions");

        try {
            if (scanned) {
                BeansRescanner.rescan(beanFactory);
            }
            // Listeners learn of property changes before any bean is reprocessed.
            if (propsChanged) {
                for (JrPropertyChangeListener r : new ArrayList<JrPropertyChangeListener>(propertyChangeListeners)) {
                    r.onPropertiesChanged();
                }
            }

            // 1 list all singletons
            Map<String, BeanWithDefinition> allSingletons = new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons());

            // 2 bean definitions registry
            if (propertyResourceConfigurerChanged) {
                // A changed configurer reschedules every annotated component and configuration
                // singleton, so their placeholders are resolved again.
                scheduleAnnotatedBeansForReload(allSingletons);
            }
            // Registrars and post processors rerun first; they may register definitions through
            // beforeRegisterBeanDefinition and so fill changedBeanDefs before the changes are
            // handled.
            for (RerunnableImportBeanDefinitionRegistrar registrar : new ArrayList<RerunnableImportBeanDefinitionRegistrar>(bdRegistrars)) {
                registrar.rerun();
            }
            postProcessorRegistry.rerunPostProcessors(changedBeanDefs);
            handleChangedBeans(allSingletons);

            // Taken before class events are queued, so the dirty-dependency search covers every
            // reloadable singleton class.
            List<Class<?>> reloadableSingletonClasses = getReloadableSingletonClasses(allSingletons);

            // 3 class reloader events
            processClassEvents(allSingletons);

            // for spring java configuration, allow to destroy bean so it could be re-created
            for (Map.Entry<String, BeanWithDefinition> beanEntry : allSingletons.entrySet()) {
                String beanName = beanEntry.getKey();
                // Framework internal beans are never considered for removal.
                if (beanFactory.isFrameworkInternalBeanName(beanName)) {
                    log.trace("Not removing framework internal bean {}", beanName);
                    continue;
                }

                RootBeanDefinition bd = beanEntry.getValue().getBeanDefinition();
                Class<?> configurationClass = (Class<?>) bd.getAttribute(ConfigurationReloaderHolder.CONFIGURATION_CLASS);
                ReloaderFactory.getInstance().checkAndReload(configurationClass);
                ConfigurationReloaderHolder.getInstance().checkForRemovedBeanConfiguration(beanFactory, beanName, bd);
            }
            // 4 controllers
            Map<String, Class<?>> controllers = getControllers(beansBeforeRescan);
            // 5 find new singletons
            List<String> earlyNewBeanNames = getNewSingletonNames();
            // New singletons found now mark their parent types dirty before dependent beans are
            // searched.
            beanDefinitionsAdded(earlyNewBeanNames);

            // Beans with a field of a dirty type are queued as changed classes for reprocessing.
            List<Class<?>> classes = findBeansWithDirtyFieldDependencies(reloadableSingletonClasses);
            queueClassChanged(allSingletons, classes);

            // Taken again because destroyed beans and new definitions may have changed the set of
            // singletons.
            allSingletons = new LinkedHashMap<String, BeanWithDefinition>(beanFactory.jrGetSingletons());
            Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass = new HashMap<Class<?>, Map<String, BeanWithDefinition>>();
            if (needsConfigurationPostProcessing) {
                // 6 prepare configuration post processing
                ConfigurationReloaderHolder.getInstance().prepareRunPostProcessor(this, allSingletons, singletonsForClass, beanFactory);

                // Preparation may add definitions; only names not seen before are announced and
                // appended to the early list.
                List<String> newBeanNames = getNewSingletonNames();
                List<String> added = subtract(earlyNewBeanNames, newBeanNames);
                beanDefinitionsAdded(added);
                earlyNewBeanNames.addAll(added);

                // 7 run configuration post processing which may create new beans
                ConfigurationReloaderHolder.getInstance().runPostProcessor(this, allSingletons, beanFactory);
                needsConfigurationPostProcessing = false;
            }
            // Names found after post processing; all of them are instantiated, but only those not
            // announced already are announced.
            List<String> lateNewBeanNames = getNewSingletonNames();
            beanDefinitionsAdded(subtract(earlyNewBeanNames, lateNewBeanNames));
            reinstantiateSingletons(lateNewBeanNames);

            // 8 notify listeners about new and changed beans
            beansMayHaveChanged(union(earlyNewBeanNames, lateNewBeanNames, changedBeanDefNames()));

            // 9 re-inject @Value fields when properties have changed
            if (propsChanged) {
                // Uses the singleton map taken before post processing, so beans created afterwards
                // are not reinjected.
                for (Map.Entry<String, BeanWithDefinition> beanEntry : allSingletons.entrySet()) {
                    BeanWithDefinition beanWithDef = beanEntry.getValue();
                    Object instance = beanWithDef.getBean();
                    reinjectValueFields(beanEntry.getKey(), instance);
                }
            }

            // 10 queue new non-singleton controllers
            List<Class<?>> queueClassChanged = new ArrayList<Class<?>>();
            for (Map.Entry<String, Class<?>> entry : controllers.entrySet()) {
                String beanName = entry.getKey();
                Class<?> controllerClass = entry.getValue();
                ReloaderFactory.getInstance().checkAndReload(controllerClass);

                // Queued only when the controller is new since the reload began and no singleton
                // of its class exists; for example a prototype controller added by the rescan is
                // queued, a singleton controller is not.
                boolean isNewNonSingleton = !beansBeforeRescan.contains(beanName)
                        && !beanFactory.hasSingletonClass(controllerClass);
                if (isNewNonSingleton) {
                    log.info("@Controller class {} changed, notifying listeners.", controllerClass);
                    queueClassChanged.add(controllerClass);
                }
            }
            queueClassChanged(allSingletons, queueClassChanged);
            nonSingletonBeans.prepareNonSingletonBeans(allSingletons);

            // Each queued class except property configurers is reprocessed, and the processor
            // always reports work done, which triggers the final listener notification.
            processQueue(allSingletons, singletonsForClass, new JrBeanProcessor() {
                public boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletonsForClass,
                                         Set<Class<?>> processLater) {
                    if (!PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
                        JrBeanReloader.this.reprocess(singletonsForClass, klass);
                    }
                    return true;
                }
            });
            // Repopulation runs after the queue, so names queued during reprocessing are wired in
            // the same reload.
            processNeedsAutowire(allSingletons);
            // Queued creation events reach their listeners only after all reprocessing.
            beanCreationListeners.releaseEvents();
            String[] names = beanFactory.getBeanDefinitionNames();
            // Clears the scanned flag on every JrBeanDefinition now registered.
            for (String beanDefName : names) {
                BeanDefinition bd = beanFactory.getBeanDefinition(beanDefName);
                if (bd instanceof JrBeanDefinition) {
                    ((JrBeanDefinition) bd).setScanned(false);
                }
            }
            // Reached only when no step threw, so failed names persist into the next reload.
            clearUnsuccessfullyInstantiatedBeansAfterSuccessfulReload();

        } finally {
            beanNamesBeforeReload.clear();
            dirtyAutowiredTypes.clear();
            nonSingletonClassEvents.clear();
            changedBeanDefs.clear();
            nonSingletonBeans.doneReloading();
            beanFactory.getBeanFactoryData().getScannedClassManager().clearDirty();
            sw.stop();
        }
    }

    /**
     * Outside a reload every definition name is returned. During a reload names without a
     * definition or rejected by checkSkipBeanDefinition are removed, so only new eager singletons
     * remain.
     */
    private List<String> getNewSingletonNames() throws BeansException {
        Map<String, BeanDefinition> beanDefinitionMap = beanFactory.jrGetBeanDefinitionMap();
        // the bean definition map is locked while the names are listed and filtered
        synchronized (beanDefinitionMap) {
            ArrayList<String> beanDefinitionNames = new ArrayList<String>(Arrays.asList(beanFactory.getBeanDefinitionNames()));
            if (!isReloadingBeanDefinitions()) {
                return beanDefinitionNames;
            }
            for (Iterator<String> iterator = beanDefinitionNames.iterator(); iterator.hasNext();) {
                String name = iterator.next();
                String beanName = beanFactory.jrTransformedBeanName(name);
                if (!beanDefinitionMap.containsKey(beanName)) {
                    iterator.remove();
                    continue;
                }
                BeanDefinition bd = beanFactory.jrGetMergedLocalBeanDefinition(beanName);
                if (checkSkipBeanDefinition(beanFactory, beanName, bd, beanNamesBeforeReload)) {
                    iterator.remove();
                }
            }
            log.info("New singletons: {} in {}", beanDefinitionNames, id);
            return beanDefinitionNames;
        }
    }

    /*
     * As beans were succesfully reloaded we do not have anything to take care of
     */
    private void clearUnsuccessfullyInstantiatedBeansAfterSuccessfulReload() {
        unsuccessfullyInstantiatedBeans.clear();
    }

    /**
     * Duplicates collapse into one entry, and the result order is not kept.
     */
    private List<String> union(List<String> first, List<String> second, List<String> third) {
        Set<String> result = new HashSet<String>();
        result.addAll(first);
        result.addAll(second);
        result.addAll(third);
        return new ArrayList<String>(result);
    }

    /**
     * Lists only names whose old and current definitions both exist and differ; added and removed
     * definitions are left out.
     */
    private List<String> changedBeanDefNames() {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, BeanDefinition> entry : changedBeanDefs.entrySet()) {
            String beanName = entry.getKey();
            BeanDefinition oldDef = entry.getValue();
            BeanDefinition currentDef = beanFactory.jrGetBeanDefinitionMap().get(beanName);
            if ((oldDef != null) && (currentDef != null) && !compareBeanDefinition(currentDef, oldDef)) {
                result.add(beanName);
            }
        }
        return result;
    }

    public static void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource source) {
        springReloadableBeanClassSource.add(source);
    }

    /**
     * A class is known when the factory data, the non-singleton support or any registered class
     * source contains it, or, recursively, when an enclosing class is known.
     */
    private boolean isKnownBeanClass(Class<?> clazz) {
        if (beanFactory.getBeanFactoryData().getKnownClasses().contains(clazz)) {
            return true;
        }
        if (nonSingletonBeans.getKnownReloadableClasses().contains(clazz)) {
            return true;
        }

        final List<JrReloadableBeanClassSource> sources;
        synchronized (springReloadableBeanClassSource) {
            sources = new ArrayList<JrReloadableBeanClassSource>(springReloadableBeanClassSource);
        }
        for (JrReloadableBeanClassSource classSource : sources) {
            if (classSource.jrGetReloadableBeanClasses().contains(clazz)) {
                return true;
            }
        }
        if (clazz.getEnclosingClass() != null) {
            return isKnownBeanClass(clazz.getEnclosingClass());
        }
        return false;
    }

    /*
     * Instantiates the given new singletons
     */
    private void reinstantiateSingletons(List<String> beanNames) {
        StopWatch sw = log.createStopWatch("JrBeanReloader#reinstantiateSingletons");
        try {
            // New singletons are created only after pre-instantiation. On failure every given name
            // is recorded as unsuccessful, so their types turn dirty next time, and the exception
            // propagates.
            if (isPreInstantiateSingletonsCalled()) {
                beanFactory.preInstantiateSingletons(beanNames);
            }
        } catch (BeansException e) {
            unsuccessfullyInstantiatedBeans.addAll(beanNames);
            throw e;
        } finally {
            sw.stop();
        }
    }

    /*
     * Expecting lists to be small
     */
    private <T> List<T> subtract(List<T> what, List<T> from) {
        // Returns the elements of from that are not in what, keeping from's order; what [a] and
        // from [a, b, c] give [b, c].
        Set<T> result = new LinkedHashSet<T>(from);
        result.removeAll(what);
        return new ArrayList<T>(result);
    }

    /**
     * Adds the types of beans that failed to instantiate to dirtyAutowiredTypes, then returns the
     * given classes whose autowired fields have a dirty type, skipping classes with pending class
     * events.
     */
    private List<Class<?>> findBeansWithDirtyFieldDependencies(List<Class<?>> beanClasses) {
        StopWatch sw = log.createStopWatch("JrBeanReloader.findBeansWithDirtyFieldDependencies");
        try {

            Set<Class<?>> beanTypes;
            synchronized (unsuccessfullyInstantiatedBeans) {
                beanTypes = getBeanTypes(unsuccessfullyInstantiatedBeans);
            }

            dirtyAutowiredTypes.addAll(beanTypes);
            Set<Class<?>> classes;
            synchronized (classEvents) {
                classes = new HashSet<Class<?>>(classEvents);
            }
            List<Class<?>> withChangedDependencies = new ArrayList<Class<?>>();
            for (Class<?> beanClass : beanClasses) {
                if (classes.contains(beanClass)) {
                    continue; // just process in next step
                }
                if (hasDirtyFieldDependencies(beanClass)) {
                    withChangedDependencies.add(beanClass);
                }
            }
            log.info("Found that {} have dirty deps, from {}", withChangedDependencies.size(), beanClasses.size());
            return withChangedDependencies;
        } finally {
            sw.stop();
        }
    }

    /**
     * An empty dirty set skips the field inspection. A match needs the exact field type in the
     * set, which is why markInterfacesDirty records interfaces and superclasses individually.
     */
    private boolean hasDirtyFieldDependencies(Class<?> beanClass) {
        if (dirtyAutowiredTypes.isEmpty()) {
            return false;
        }

        Collection<Class<?>> types = ClassInspectionUtil.getAutoWiredFieldTypesIn(beanClass);
        for (Class<?> type : types) {
            if (dirtyAutowiredTypes.contains(type)) {
                log.info("{} fieldTypes: {} needs autowiring due to field type dependency change: {}",
                        new Object[]{beanClass, types, type});
                return true;
            }
        }

        return false;
    }

    /**
     * A proxy with a target yields its target; otherwise the recorded unwrapped bean is used, and
     * the bean itself serves whenever either result is null.
     */
    private Object unwrap(BeanWithDefinition bwd) {
        Object bean = bwd.getBean();
        if (bean instanceof JrProxyTargetProvider) {
            // proxy with a target bean, unwrap it
            bean = ((JrProxyTargetProvider) bean).jrGetTargetBean();
        } else {
            bean = bwd.getUnwrapBean();
        }
        if (bean == null) {
            bean = bwd.getBean();
        }
        return bean;
    }

    /*
     * Collects the known controllers and the @Controller beans added since the given bean names were listed.
     */
    private Map<String, Class<?>> getControllers(Set<String> beansBeforeRescan) {
        Map<String, Class<?>> controllers = new HashMap<String, Class<?>>();
        StopWatch sw = log.createStopWatch("JrBeanReloader.getControllers");
        try {
            String[] beanNames = beanFactory.getBeanDefinitionNames();
            for (String beanName : beanNames) {
                // Registered controllers are always included while their definitions exist; other
                // beans known before the reload are skipped, and only new non-abstract beans with
                // @Controller are added. Annotation lookup failures are logged, and beans whose
                // type lookup throws NoSuchBeanDefinitionException are left out.
                if (knownControllers.contains(beanName)) {
                    controllers.put(beanName, beanFactory.getType(beanName));
                    continue;
                }
                if (beansBeforeRescan.contains(beanName)) {
                    continue;
                }
                BeanDefinition mbd = beanFactory.getMergedBeanDefinition(beanName);
                if (!mbd.isAbstract()) {
                    Object ann = null;
                    try {
                        ann = beanFactory.jrFindAnnotationOnBean(beanName, Controller.class);
                    } catch (Exception e) {
                        log.warn("Could not read annotations on bean '" + beanName + "'", e);
                    }
                    if (ann != null) {
                        try {
                            controllers.put(beanName, beanFactory.getType(beanName));
                        } catch (NoSuchBeanDefinitionException e) {
                        }
                    }
                }
            }
        } finally {
            sw.stop();
        }
        return controllers;
    }

    /**
     *
     * @return true if at least one property source has changed.
     * false otherwise (including events when no changes were made)
     * @see #reloadBeanDefinitionsInternal()
     */
    private boolean checkAndReloadPropertySources() {
        // Without the Environment type there is nothing to check. Every reloadable source of each
        // tracked environment and each registered source is reloaded, and the result is true if
        // any of them changed.
        if (!HAS_ENVIRONMENT) {
            return false;
        }
        boolean reloadedAny = false;
        for (ConfigurableEnvironment env : environmentBeans.values()) {
            MutablePropertySources propertySources = env.getPropertySources();
            for (PropertySource<?> source : propertySources) {
                // Only reloadable sources can report changes; other sources are left alone.
                if (source instanceof JrReloadablePropertySource) {
                    reloadedAny |= logIfChanged((JrReloadablePropertySource) source);
                }
            }
        }
        for (JrReloadablePropertySource l : new ArrayList<JrReloadablePropertySource>(reloadablePropertySources)) {
            reloadedAny |= logIfChanged(l);
        }
        return reloadedAny;
    }

    private void reinjectValueFields(String beanName, Object target) {
        try {
            Value.class.getName();
        } catch (NoClassDefFoundError e) {
            return; // no Value annotation available
        }
        if (target == null) {
            return;
        }
        if ("org.springframework.beans.factory.support.NullBean".equals(target.getClass().getName())) {
            return;
        }
        Class<?> klass = target.getClass();
        while (klass != null) {
            if (klass.getName().equals(Object.class.getName())) {
                break;
            }
            Field[] fields = klass.getDeclaredFields();
            for (Field field : fields) {
                try {
                    Annotation ann = field.getAnnotation(Value.class);
                    if (ann == null) {
                        continue;
                    }
                    ReflectionUtil.setAccessible(field);
                    DependencyDescriptor descriptor = new DependencyDescriptor(field, true);
                    Object value = beanFactory.resolveDependency(descriptor, beanName, null, beanFactory.getTypeConverter());
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    log.error(e);
                }
            }
            klass = klass.getSuperclass();
        }
    }

    /**
     * Returns false without work when the definition has no bean class or the unwrapped bean is
     * null. With constructor reloading on and dirty types present, a bean whose resolved
     * constructor takes a dirty type is destroyed. Otherwise it is configured once per reload,
     * falling back to autowiring with the recorded definition if configuring fails, and then
     * afterPropertiesSet runs.
     */
    private boolean processNeedsAutowire(BeanWithDefinition bwd, String dependentName) {
        StopWatch sw = log.createStopWatch("JrBeanReloader.processNeedsAutowire2");
        try {
            RootBeanDefinition bd = bwd.getBeanDefinition();
            if (!bd.hasBeanClass()) {
                return false;
            }
            Object bean = bwd.getUnwrapBean();
            if (bean == null) {
                log.trace("Unwrapped bean '{}' is null.", dependentName);
                return false;
            }

            log.echo("Autowiring annotations for bean '" + dependentName + "' "
                    + "[" + bean.getClass().getName() + "]");

            boolean destroyed = false;
            if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS && !dirtyAutowiredTypes.isEmpty()) {
                bwd.getBeanDefinition().getConstructorArgumentValues();
                Object constructorOrFactoryMethod = ReflectionUtil.getFieldValue(bwd.getBeanDefinition(),
                        "resolvedConstructorOrFactoryMethod");
                //only reflective constructors are supported
                if (constructorOrFactoryMethod instanceof Constructor) {
                    Class<?>[] params = ((Constructor) constructorOrFactoryMethod).getParameterTypes();
                    for (Class<?> param : params) {
                        if (dirtyAutowiredTypes.contains(param)) {
                            log.info("Destroying bean '{}' due to dirty constructor Autowired param: '{}'", dependentName, param);
                            ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, dependentName);
                            destroyed = true;
                            break;
                        }
                    }
                }
            }
            if (!destroyed) {
                // populate
                try {
                    // A missing definition throws here and selects the autowiring fallback below.
                    beanFactory.getBeanDefinition(dependentName); // is the bean still in the repository
                    if (!isReconfigured(bean, dependentName)) {
                        setReconfigured(bean, dependentName);
                        beanFactory.configureBean(bean, dependentName); // if yes use the existing definition
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    // if not then use the changed definition
                    log.warn("Failed reconfiguring, fast autowire", e);
                    beanFactory.jrAutowire(dependentName, bean, bd);
                } catch (BeanCreationException e) {
                    log.warn("Failed reconfiguring, fast autowire: " + e, e);
                    beanFactory.jrAutowire(dependentName, bean, bd);
                }
                // The InitializingBean callback runs after repopulation; its failures are only
                // logged.
                if (bean instanceof InitializingBean) {
                    try {
                        ((InitializingBean) bean).afterPropertiesSet();
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }
            return true;
        } finally {
            sw.stop();
        }
    }

    /*
     * Remembers that the bean instance has been reconfigured during the current reload
     */
    void setReconfigured(Object bean, String beanName) {
        // Creates the per-name set on first use; the same instance added twice is kept once.
        Set<Object> beans = reconfiguredBeans.get(beanName);
        if (beans == null) {
            beans = new HashSet<Object>();
            reconfiguredBeans.put(beanName, beans);
        }
        beans.add(bean);
    }

    /**
     * Checks whether the bean instance has already been reconfigured during the current reload.
     *
     * @param bean is bean
     * @param beanName is name of the bean
     * @return is it reconfigured
     */
    boolean isReconfigured(Object bean, String beanName) {
        Set<Object> reconfiguredBean = reconfiguredBeans.get(beanName);
        return ((reconfiguredBean != null) && reconfiguredBean.contains(bean));
    }

    /**
     * True when any instance under this name was configured in this reload; used to log only the
     * first reconfiguration.
     */
    private boolean isAnyReconfigured(String beanName) {
        return reconfiguredBeans.containsKey(beanName);
    }

    /**
     * @param allSingletons all singletons in the context
     * @param beanNames names that have to be reprocessed
     * @param clearIfSuccess whether processed beans are returned for removal from the queue
     * @return returns beans to be removed from the queue
     */
    private Set<String> processNeedsAutowire(Map<String, BeanWithDefinition> allSingletons, Collection<String> beanNames, boolean clearIfSuccess) {
        // Missing singletons are skipped and stay queued. With clearIfSuccess, handled and failed
        // names are both returned for removal, and all failures are reported together in one
        // warning.
        Set<String> removed = new HashSet<String>();
        List<String> beansErrors = new LinkedList<String>();
        for (String dependentName : beanNames) {
            BeanWithDefinition bwd = allSingletons.get(dependentName);
            if (bwd == null) {
                continue;
            }

            try {
                boolean success = processNeedsAutowire(bwd, dependentName);
                if (success && clearIfSuccess) {
                    removed.add(dependentName);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    log.warn("Bean '{}' failed to rewire, cause: {} ", dependentName, e.getMessage());
                }

                if (log.isTraceEnabled()) {
                    log.error(e);
                }
                if (clearIfSuccess) {
                    removed.add(dependentName);
                }
                beansErrors.add(dependentName);
            }
        }
        if (beansErrors.size() > 0) {
            log.warnEcho("Reconfiguration failed for beans: {}", new Object[]{beansErrors});
        }
        return removed;
    }

    /**
     * autowire all bean in map of singletons
     *
     * @param allSingletons all singletons in the context
     */
    public void processNeedsAutowire(Map<String, BeanWithDefinition> allSingletons) {
        StopWatch sw = log.createStopWatch("JrBeanReloader.processNeedsAutowire");
        try {
            // Works on a snapshot, so names added meanwhile stay queued for the next call.
            List<String> queue = Arrays.asList(needsAutowire.toArray(new String[]{}));
            log.info("Queued for repopulation: {}", queue);

            Collection<String> removed = processNeedsAutowire(allSingletons, queue, true);
            needsAutowire.removeAll(removed);
        } finally {
            sw.stop();
        }
    }

    // ------------------------------------------------------------------------
    // Queue processing
    // ------------------------------------------------------------------------
    public void processQueue(Map<String, BeanWithDefinition> allSingletons,
                             Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass,
                             JrBeanProcessor beanProcessor) {
        Set<Class<?>> currentSet;
        // Classes a processor defers are collected here and requeued in the finally block, so they
        // are handled by a later call.
        Set<Class<?>> processLater = new LinkedHashSet<Class<?>>();
        Set<Class<?>> allCheckedClasses = new LinkedHashSet<Class<?>>();
        boolean processedAnyBeans = false;
        try {
            // Drains the queue in rounds: each round takes the queued classes, drops those handled
            // earlier in this call, maps them to singletons and processes them; processing may
            // queue more classes for the next round. Example: round one handles A and queues A and
            // B, so round two handles only B.
            while (!changedClassesQueue.isEmpty()) {
                synchronized (changedClassesQueue) {
                    currentSet = new LinkedHashSet<Class<?>>(changedClassesQueue);
                    changedClassesQueue.clear();
                }
                currentSet.removeAll(allCheckedClasses);
                allCheckedClasses.addAll(currentSet);

                log.info("Process queued: {}", currentSet);

                // run for each set, as processing may queue further classes
                singletonsForClass.putAll(unwrapSingletons(allSingletons, singletonsForClass, currentSet));

                for (Class<?> klass : currentSet) {
                    processedAnyBeans |= processBeanClass(allSingletons, singletonsForClass.get(klass), klass, processLater, beanProcessor);
                }
            }
        } finally {
            if (!processLater.isEmpty()) {
                changedClassesQueue.addAll(processLater);
            }
        }
        // Listeners are notified of all checked classes only when at least one class was actually
        // processed.
        if (processedAnyBeans) {
            try {
                beansMayHaveChanged(allCheckedClasses, Collections.<String>emptySet());
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Factory bean classes destroy their singletons when factory reloading is on and count as not
     * processed. Otherwise beans with changed constructors or post processors are destroyed and
     * dropped; when nothing remains and the class has no non-singletons and is no controller, it
     * counts as processed only if some factory bean produces it. All other cases go to the
     * processor.
     */
    private boolean processBeanClass(Map<String, BeanWithDefinition> allSingletons,
                                     Map<String, BeanWithDefinition> singletonsForClass, Class<?> klass,
                                     Set<Class<?>> processLater, JrBeanProcessor beanProcessor) {

        boolean hasNonSingletons = nonSingletonBeans.hasBean(klass);

        ConfigurationReloaderHolder.getInstance().beansChanged(beanFactory, singletonsForClass.keySet());

        if (FactoryBean.class.isAssignableFrom(klass)) {
            if (SpringPluginConfiguration.RELOAD_FACTORYBEANS) {
                for (String name : singletonsForClass.keySet()) {
                    log.info("Destroying singleton '{}' for class '{}'", name, klass.getName());
                    ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, name);
                }
            }
            return false;
        }
        if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
            Set<String> destroyed = destroyBeansWithChangedConstructor(singletonsForClass);
            // Removing through keySet changes the per-class map itself, which is the map cached in
            // processQueue's singletonsForClass.
            singletonsForClass.keySet().removeAll(destroyed);
        }
        if (!singletonsForClass.isEmpty()) {
            Set<String> destroyed = destroyBeansWithChangedPostProcessors(singletonsForClass);
            singletonsForClass.keySet().removeAll(destroyed);
        }
        if (singletonsForClass.isEmpty() && !hasNonSingletons && !isController(klass)) {
            return isProducedFromFactoryBean(allSingletons, klass);
        }
        return beanProcessor.reprocess(klass, singletonsForClass, processLater);
    }

    /**
     * True when some factory bean singleton reports an object type that is the class or a subtype
     * of it; a null object type is ignored.
     */
    private boolean isProducedFromFactoryBean(Map<String, BeanWithDefinition> allSingletons, Class<?> klass) {
        for (BeanWithDefinition bwd : allSingletons.values()) {
            Object bean = bwd.getBean();
            if (bean instanceof FactoryBean) {
                Class<?> type = ((FactoryBean) bean).getObjectType();
                if ((type != null) && klass.isAssignableFrom(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the definition stored with each singleton against the one now registered; a changed
     * constructor signature destroys the bean and adds its name to the result, while beans without
     * a registered definition are kept.
     */
    private Set<String> destroyBeansWithChangedConstructor(Map<String, BeanWithDefinition> singletonsForClass) {
        Set<String> destroyed = new HashSet<String>();
        for (Map.Entry<String, BeanWithDefinition> entry : singletonsForClass.entrySet()) {
            String beanName = entry.getKey();
            BeanWithDefinition bwd = entry.getValue();
            BeanDefinition oldDef = beanFactory.jrGetBeanDefinitionMap().get(beanName);
            if (oldDef == null) {
                log.info("Not removing singleton as old bean definition was not found : " + beanName);
            } else if (!BeanConstructorCompareUtil.hasConstructorSignatureChanged(beanName, bwd.getBeanDefinition(), oldDef, beanFactory)) {
                log.info("Not removing singleton with constructor arguments as they have not changed: " + beanName);
            } else {
                log.info("Removing singleton due to constructor arguments change: " + beanName);
                ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, beanName);
                destroyed.add(beanName);
            }
        }
        return destroyed;
    }

    /**
     * Destroys every bean whose post processors changed and returns their names for removal from
     * the map.
     */
    private Set<String> destroyBeansWithChangedPostProcessors(Map<String, BeanWithDefinition> singletonsForClass) {
        Set<String> destroyed = new HashSet<String>();
        for (Map.Entry<String, BeanWithDefinition> entry : singletonsForClass.entrySet()) {
            String beanName = entry.getKey();
            BeanWithDefinition bwd = entry.getValue();
            if (BeanPostProcessorUtil.postProcessorsChanged(beanFactory, beanName, bwd.getUnwrapBean())) {
                log.info("Removing singleton with changed post processors: {}", beanName);
                ConfigurationReloaderHolder.getInstance().destroyBean(beanFactory, beanName);
                destroyed.add(beanName);
            }
        }
        return destroyed;
    }

    private boolean isController(Class<?> klass) {
        if (klass.isAnnotationPresent(Controller.class)) {
            return true;
        }
        Annotation[] annotations = klass.getDeclaredAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().isAnnotationPresent(Controller.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each changed class not yet in singletonsForClass to the singletons whose unwrapped bean is of that class.
     *
     * @param allSingletons all singletons in the context
     * @param singletonsForClass classes that are already mapped
     * @param klasses changed classes
     */
    private Map<Class<?>, Map<String, BeanWithDefinition>> unwrapSingletons(Map<String, BeanWithDefinition> allSingletons,
                                                                            Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass,
                                                                            Collection<Class<?>> klasses) {
        StopWatch sw = log.createStopWatch("JrBeanReloader.unwrapSingletons");
        try {
            // Only classes not yet mapped are resolved, working on a copy so the caller's
            // collection stays intact; an empty remainder returns an immutable empty map.
            klasses = new LinkedHashSet<Class<?>>(klasses);
            klasses.removeAll(singletonsForClass.keySet());
            if (klasses.size() == 0) {
                return Collections.emptyMap();
            }

            Map<Class<?>, Map<String, BeanWithDefinition>> singletons = new HashMap<Class<?>, Map<String, BeanWithDefinition>>(klasses.size());
            for (Class<?> klass : klasses) {
                singletons.put(klass, new HashMap<String, BeanWithDefinition>());
            }
            // Each singleton, except factory bean definitions and null unwrapped beans, is added
            // under every requested class it is assignable to; a class without a match maps to an
            // empty map.
            for (Map.Entry<String, BeanWithDefinition> beanEntry : allSingletons.entrySet()) {
                String beanName = beanEntry.getKey();
                BeanWithDefinition bwd = beanEntry.getValue();
                RootBeanDefinition bd = bwd.getBeanDefinition();

                if (isFactoryBeanDefinition(bd)) {
                    log.trace("Skip unwrapping factory bean '{}'.", beanName);
                    continue;
                }

                Object bean = bwd.getUnwrapBean();
                if (bean == null) {
                    log.trace("Unwrapped bean '{}' is null.", beanName);
                    continue;
                }

                Class<?> beanClass = bean.getClass();
                String beanClassName = beanClass.getName();
                for (Class<?> klass : klasses) {
                    if (!klass.isAssignableFrom(beanClass)) {
                        continue;
                    }

                    log.debug("Unwrapped bean '{}' to class '{}'.", beanName, beanClassName);
                    // The entry holds the unwrapped bean in place of the original, so later steps
                    // configure that object.
                    singletons.get(klass).put(beanName, new BeanWithDefinition(bd, bean));
                }
            }
            return singletons;
        } finally {
            sw.stop();
        }
    }

    // ------------------------------------------------------------------------
    // Bean reprocessing
    // ------------------------------------------------------------------------
    /**
     * Reprocesses non-singleton and singleton beans.
     *
     * @param singletons singletons
     * @param klass reloaded class
     */
    public void reprocess(Map<String, BeanWithDefinition> singletons, Class<?> klass) {
        // Singletons and non-singletons fail independently, so an error in one is logged and the
        // other is still reprocessed.
        try {
            doReprocessSingletons(singletons);
        } catch (Exception e) {
            log.error(e);
        }

        try {
            nonSingletonBeans.reprocessBeans(klass);
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void doReprocessSingletons(Map<String, BeanWithDefinition> singletons) {
        for (Map.Entry<String, BeanWithDefinition> beanEntry : singletons.entrySet()) {
            String beanName = beanEntry.getKey();
            BeanWithDefinition bwd = beanEntry.getValue();
            reprocessBean(bwd, beanName);
        }
    }

    /**
     * Factory bean definitions are refused; a name without a registered definition is still
     * reprocessed, but by plain autowiring.
     */
    void reprocessBean(BeanWithDefinition bwd, String beanName) {
        boolean hasValidDefinition = true;
        try {
            BeanDefinition bd = beanFactory.getBeanDefinition(beanName);
            if (isFactoryBeanDefinition(bd)) {
                log.error("Bean '{}' is a factory bean.", beanName);
                return;
            }
        } catch (NoSuchBeanDefinitionException e) {
            hasValidDefinition = false;
            log.trace("Bean '{}' does not have a valid definition.", beanName);
        }
        reprocessBean(beanName, bwd, hasValidDefinition);
    }

    /**
     * Factory bean instances are refused; without a definition the bean is autowired with its
     * recorded definition; classes that JrBeanTypeFilter rejects are skipped; otherwise the bean
     * is configured at most once per reload. Errors are logged, not thrown.
     */
    private void reprocessBean(String beanName, BeanWithDefinition bwd, boolean hasValidDefinition) {

        StopWatch sw = log.createStopWatch("JrBeanReloader.reprocessBean");
        try {
            Object bean = bwd.getBean();
            String beanClassName = bean != null ? bean.getClass().getName() : null;

            try {
                if (bean instanceof FactoryBean) {
                    log.error("Bean '{}' is a factory bean.", beanName);
                    return;
                }

                if (!hasValidDefinition) {
                    log.infoEcho("Autowiring annotations for bean of type [{}]", new Object[]{beanClassName});
                    beanFactory.jrAutowire(beanName, bean, bwd.getBeanDefinition());
                    return;
                }

                if (!JrBeanTypeFilter.isReloadable(beanClassName)) {
                    log.infoEcho("Skipping reconfiguring bean '{}' [{}]", new Object[]{beanName, beanClassName});
                    return;
                }

                if (!isReconfigured(bean, beanName)) {
                    if (!isAnyReconfigured(beanName)) {
                        log.infoEcho("Reconfiguring reprocessed bean '{}' [{}]", new Object[]{beanName, beanClassName});
                    }
                    setReconfigured(bean, beanName);
                    beanFactory.configureBean(bean, beanName); // can be slow
                    return;
                }
            } catch (Exception e) {
                log.infoEcho("Failed to reconfigure bean '{}' [{}]", new Object[]{beanName, beanClassName});
                log.error(e);
            }
        } finally {
            sw.stop();
        }
    }

    /**
     * All the spring beans that are annotated with @Component or @Configuration, except PropertyResourceConfigurers,
     * are scheduled for reload.
     *
     * @param allSingletons singletons
     */
    void scheduleAnnotatedBeansForReload(Map<String, BeanWithDefinition> allSingletons) {
        // Walks all registered definitions; only instantiated singletons whose metadata has
        // @Component or @Configuration are queued, each forcing configuration post processing.
        Map<String, BeanDefinition> beanDefinitions = beanFactory.jrGetBeanDefinitionMap();
        for (Map.Entry<String, BeanDefinition> entry : beanDefinitions.entrySet()) {
            String beanName = entry.getKey();
            BeanDefinition beanDef = entry.getValue();
            if (!(beanDef instanceof AnnotatedBeanDefinition)) {
                continue;
            }
            AnnotationMetadata metadata = ((AnnotatedBeanDefinition) beanDef).getMetadata();
            if (!(metadata.hasAnnotation("org.springframework.stereotype.Component") || metadata.hasAnnotation("org.springframework.context.annotation.Configuration"))) {
                continue;
            }
            Object bean = beanFactory.getSingleton(beanName);
            if (bean != null) {
                if (bean instanceof PropertyResourceConfigurer) {
                    log.info("Annotated bean of type {} will not be scheduled for reload", PropertyResourceConfigurer.class.getName());
                    continue;
                }

                if (log.isTraceEnabled()) {
                    log.trace("Scheduling annotated bean '{}' for reload: {}", beanName, bean.getClass().getName());
                }
                needsConfigurationPostProcessing = true;
                queueClassChanged(allSingletons, Arrays.<Class<?>>asList(bean.getClass()));
            }
        }
    }

    /**
     * Resolves the bean class when needed and tests it against FactoryBean; when it cannot be
     * resolved, the class name decides, so a name such as x.MyFactoryBean counts even unresolved.
     */
    private boolean isFactoryBeanDefinition(BeanDefinition bdf) {
        if (bdf instanceof AbstractBeanDefinition) {
            AbstractBeanDefinition abdf = (AbstractBeanDefinition) bdf;
            try {
                if (!abdf.hasBeanClass()) {
                    abdf.resolveBeanClass(beanFactory.getBeanClassLoader());
                }
                if (abdf.hasBeanClass()) {
                    return FactoryBean.class.isAssignableFrom(abdf.getBeanClass());
                }
            } catch (ClassNotFoundException cnfe) {
                // Probably a plain vanilla bean definition without a real bean class...
            } catch (IllegalStateException ise) {
                // Probably a plain vanilla bean definition without a real bean class...
            }
        }
        // Fallback: parsed bean definitions often have their class names in plain string form
        return (bdf.getBeanClassName() != null && bdf.getBeanClassName().endsWith("FactoryBean"));
    }

    /**
     * Logs only when the value changes, but always resets lastCheck, so the first check after
     * initialization waits a full interval.
     */
    public void setSpringInitializing(boolean springInitializing) {
        if (this.springInitializing != springInitializing) {
            log.info(springInitializing ? "Spring is initializing, reloading is blocked for {}" : "Spring initialization finished, enable reloading for {}",
                    id);
        }
        lastCheck = System.currentTimeMillis();
        this.springInitializing = springInitializing;
    }

    /**
     * Only while definitions are compared is the part from the last '#' removed: 'x.Foo#1' becomes
     * 'x.Foo'. Outside comparisons names are returned unchanged.
     */
    public static String processBeanName(String beanName) {
        if (isComparingBeanDefinitions()) {
            int hashIndex = beanName.lastIndexOf('#');
            if (hashIndex != -1) {
                return beanName.substring(0, hashIndex);
            }
        }
        return beanName;
    }

    public void addBeanCreationListener(JrBeanCreationListener processor) {
        beanCreationListeners.addListener(processor);
    }

    /**
     * During a reload creation events are queued for the listeners; every created bean is
     * registered with the non-singleton support, even outside a reload.
     */
    public void onBeanCreation(Object bean, String name, RootBeanDefinition bdf) {
        if (isReloadingBeanDefinitions()) {
            log.trace("Re-created bean {} with class {}", name, bean.getClass());
            JrBeanCreationEvent event = new JrBeanCreationEvent(bean, name, bdf, this);
            beanCreationListeners.queueEvent(event);
        }

        nonSingletonBeans.registerBean(bean, name, bdf);
    }

    /**
     * Tracks environment singletons by name so their property sources are checked on each reload;
     * a later environment with the same name replaces the earlier one.
     */
    public void addSingleton(String name, Object bean) {
        if (!HAS_ENVIRONMENT) {
            return;
        }
        if (bean instanceof ConfigurableEnvironment) {
            environmentBeans.put(name, (ConfigurableEnvironment) bean);
        }
    }

    // ------------------------------------------------------------------------
    // Misc stuff
    // ------------------------------------------------------------------------
    public void ensureNonSingletonBeanManaged(Object bean, String name, RootBeanDefinition bdf) {
        // A non-singleton bean not yet managed is registered and reprocessed right away.
        if (nonSingletonBeans.shouldReprocessBean(bean, name, bdf)) {
            log.trace("Linking unmanaged non-singleton bean '{}'", name);
            nonSingletonBeans.registerBean(bean, name, bdf);
            reprocessBean(new BeanWithDefinition(bdf, bean), name);
        }
    }

    public String getId() {
        return id;
    }

    public ExpressionDependencyRegistry getExpressionDependencyRegistry() {
        return expressionDependencyRegistry;
    }

    /**
     * Known controller names are reported by getControllers in every later reload.
     */
    private void registerController(String beanName) {
        log.info("Controller '{}' registered.", beanName);
        knownControllers.add(beanName);
    }

    /**
     * Registers a controller bean with the reloader of the given bean factory.
     *
     * @param beanFactory the bean factory of the controller
     * @param beanName the controller bean name
     */
    public static void registerController(Object beanFactory, String beanName) {
        if (beanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
            if (reloader != null) {
                reloader.registerController(beanName);
            }
        }
    }

    /**
     * Skips null beans, unwraps proxies and keeps the classes the reloader factory reports as
     * reloadable; a class appears once per bean, so duplicates are possible.
     */
    public List<Class<?>> getReloadableSingletonClasses(Map<String, BeanWithDefinition> allSingletons) {
        List<Class<?>> list = new ArrayList<Class<?>>();
        for (Map.Entry<String, BeanWithDefinition> beanEntry : allSingletons.entrySet()) {
            if (beanEntry.getValue().getBean() == null) {
                continue;
            }
            Object bean = unwrap(beanEntry.getValue());
            Class<?> klass = bean.getClass();
            if (ReloaderFactory.getInstance().isReloadableClass(klass)) {
                list.add(klass);
            }
        }
        return list;
    }

    public boolean isInitialized() {
        return !springInitializing;
    }

    public JrBeanFactoryPostProcessorRegistry getPostProcessorRegistry() {
        return postProcessorRegistry;
    }

    // -----------------------------------------------------------------------------------------------------------------
    public static void registerBeanDefinitionRegistrar(Object beanFactory, RerunnableImportBeanDefinitionRegistrar registrar) {
        // Registrations made while a reload runs are ignored, so rerun registrars are not added
        // again.
        if (isReloadingBeanDefinitions()) {
            return;
        }
        if (beanFactory instanceof JrDefaultListableBeanFactory) {
            JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
            reloader.bdRegistrars.add(registrar);
        }
    }

    public void registerPropertyResourceConfigurer(PropertyResourceConfigurer prc) {
        propertyResourceConfigurers.add(prc);
    }

    /**
     * Callers get a copy taken under the set's lock, unaffected by later registrations.
     */
    public Collection<PropertyResourceConfigurer> getPropertyResourceConfigurers() {
        synchronized (propertyResourceConfigurers) {
            return new ArrayList<PropertyResourceConfigurer>(propertyResourceConfigurers);
        }
    }

    /**
     * Gives null when the scanner class does not exist; any other failure is logged and also gives
     * null.
     */
    private static Class<?> loadAnnotationScannerClass() {
        Class<?> klass = null;
        try {
            klass = Class.forName("org.springframework.core.annotation.AnnotationsScanner");
        } catch (final ClassNotFoundException e) {
            // no op
        } catch (final Throwable t) {
            staticLog.error(t);
        }
        return klass;
    }

    // ------------------------------------------------------------------------
    // Bean post processors
    // ------------------------------------------------------------------------
    public void clearPostProcessors(String beanName) {
        beanPostProcessors.remove(beanName);
    }

    /**
     * Creates the weak identity set on first use under the map's lock, so two distinct but equal
     * processors are both kept.
     */
    public void registerPostProcessor(String beanName, JrBeanPostProcessor beanProcessor) {
        synchronized (beanPostProcessors) {
            Set<JrBeanPostProcessor> processors = beanPostProcessors.get(beanName);
            if (processors == null) {
                processors = WeakUtil.createWeakIdentityHashSet();
                beanPostProcessors.put(beanName, processors);
            }
            processors.add(beanProcessor);
        }
    }

    /**
     * Returns a copy taken under the lock, or an empty set for unknown names.
     */
    public Set<JrBeanPostProcessor> getPostProcessors(String beanName) {
        synchronized (beanPostProcessors) {
            Set<JrBeanPostProcessor> processors = beanPostProcessors.get(beanName);
            return (processors == null) ? Collections.<JrBeanPostProcessor>emptySet() : new HashSet<JrBeanPostProcessor>(processors);
        }
    }

    // ------------------------------------------------------------------------
    // AspectJ advice methods applied to beans
    // ------------------------------------------------------------------------
    public static void registerAspectJAdviceMethods(Object bf, String beanName, Set<Method> methods) {
        // Ignored for factories of other types, for null names and when the factory has no
        // reloader.
        if (!(bf instanceof JrDefaultListableBeanFactory) || (beanName == null)) {
            return;
        }
        JrBeanReloader reloader = ((JrDefaultListableBeanFactory) bf).getReloader();
        if (reloader != null) {
            reloader.registerAspectJAdviceMethods(beanName, methods);
        }
    }

    private void registerAspectJAdviceMethods(String beanName, Set<Method> methods) {
        for (Method m : methods) {
            registerAspectJAdviceMethod(beanName, m);
        }
    }

    /**
     * The per-name set is created on first use while the map's lock is held.
     */
    private void registerAspectJAdviceMethod(String beanName, Method method) {
        synchronized (beanAspectJAdviceMethods) {
            Set<Method> methods = beanAspectJAdviceMethods.get(beanName);
            if (methods == null) {
                methods = new HashSet<Method>();
                beanAspectJAdviceMethods.put(beanName, methods);
            }
            methods.add(method);
        }
    }

    public void clearAspectJAdviceMethods(String beanName) {
        beanAspectJAdviceMethods.remove(beanName);
    }

    /**
     * Unlike getPostProcessors, this returns the live set rather than a copy.
     */
    public Set<Method> getAspectJAdviceMethods(String beanName) {
        Set<Method> methods = beanAspectJAdviceMethods.get(beanName);
        return (methods == null) ? Collections.<Method>emptySet() : methods;
    }

    /**
     * A bean counts when any of its advice methods is declared exactly by the aspect's class;
     * methods declared in a superclass of the aspect do not match.
     */
    public Set<String> getAspectAppliedBeans(Object aspectBean) {
        Set<String> appliedBeans = new HashSet<String>();
        for (Map.Entry<String, Set<Method>> entry : beanAspectJAdviceMethods.entrySet()) {
            Set<Method> beanAdvices = entry.getValue();
            for (Method beanAdvice : beanAdvices) {
                if (beanAdvice.getDeclaringClass().equals(aspectBean.getClass())) {
                    appliedBeans.add(entry.getKey());
                }
            }
        }
        return appliedBeans;
    }

    // ------------------------------------------------------------------------
    // Bean proxy factories
    // ------------------------------------------------------------------------
    public Map<String, Set<Object>> getBeanProxyFactories() {
        return beanProxyFactories;
    }

    public JrBeanDisposer getBeanDisposer() {
        return beanDisposer;
    }

    public JrDefaultListableBeanFactory getJrDefaultListableBeanFactory() {
        return beanFactory;
    }

    /**
     * Logs the message on trace level when the flag is set and returns the flag.
     *
     * @param isChanged whether something has changed
     * @param logMessage message to log
     * @return isChanged
     */
    private boolean logIfTrue(final boolean isChanged, final String logMessage) {
        // Logs only at trace level and only when the flag is true; the flag comes back unchanged
        // so calls combine with |=.
        if (log.isTraceEnabled() && isChanged) {
            log.trace(logMessage);
        }
        return isChanged;
    }

    /**
     * Check if property source has changed and notifies that it has.
     *
     * @param source Property Source
     * @return true, when property source has been changed
     */
    private boolean logIfChanged(final JrReloadablePropertySource source) {
        // Calling jrReloadProps reloads the source as part of the check; a change is logged at
        // info level.
        boolean isChanged = source.jrReloadProps();
        if (isChanged) {
            log.info("There are changes in {}", MiscUtil.identityToString(source));
        }
        return isChanged;
    }

}
