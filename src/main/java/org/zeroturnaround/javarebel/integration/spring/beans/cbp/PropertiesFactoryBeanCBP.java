/*
 * Adds the BeanFactoryAware and BeanNameAware interfaces, with setters that store the factory and
 * name in new fields. It also appends a call at the end of afterPropertiesSet that hands the
 * instance, its monitoredResources map, the factory and the name to
 * PropertiesFactoryBeanHelper.registerProperties. Spring calls aware setters before
 * afterPropertiesSet, so the fields are set by then when the bean is container-managed.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.PropertiesFactoryBeanHelper;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the bean aware of its factory and name and registers its properties
 * with monitored resources after initialization
 */
public class PropertiesFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans.factory");

    // Each instance gets its own map, created at construction and passed to the helper on every
    // afterPropertiesSet call; what goes into it is decided by the helper.
    ctClass.addField(CtField.make("private final Map monitoredResources = new HashMap();", ctClass));
    // Stays null if the container never calls setBeanFactory, and is then passed to the helper as
    // null.
    ctClass.addField(CtField.make("private BeanFactory __beanFactory;", ctClass));
    ctClass.addField(CtField.make("private String __beanName;", ctClass));

    // An interface only takes effect together with the method added right after it, so each pair
    // is added together.
    ctClass.addInterface(cp.get(BeanFactoryAware.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public void setBeanFactory(BeanFactory beanFactory) {" +
      "  __beanFactory = beanFactory;" +
      "}",
    ctClass));

    ctClass.addInterface(cp.get(BeanNameAware.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public void setBeanName(String name) {" +
      "  __beanName = name;" +
      "}",
    ctClass));

    // insertAfter without the finally flag, so registration happens only when afterPropertiesSet
    // returns normally; a thrown exception skips it.
    ctClass.getDeclaredMethod("afterPropertiesSet").insertAfter(
      PropertiesFactoryBeanHelper.class.getName() + ".registerProperties($0, monitoredResources, __beanFactory, __beanName);");
  }
}
