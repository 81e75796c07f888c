package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.List;
import java.util.Set;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.zeroturnaround.javarebel.spring.JrBeanPostProcessor;

/**
 * Records which JrBeanPostProcessors ran for each bean, so that a bean is created again once one
 * of them is gone from the factory.
 */
public class BeanPostProcessorUtil {

  /**
   * Forgets which post-processors ran for the bean. With no reloader or no bean name, nothing is
   * cleared.
   */
  public static void clearPostProcessors(JrDefaultListableBeanFactory factory, String beanName) {
    JrBeanReloader reloader = factory.getReloader();
    if (reloader != null && beanName != null) {
      reloader.clearPostProcessors(beanName);
    }
  }

  public static void beforePostProcessorRun(JrDefaultListableBeanFactory factory, Object postProcessor) {
    // Nothing is recorded before the run: a post-processor counts once it has run for the bean.
  }

  /**
   * Only JrBeanPostProcessors are recorded. A bean is therefore never created again because some
   * other post-processor was removed.
   */
  public static void afterPostProcessorRun(JrDefaultListableBeanFactory factory, String beanName, Object postProcessor) {
    JrBeanReloader reloader = factory.getReloader();
    if (reloader != null && beanName != null && postProcessor instanceof JrBeanPostProcessor) {
      reloader.registerPostProcessor(beanName, (JrBeanPostProcessor) postProcessor);
    }
  }

  /**
   * True when a JrBeanPostProcessor that ran for the bean is no longer among the factory's bean
   * post-processors.
   */
  public static boolean postProcessorsChanged(JrDefaultListableBeanFactory factory, String beanName, Object bean) {
    JrBeanReloader reloader = factory.getReloader();
    if (reloader == null || bean == null) {
      return false;
    }
    Set<JrBeanPostProcessor> ran = reloader.getPostProcessors(beanName);
    // A bean that no JrBeanPostProcessor ran for never counts as changed.
    if (ran.isEmpty()) {
      return false;
    }
    List<BeanPostProcessor> current = ((AbstractBeanFactory) factory).getBeanPostProcessors();
    for (JrBeanPostProcessor postProcessor : ran) {
      boolean present = false;
      for (BeanPostProcessor candidate : current) {
        // This compares identity, not equals. An equal new instance put in place of the one that
        // ran still counts as gone.
        present |= candidate == postProcessor;
      }
      if (!present) {
        return true;
      }
    }
    return false;
  }
}
