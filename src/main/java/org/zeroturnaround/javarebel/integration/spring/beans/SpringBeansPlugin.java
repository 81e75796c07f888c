/*
 * Registers, in preinit, the bytecode processors that patch Spring's bean factories, bean
 * definitions, value types, property configurers, autowiring and injection metadata. Each
 * processor goes under the fully qualified name of the one class it patches, with nested classes
 * given by their binary name with '$'. Two classes get two processors each:
 * PropertySourcesPlaceholderConfigurer and
 * AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement. The three prefix constants only
 * shorten the names of Spring's support, config and annotation packages.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractAutowireCapableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractBeanDefinitionCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AbstractBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredAnnotationBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredMethodElementCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredPropertyCacheCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionHolderCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionReaderUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionValueResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.CachedIntrospectionResultsCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.ConfigurationClassBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.DefaultListableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.DefaultSingletonBeanRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.InjectionMetadataCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.InjectionPropertySkippingCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.LifecycleMetadataCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.MutablePropertyValuesCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PlaceholderConfigurerSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertiesFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertyResourceConfigurerCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertySourcesPlaceholderConfigurerCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.SimpleInstantiationStrategyCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.TypedStringValueCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.XmlBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.XmlBeanFactoryCBP;

/**
 * The plug-in's start: registers each processor for the Spring class it patches.
 */
public class SpringBeansPlugin implements Plugin {

  /**
   * Each prefix ends with a dot, so it is joined straight onto a simple class name.
   */
  private static final String SUPPORT = "org.springframework.beans.factory.support.";
  private static final String CONFIG = "org.springframework.beans.factory.config.";
  private static final String ANNOTATION = "org.springframework.beans.factory.annotation.";

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    // The factory classes are registered level by level, from the singleton registry up to
    // DefaultListableBeanFactory. The processors shown here patch methods found with
    // getDeclaredMethod, which finds only methods declared in that exact class, so a method
    // declared at one level needs the processor of that level.
    integration.addIntegrationProcessor(SUPPORT + "DefaultSingletonBeanRegistry", new DefaultSingletonBeanRegistryCBP());
    integration.addIntegrationProcessor(SUPPORT + "AbstractBeanFactory", new AbstractBeanFactoryCBP());
    integration.addIntegrationProcessor(SUPPORT + "AbstractAutowireCapableBeanFactory", new AbstractAutowireCapableBeanFactoryCBP());
    integration.addIntegrationProcessor(SUPPORT + "DefaultListableBeanFactory", new DefaultListableBeanFactoryCBP());
    // XML loading: the legacy XML factory and the reader that parses bean definition files.
    integration.addIntegrationProcessor("org.springframework.beans.factory.xml.XmlBeanFactory", new XmlBeanFactoryCBP());
    integration.addIntegrationProcessor("org.springframework.beans.factory.xml.XmlBeanDefinitionReader", new XmlBeanDefinitionReaderCBP());
    // Definitions themselves, and the helpers that register them, resolve their values and
    // instantiate beans from them.
    integration.addIntegrationProcessor(SUPPORT + "AbstractBeanDefinition", new AbstractBeanDefinitionCBP());
    integration.addIntegrationProcessor(SUPPORT + "RootBeanDefinition", new RootBeanDefinitionCBP());
    integration.addIntegrationProcessor(SUPPORT + "BeanDefinitionReaderUtils", new BeanDefinitionReaderUtilsCBP());
    integration.addIntegrationProcessor(SUPPORT + "BeanDefinitionValueResolver", new BeanDefinitionValueResolverCBP());
    integration.addIntegrationProcessor(SUPPORT + "SimpleInstantiationStrategy", new SimpleInstantiationStrategyCBP());
    // Holders of inner beans and typed string values, the value types that appear inside
    // definitions.
    integration.addIntegrationProcessor(CONFIG + "BeanDefinitionHolder", new BeanDefinitionHolderCBP());
    integration.addIntegrationProcessor(CONFIG + "TypedStringValue", new TypedStringValueCBP());
    // PropertyResourceConfigurerCBP puts a call that registers the configurer's property files
    // ahead of postProcessBeanFactory.
    integration.addIntegrationProcessor(CONFIG + "PropertyResourceConfigurer", new PropertyResourceConfigurerCBP());
    integration.addIntegrationProcessor(CONFIG + "PlaceholderConfigurerSupport", new PlaceholderConfigurerSupportCBP());
    integration.addIntegrationProcessor(CONFIG + "PropertiesFactoryBean", new PropertiesFactoryBeanCBP());
    // PropertySourcesPlaceholderConfigurer gets two processors. The first adds __reload, which
    // drops its property sources so its next run reads them again. The second is the one used for
    // PropertyResourceConfigurer, because this class declares its own postProcessBeanFactory and
    // needs the same inserted call there.
    integration.addIntegrationProcessor("org.springframework.context.support.PropertySourcesPlaceholderConfigurer", new PropertySourcesPlaceholderConfigurerCBP());
    integration.addIntegrationProcessor("org.springframework.context.support.PropertySourcesPlaceholderConfigurer", new PropertyResourceConfigurerCBP());
    // Property value holders and the cached bean introspection results.
    integration.addIntegrationProcessor("org.springframework.beans.MutablePropertyValues", new MutablePropertyValuesCBP());
    integration.addIntegrationProcessor("org.springframework.beans.CachedIntrospectionResults", new CachedIntrospectionResultsCBP());
    // Autowiring: the autowired post-processor and its field and method injection elements.
    integration.addIntegrationProcessor(ANNOTATION + "AutowiredAnnotationBeanPostProcessor", new AutowiredAnnotationBeanPostProcessorCBP());
    // The same processor class is used for both elements, each given the name of the field in
    // which that element keeps its resolved values.
    integration.addIntegrationProcessor(ANNOTATION + "AutowiredAnnotationBeanPostProcessor$AutowiredFieldElement", new AutowiredPropertyCacheCBP("cachedFieldValue"));
    integration.addIntegrationProcessor(ANNOTATION + "AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement", new AutowiredPropertyCacheCBP("cachedMethodArguments"));
    // A second processor on the method element, next to the cache processor above.
    integration.addIntegrationProcessor(ANNOTATION + "AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement", new AutowiredMethodElementCBP());
    // Injection metadata, its elements' property skipping check, and the init and destroy
    // lifecycle metadata.
    integration.addIntegrationProcessor(ANNOTATION + "InjectionMetadata", new InjectionMetadataCBP());
    integration.addIntegrationProcessor(ANNOTATION + "InjectionMetadata$InjectedElement", new InjectionPropertySkippingCBP("checkPropertySkipping"));
    integration.addIntegrationProcessor(ANNOTATION + "InitDestroyAnnotationBeanPostProcessor$LifecycleMetadata", new LifecycleMetadataCBP());
    // Definitions from @Bean methods get their configuration class as an attribute, and those
    // whose configuration class is not reloadable are marked framework internal.
    integration.addIntegrationProcessor("org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader", new ConfigurationClassBeanDefinitionReaderCBP());
    // JoinFaces' post-processor that brings CDI-annotated JSF beans into Spring.
    integration.addIntegrationProcessor("org.joinfaces.annotations.JsfCdiToSpringBeanFactoryPostProcessor", new JsfCdiToSpringBeanFactoryPostProcessorCBP());
  }
}
