package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.PropertyResourceConfigurerHelper;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Has a property resource configurer's files monitored, and the configurer known to the factory,
 * each time it processes a bean factory. Registered for PropertyResourceConfigurer and for the
 * configurers that override its postProcessBeanFactory.
 */
public class PropertyResourceConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The call is inserted before the method body and runs on every call. $1 is the bean factory
    // being processed.
    ctClass.getDeclaredMethod("postProcessBeanFactory").insertBefore(PropertyResourceConfigurerHelper.class.getName() + ".registerPropertiesResources(this, $1);");
  }
}
