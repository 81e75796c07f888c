package org.springframework.beans;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.util.StringValueResolver;

/**
 * The methods that the processors add to Spring's DefaultListableBeanFactory and its superclasses;
 * DefaultListableBeanFactoryCBP makes the factory implement this interface.
 */
public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory {

    public JrBeanReloader getReloader();

    /**
     * Per-factory reload state, such as which configuration bean created which beans and the
     * monitored properties files.
     */
    public JrBeanFactoryData getBeanFactoryData();

    /**
     * Singletons by name, each with the merged definition it was created from.
     */
    public Map<String, BeanWithDefinition> jrGetSingletons();

    public boolean hasSingletonClass(Class<?> klass);

    /**
     * Removes the singleton and hands its disposal over to the reloader's bean disposer.
     */
    public void jrDestroySingleton(String beanName);

    public Map<String, BeanDefinition> jrGetBeanDefinitionMap();

    /**
     * ConfigurationReloaderHolder calls this after destroying the instance, so that the bean is
     * not created again.
     */
    public void jrRemoveBeanDefinition(String beanName);

    public BeanDefinition jrGetMergedLocalBeanDefinition(String name) throws BeansException;

    public String jrTransformedBeanName(String name);

    public Object jrFindAnnotationOnBean(String beanName, Class<?> annotationType);

    public Constructor<?>[] jrDetermineConstructorsFromBeanPostProcessors(Class<?> beanClass, String beanName) throws BeansException;

    public void jrAutowire(String name, Object bean, RootBeanDefinition bd);

    /**
     * Instantiates the given singletons only.
     */
    public void preInstantiateSingletons(List<String> beanNames) throws BeansException;

    public boolean isLocked();

    public Object getBeanFactoryLock();

    public void addFrameworkInternalBeanName(String beanName);

    public boolean isFrameworkInternalBeanName(String beanName);

    public List<StringValueResolver> getEmbeddedValueResolvers();
}
