/*
 * Rewrites a bean factory post-processor class at load time so a reloadable bean factory can run
 * it again. The class gains the JrBeanFactoryPostProcessor interface and a copy of
 * postProcessBeanFactory named jrPostProcessBeanFactory that takes an extra Map parameter. The
 * original method gets a prologue that registers the instance with the factory's post-processor
 * registry.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.Map;

import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JsfCdiToSpringBeanFactoryPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source use short names such as JrDefaultListableBeanFactory.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans");

    ctClass.addInterface(cp.get(JrBeanFactoryPostProcessor.class.getName()));

    // The copy is taken before the prologue is inserted, so running the copy does not register the
    // instance again. registerScope calls in the copy are rewritten with an empty replacement.
    CtMethod reloadMethod = CtNewMethod.copy(
        ctClass.getDeclaredMethod("postProcessBeanFactory"), "jrPostProcessBeanFactory", ctClass, null);
    reloadMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("registerScope", ""));
    reloadMethod.addParameter(cp.get(Map.class.getName()));
    ctClass.addMethod(reloadMethod);

    // Spring's run on a reloadable factory registers the instance with that factory's
    // post-processor registry, which reruns the copy in each pass.
    ctClass.getDeclaredMethod("postProcessBeanFactory").insertBefore(
        "if ($1 instanceof JrDefaultListableBeanFactory && ((JrDefaultListableBeanFactory) $1).getReloader() != null) {" +
        "  ((JrDefaultListableBeanFactory) $1).getReloader().getPostProcessorRegistry().registerPostProcessor(this);" +
        "}");
  }
}
