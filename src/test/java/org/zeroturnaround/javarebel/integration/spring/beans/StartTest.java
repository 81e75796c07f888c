/*
 * Checks that the plug-in's processors patch Spring's classes as they load. One test defines each
 * patched class again in a class loader with no parent, so the transformer runs its processors on
 * every one, and fails if any processor printed a failure. The other test checks that a plain
 * DefaultListableBeanFactory and an XmlBeanFactory both carry a reloader. It also checks when that
 * reloader reports itself initialized.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * The agent starts the plug-in, whose processors patch Spring as it loads.
 */
@SuppressWarnings("deprecation")
public class StartTest extends ReloadTestSupport {

  /**
   * Class names relative to org.springframework; index 3 must stay DefaultListableBeanFactory,
   * because the first test checks that entry by position.
   */
  static final String[] PATCHED = {
    "beans.factory.support.DefaultSingletonBeanRegistry", "beans.factory.support.AbstractBeanFactory",
    "beans.factory.support.AbstractAutowireCapableBeanFactory", "beans.factory.support.DefaultListableBeanFactory",
    "beans.factory.xml.XmlBeanFactory", "beans.factory.xml.XmlBeanDefinitionReader",
    "beans.factory.support.AbstractBeanDefinition", "beans.factory.support.RootBeanDefinition",
    "beans.factory.support.BeanDefinitionReaderUtils", "beans.factory.support.BeanDefinitionValueResolver",
    "beans.factory.support.SimpleInstantiationStrategy", "beans.factory.config.BeanDefinitionHolder",
    "beans.factory.config.TypedStringValue", "beans.factory.config.PropertyResourceConfigurer",
    "beans.factory.config.PlaceholderConfigurerSupport",
    "beans.factory.config.PropertiesFactoryBean", "context.support.PropertySourcesPlaceholderConfigurer",
    "beans.MutablePropertyValues", "beans.CachedIntrospectionResults",
    "beans.factory.annotation.AutowiredAnnotationBeanPostProcessor",
    "beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredFieldElement",
    "beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement",
    "beans.factory.annotation.InjectionMetadata", "beans.factory.annotation.InjectionMetadata$InjectedElement",
    "beans.factory.annotation.InitDestroyAnnotationBeanPostProcessor$LifecycleMetadata",
    "context.annotation.ConfigurationClassBeanDefinitionReader"};

  @Test
  public void everyProcessorAppliesToSpringWithoutAnError() throws Exception {
    List<URL> urls = new ArrayList<URL>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      urls.add(new File(entry).toURI().toURL());
    }
    // A null parent bypasses the Spring classes the application loader already holds, so each name
    // is defined anew and passes through the transformer.
    final ClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), null);
    final List<Class<?>> loaded = new ArrayList<Class<?>>();
    String printed = printed(new Step() {
      public void run() throws Exception {
        for (String name : PATCHED) {
          // Passing false defines the class without running its static initializer; the processors
          // still run, because transformers act when a class is defined.
          loaded.add(Class.forName("org.springframework." + name, false, fresh));
        }
      }
    });

    // Integration.process echoes "Processor ... failed for class ..." on any throwable, so no
    // "failed" text means every processor ran without an error.
    assertFalse(printed, printed.contains("failed"));
    // The supertype is looked up through the fresh loader because the test's own
    // JrDefaultListableBeanFactory is a different class from the one the re-defined copy inherits.
    assertTrue(fresh.loadClass(JrDefaultListableBeanFactory.class.getName()).isAssignableFrom(loaded.get(3)));
  }

  @Test
  public void eachFactoryGetsAReloaderThatEnablesReloadingOncePreInstantiateSingletonsRan() throws Exception {
    File xml = write("beans.xml", beans("").replace("<context:annotation-config/>", ""));
    DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
    new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new FileSystemResource(xml));
    // The cast only succeeds because the processors made DefaultListableBeanFactory a
    // JrDefaultListableBeanFactory at load time.
    JrBeanReloader reloader = ((JrDefaultListableBeanFactory) factory).getReloader();
    // Loading definitions alone does not count as the pre-instantiation call.
    assertFalse(reloader.isPreInstantiateSingletonsCalled());

    factory.preInstantiateSingletons();
    assertTrue(reloader.isInitialized() && reloader.isPreInstantiateSingletonsCalled());

    // XmlBeanFactory loads its definitions in its constructor, and preInstantiateSingletons is
    // never called on it here, yet its reloader is already initialized.
    XmlBeanFactory xmlFactory = new XmlBeanFactory(new FileSystemResource(xml));
    assertTrue(((JrDefaultListableBeanFactory) xmlFactory).getReloader().isInitialized());
  }
}
