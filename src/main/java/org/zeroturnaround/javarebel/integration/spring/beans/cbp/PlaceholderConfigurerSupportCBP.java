/*
 * Wraps doProcessProperties in a catch for Exception. The handler logs the configurer's identity,
 * bean name, resource locations, owning factory and ignoreUnresolvablePlaceholders flag, then
 * rethrows the same exception, so callers still see the failure.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds exception logging to the PropertyPlaceholderConfigurer if failed to process properties.
 **/
public class PlaceholderConfigurerSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("java.util");
    // If locations is null, the log shows "[]". beanName, beanFactory and
    // ignoreUnresolvablePlaceholders are used directly, so the class must declare or inherit them
    // for this to compile. getDeclaredMethod throws if doProcessProperties is absent.
    ctClass.getDeclaredMethod("doProcessProperties").addCatch(
      "{" +
      // 'locations' is read through reflection
      " Object[] resources = (Object[])ReflectionUtil.getFieldValue(this ,\"locations\");" +
      " String locations = \"[]\";" +
      " if (resources != null) {" +
      "  locations = Arrays.toString(resources);" +
      " }" +
      " LoggerFactory.getLogger(\"Spring\").error(\"Exception caught in PCS: {} name '{}' locations: {} of factory '{}' ignoreUnresolvablePlaceholders: '{}'\", " +
      "        new Object[] { MiscUtil.identityToString(this), beanName, locations, MiscUtil.identityToString(beanFactory), String.valueOf(ignoreUnresolvablePlaceholders) });" +
      " throw $e;" +
      "}",
      classPool.get("java.lang.Exception"));
  }

}
