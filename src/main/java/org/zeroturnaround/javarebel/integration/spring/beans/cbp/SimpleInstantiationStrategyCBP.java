/*
 * Patches every instantiate overload so that, after each instantiateClass call inside it, the
 * method's first argument is checked. If that argument is a JrBeanDefinition, it records the
 * string form of instantiateClass's first argument as the used constructor signature.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Records the constructor used to instantiate a bean
 * on its bean definition
 */
public class SimpleInstantiationStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // Returns all overloads with this name; if there are none, the array is empty and nothing is
    // patched.
    CtMethod[] declaredMethods = ctClass.getDeclaredMethods("instantiate");

    // Each overload is patched on its own, with its own local variable.
    for(CtMethod declaredMethod : declaredMethods) {
      instrumentInstantiateMethod(declaredMethod, cp);
    }
  }

  private void instrumentInstantiateMethod(CtMethod instantiateMethod, ClassPool cp) throws CannotCompileException, NotFoundException {
    // Inside a replaced call, $1 means the call's argument, not the enclosing method's. The
    // method's own first argument is therefore saved in a local variable when the method is
    // entered.
    instantiateMethod.addLocalVariable("__beanDefinition", cp.get(BeanDefinition.class.getName()));
    // Runs before the original body, so the local variable is set before any instantiateClass call
    // is reached.
    instantiateMethod.insertBefore(
      "__beanDefinition = $1;");

    instantiateMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls named instantiateClass are wrapped; the original result is stored in $_
        // first, so the returned instance is unchanged.
        if("instantiateClass".equals(m.getMethodName())) {
          // $1 here is instantiateClass's first argument, and its toString output becomes the
          // stored signature. Definitions that are not JrBeanDefinition are left untouched.
          m.replace(
              "$_ = $proceed($$);" +
              "if (__beanDefinition != null && __beanDefinition instanceof org.springframework.beans.JrBeanDefinition) {" +
              "  org.springframework.beans.JrBeanDefinition jrBeanDefinition = (org.springframework.beans.JrBeanDefinition) __beanDefinition;" +
              "  jrBeanDefinition.setUsedConstructorSignature($1.toString());" +
              "}");
        }
      }
    });
  }
}
