package org.zeroturnaround.javarebel.spring;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * The plug-in's settings, read once.
 */
public class SpringPluginConfiguration {

    /** Each factory's log lines carry ClassName@hash of the factory. */
    public static final boolean LOG_BEAN_FACTORY_PREFIX = getBoolean("rebel.spring.log_bean_factory_prefix", false);

    /** Property files are not monitored. */
    public static final boolean IGNORE_PROPERTIES = getBoolean("rebel.spring.ignore_properties", false);

    /** Live non-singleton instances are reconfigured too. */
    public static final boolean NONSINGLETON_RELOAD = getBoolean("rebel.spring.nonsingleton_reload", true);

    /** Beans whose constructor arguments changed are created again. */
    public static final boolean RELOAD_CONSTRUCTORS = getBoolean("rebel.spring.reload_constructors", true);

    /** FactoryBeans whose definition or class changed are created again. */
    public static final boolean RELOAD_FACTORYBEANS = getBoolean("rebel.spring.reload_factorybeans", true);

    /**
     * This is called only from the field initializers. Each setting is read once, when the class
     * loads, so later changes to it are not seen.
     */
    private static boolean getBoolean(String name, boolean defaultValue) {
        return ConfigurationFactory.getInstance().getBoolean(name, defaultValue);
    }
}
