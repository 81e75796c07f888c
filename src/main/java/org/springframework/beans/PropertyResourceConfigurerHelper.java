/*
 * Keeps PropertyResourceConfigurers in step with their property files during reloads.
 * registerPropertiesResources records the files a configurer reads among the factory's monitored
 * property resources, and hands configurers that are not factory singletons to the reloader.
 * checkAndReloadProperties polls those resources and, on any change, schedules every monitored XML
 * definition for reloading. reprocessPropertyConfigurers re-runs postProcessBeanFactory on the
 * reloader's configurers and then on the factory's configurer beans, comparing each one's
 * localProperties before and after. Apart from cleanValueResolverCache, the public methods do
 * nothing when SpringPluginConfiguration.IGNORE_PROPERTIES is set.
 */
package org.springframework.beans;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.util.StringValueResolver;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/**
 * Contains static helper methods to reload
 * {@link PropertyResourceConfigurer}s
 * 
 */
@SuppressWarnings("deprecation")
public class PropertyResourceConfigurerHelper {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Registers the resources used by a {@link PropertyResourceConfigurer}
   * with the monitored property resources of the bean factory, and a configurer
   * that is not one of the factory's beans with its reloader, which runs it again.
   * 
   * @see PropertiesFactoryBeanHelper#registerProperties
   */
  public static void registerPropertiesResources(
      PropertyResourceConfigurer propertyConfigurer,
      ConfigurableListableBeanFactory beanFactory) {
    // Checked first, so nothing is monitored or handed to the reloader when property monitoring is
    // switched off.
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      log.info("Property files will not be monitored for modifications");
      return;
    }
    // Monitoring needs the reloader and bean factory data that only JrDefaultListableBeanFactory
    // carries; other factories just get a warning.
    if (!(beanFactory instanceof JrDefaultListableBeanFactory)) {
      log.warn("Cannot monitor properties resources");
      return;
    }
    JrDefaultListableBeanFactory bf = (JrDefaultListableBeanFactory) beanFactory;
    // reprocessPropertyConfigurers already finds configurer beans by type, so only configurers
    // outside the factory are registered with the reloader. This keeps a configurer from being run
    // twice in one pass. With no reloader, the resources are still monitored.
    if (bf.getReloader() != null && !isBean(propertyConfigurer, bf)) {
      bf.getReloader().registerPropertyResourceConfigurer(propertyConfigurer);
    }
    Map<String, MonitoredResource> monitoredPropertyLocations = getMonitoredPropertyResources(bf);
    PropertiesFactoryBeanHelper.registerProperties(propertyConfigurer,
        monitoredPropertyLocations);
  }

  private static boolean isBean(PropertyResourceConfigurer propertyConfigurer, JrDefaultListableBeanFactory bf) {
    // Matches only by identity against singletons that already exist, so a configurer bean that
    // has not been instantiated yet counts as not a bean.
    for (String name : bf.getBeanNamesForType(PropertyResourceConfigurer.class, true, false)) {
      if (bf.containsSingleton(name) && bf.getSingleton(name) == propertyConfigurer) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks and reloads monitored resources related to
   * {@link PropertyResourceConfigurer}
   * 
   * @return <code>true</code> if any monitored resource has been changed
   */
  public static boolean checkAndReloadProperties(JrBeanReloader reloader) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) return false;

    // The loop does not stop at the first change, so every modified resource is checked and logged
    // in a single pass.
    boolean propertiesReloaded = false;
    Map<String, MonitoredResource> monitoredResources = getMonitoredPropertyResources(reloader
        .getJrDefaultListableBeanFactory());
    for (MonitoredResource monitoredResource : monitoredResources.values()) {
      if (monitoredResource.modified()) {
        log.info("Properties location modified: {}",
            monitoredResource.toString());
        propertiesReloaded = true;
      }
    }
    // make sure that all related bean definitions are reloaded
    if (propertiesReloaded) {
      // No link between a properties file and the XML files using it is kept here, so every
      // monitored XML is scheduled once any property resource changes.
      List<XmlBeanDefinitionResource> monitoredXmls = reloader
          .getJrDefaultListableBeanFactory().getBeanFactoryData()
          .getMonitoredXmls();
      for (XmlBeanDefinitionResource monitoredXml : monitoredXmls) {
        monitoredXml.scheduleForReloading();
      }
    }
    return propertiesReloaded;
  }
  
  public static boolean reprocessPropertyConfigurers(JrBeanReloader reloader, JrDefaultListableBeanFactory beanFactory) {
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) return false;
    
    // Collect configuration beans
    List<PropertyResourceConfigurer> beans = new ArrayList<PropertyResourceConfigurer>();
    // Identity keys keep configurers apart even if their equals or hashCode would treat two of
    // them as the same.
    Map<PropertyResourceConfigurer, String> beanToName = new IdentityHashMap<PropertyResourceConfigurer, String>();
    String[] beanNames = beanFactory.getBeanNamesForType(PropertyResourceConfigurer.class, true, false);
    for (String name : beanNames) {
      PropertyResourceConfigurer bean = (PropertyResourceConfigurer) beanFactory.getBean(name, BeanFactoryPostProcessor.class);
      beans.add(bean);
      beanToName.put(bean, name);
    }

    boolean changed = false;
    Map<PropertyResourceConfigurer, Properties[]> beanToProps = new IdentityHashMap<PropertyResourceConfigurer, Properties[]>();

    // Store local properties and run
    for (PropertyResourceConfigurer bean : beans) {
      String name = beanToName.get(bean);
      log.echo("Reconfiguring property bean '" + name + "' [" + bean.getClass().getName() + "]");

      // Reloading happens before the snapshot below, so a JrReloadablePropertiesLoader has reread
      // its sources before localProperties are captured.
      reload(bean);

      // Keep the current local properties for later comparison and restore
      Properties[] localProperties = getProperties(bean);
      // The reloader's flag limits configureBean to the first pass for each bean and name; later
      // passes skip re-injection of the bean's own definition values.
      if (!reloader.isReconfigured(bean, name)) {
        reloader.setReconfigured(bean, name);

        // Inject to Bean before Post Processing
        beanFactory.configureBean(bean, name);
      }
      beanToProps.put(bean, localProperties);
    }

    // Prepend known configurers and re-run postProcessBeanFactory
    Collection<PropertyResourceConfigurer> known = reloader.getPropertyResourceConfigurers();
    // Configurers held by the reloader are reloaded and snapshotted the same way. They are then
    // put ahead of the bean configurers, so they post-process the factory first.
    for (PropertyResourceConfigurer bean : known) {
      reload(bean);
      beanToProps.put(bean, getProperties(bean));
    }
    beans.addAll(0, known);

    for (PropertyResourceConfigurer bean : beans) {
      // Reloader-held configurers were never put into beanToName, so their name is null; it is
      // only used in log messages.
      String name = beanToName.get(bean);
      Properties[] localProperties = beanToProps.get(bean);
      try {
        // The monitor section is keyed by the configurer's identity string, and the finally block
        // exits it even when post-processing throws.
        MonitorUtil.enter("reload-properties-" + MiscUtil.identityToString(bean));

        bean.postProcessBeanFactory(beanFactory);
        Properties[] newProperties = getProperties(bean);
        // Arrays.equals compares length and then each Properties by content, so any added, removed
        // or changed entry counts; two empty arrays are equal.
        boolean isDifferent = isDifferent(localProperties, newProperties);
        if (log.isTraceEnabled() && isDifferent) {
          logChangedProperties(localProperties, newProperties);
        }
        // changed accumulates across all configurers. A configurer that throws goes to the restore
        // path instead and never adds to it.
        changed |= isDifferent;
      } catch (Exception e) {
        handleErrorAndRestoreState(beanFactory, name, bean, localProperties, e);
      } finally {
        MonitorUtil.exit("reload-properties-" + MiscUtil.identityToString(bean));
      }
    }

    return changed;
  }

  private static void reload(PropertyResourceConfigurer bean) {
    if (bean instanceof JrReloadablePropertiesLoader) {
      ((JrReloadablePropertiesLoader) bean).__reload();
    }
  }

  private static boolean isDifferent(Properties[] localProperties, Properties[] newProperties) {
    // Both arguments come from getProperties, which never returns null, so an unset field compares
    // as an empty array.
    return !Arrays.equals(localProperties, newProperties);
  }

  private static void handleErrorAndRestoreState(ConfigurableListableBeanFactory beanFactory, String name, PropertyResourceConfigurer bean, Properties[] localProperties,
      Exception e) {
    log.warnEcho("Failed to reconfigure a bean factory related to PropertyResourceConfigurer '" + name + "' Trying to revert Properties to last successful state.");
    log.warn("BeanFactory postprocessing failed: name: " + name + ", factory: " + beanFactory, e);

    // Restoring the snapshot is tried only when the snapshot had properties and the failed run
    // left the field empty. If the retry succeeds, the method returns at once.
    if (localProperties.length > 0) {
      Properties[] newProperties = getProperties(bean);
      if (newProperties.length == 0) {
        log.info("Let's try re-init with " + localProperties.length + " old local props");
        setProperties(bean, localProperties);
        try {
          bean.postProcessBeanFactory(beanFactory);
          return;
        } catch (Exception e2) {
          // Ignored, try with no cached values
        }
      }
    }

    // This is the last attempt, reached when no restore was possible or the restore retry failed.
    // An exception here is not caught and propagates out of reprocessPropertyConfigurers.
    try {
      MonitorUtil.enter("reload-properties-failed-" + MiscUtil.identityToString(bean));
      bean.postProcessBeanFactory(beanFactory);
    } finally {
      MonitorUtil.exit("reload-properties-failed-" + MiscUtil.identityToString(bean));
    }
  }

  /**
   * Returns an empty array, never null, both when the field is unset and when reflection fails, so
   * callers can compare arrays and read their length without null checks.
   */
  private static Properties[] getProperties(PropertyResourceConfigurer bean) {
    Properties[] result = null;
    try {
      // localProperties is a private field declared on PropertiesLoaderSupport, which
      // PropertyResourceConfigurer extends, so it is looked up there rather than on the bean's own
      // class.
      Field field = PropertiesLoaderSupport.class.getDeclaredField("localProperties");
      field.setAccessible(true);

      result = (Properties[]) field.get(bean);
      if (result == null) {
        result = new Properties[0];
      }
    } catch (Exception e) {
      log.error(e);
      result = new Properties[0];
    }
    return result;
  }

  private static void setProperties(PropertyResourceConfigurer bean, Properties[] properties) {
    Class<?> klass = PropertiesLoaderSupport.class;
    try {
      Field field = klass.getDeclaredField("localProperties");
      field.setAccessible(true);

      // Failures are only logged, so the caller's retry then runs with whatever the field already
      // held.
      field.set(bean, properties);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Re-processing {@link PropertyResourceConfigurer} brings duplicated
   * registrations of {@link StringValueResolver} instances because they are not
   * removed from {@link JrDefaultListableBeanFactory#getEmbeddedValueResolvers()}
   * This method removes all resolvers except the default ones.
   */
  public static void cleanValueResolverCache(
      JrDefaultListableBeanFactory beanFactory) {
    List<StringValueResolver> resolvers = beanFactory
        .getEmbeddedValueResolvers();
    if (resolvers == null) return;
    // Candidates go into a separate list and are removed afterwards, so the resolvers list is not
    // modified while it is being iterated.
    List<StringValueResolver> toBeRemoved = new ArrayList<StringValueResolver>(
        resolvers.size());
    for (StringValueResolver resolver : resolvers) {
      if (!isDefaultResolver(resolver)) {
        toBeRemoved.add(resolver);
      }
    }
    resolvers.removeAll(toBeRemoved);
  }

  private static boolean isDefaultResolver(Object resolver) {
    // Default resolvers are recognized as nested or anonymous classes of
    // AbstractApplicationContext. Every other resolver is removed.
    String resolverClass = resolver.getClass().getName();
    return resolverClass
        .startsWith("org.springframework.context.support.AbstractApplicationContext$");
  }

  private static Map<String, MonitoredResource> getMonitoredPropertyResources(
      JrDefaultListableBeanFactory bf) {
    return bf.getBeanFactoryData().getMonitoredPropertyResources();
  }

  private static void logChangedProperties(Properties[] localProperties, Properties[] newProperties) {
    // Null arrays become empty sets, and equal Properties collapse into one entry because HashSet
    // relies on Properties equality.
    Set<Properties> oldSet = localProperties != null ? new HashSet<Properties>(Arrays.asList(localProperties)) : Collections.<Properties> emptySet();
    Set<Properties> newSet = newProperties != null ? new HashSet<Properties>(Arrays.asList(newProperties)) : Collections.<Properties> emptySet();

    Set<Properties> intersection = new HashSet<Properties>(oldSet);
    intersection.retainAll(newSet);

    // Union minus intersection gives the symmetric difference. For example, old {A,B} and new
    // {B,C} give {A,C}, covering both removed and added Properties.
    Set<Properties> changed = new HashSet<Properties>(oldSet);
    changed.addAll(newSet);
    changed.removeAll(intersection);
    
    log.trace("Properties difference = {}", changed);
  }
}
