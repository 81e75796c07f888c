/*
 * Adds two methods to the processed bean definition class as it loads, each only when the class
 * has what that method needs.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class RootBeanDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    // Adds a stub that returns null when the class has no getResolvedFactoryMethod, so callers can
    // call it on any version of the class.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getResolvedFactoryMethod")) {
      ctClass.addMethod(CtNewMethod.make(
          "public Method getResolvedFactoryMethod() { return null; }",
          ctClass));
    }

    // Added only when the cached-resolution field exists, and the constructorArgumentsResolved
    // reset is included only if that field exists too. The generated source has to compile against
    // this exact class.
    if (JavassistUtil.hasDeclaredField(ctClass, "resolvedConstructorOrFactoryMethod")) {
      ctClass.addMethod(CtNewMethod.make(
          "public void clearResolvedConstructorArguments() { " +
              " resolvedConstructorOrFactoryMethod = null;   " +
              (JavassistUtil.hasDeclaredField(ctClass, "constructorArgumentsResolved") ? "constructorArgumentsResolved = false;" : "") +
              "}",
          ctClass));
    }
  }
}
