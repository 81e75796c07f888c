package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.Map;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Lets a reload pass reuse an inner bean whose definition did not change, instead of creating it
 * again.
 */
public class InnerBeanTracker {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * The inner bean created last under a name, with the definition it was created from.
   */
  public static class BeanHolder {
    final RootBeanDefinition definition;
    final Object bean;

    BeanHolder(RootBeanDefinition definition, Object bean) {
      this.definition = definition;
      this.bean = bean;
    }
  }

  /**
   * During a reload pass, the inner bean created before under this name when its definition is
   * unchanged; null otherwise.
   */
  public static Object beforeBeanCreated(Object beanFactory, String innerBeanName, RootBeanDefinition definition) {
    // Outside a reload pass every inner bean is created anew. Factories of another type keep no
    // holders.
    if (!JrBeanReloader.isReloadingBeanDefinitions() || !(beanFactory instanceof JrDefaultListableBeanFactory)) {
      return null;
    }
    Map<String, BeanHolder> holders = ((JrDefaultListableBeanFactory) beanFactory).getBeanFactoryData().getInnerBeanHolders();
    BeanHolder holder;
    // The holders are read and written only under the map's own lock.
    synchronized (holders) {
      holder = holders.get(innerBeanName);
    }
    // Attributes are left out of the comparison; any other difference in the definition means a
    // new instance.
    if (holder == null || !JrBeanReloader.compareBeanDefinitionIgnoringAttributes(definition, holder.definition)) {
      return null;
    }
    log.info("Reusing unchanged inner bean '{}'", innerBeanName);
    return holder.bean;
  }

  /**
   * Every created inner bean is recorded, in a reload pass or not, and replaces the holder kept
   * under that name. A null bean leaves the older holder in place.
   */
  public static void afterBeanCreated(Object beanFactory, String innerBeanName, RootBeanDefinition definition, Object bean) {
    if (bean == null || !(beanFactory instanceof JrDefaultListableBeanFactory)) {
      return;
    }
    Map<String, BeanHolder> holders = ((JrDefaultListableBeanFactory) beanFactory).getBeanFactoryData().getInnerBeanHolders();
    synchronized (holders) {
      holders.put(innerBeanName, new BeanHolder(definition, bean));
    }
  }
}
