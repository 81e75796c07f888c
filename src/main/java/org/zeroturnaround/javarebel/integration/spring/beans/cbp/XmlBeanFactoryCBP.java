/*
 * Appends code to each constructor that calls super. The code gets the JrBeanReloader from the
 * instance, cast to JrDefaultListableBeanFactory. Unless MonitorUtil reports
 * created_through_appcontext as active, it marks the reloader as no longer Spring-initializing;
 * otherwise it only logs that reloading will wait for the application context.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes bean factory wait for application context to finish initializing
 * before enabling reloading.
 */
public class XmlBeanFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These let the inserted code name MonitorUtil and LoggerFactory without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    //for every constructor, fix that it waits for application context to finish initializing before enabling reloading
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : cs) {
      // A constructor that delegates to this(...) ends up in a super-calling one that is already
      // patched, so patching it too would run the code twice.
      if (constructor.callsSuper()) {
        patch(constructor);
      }
    }
  }

  private void patch(CtConstructor constructor) throws CannotCompileException {
    // The cast needs the instance to be a JrDefaultListableBeanFactory at run time. A null
    // reloader makes the code do nothing, and without the finally flag it runs only when the
    // constructor completes normally.
    constructor.insertAfter(new StringBuilder().append(JrBeanReloader.class.getName()).append(" reloader = ((")
        .append(JrDefaultListableBeanFactory.class.getName())
        .append(")$0).getReloader();").append(
            "if (reloader != null) {" +
            "  if (!MonitorUtil.isActive(\"")
                .append("created_through_appcontext")
                .append("\")) {" +
            "    reloader.setSpringInitializing(false);" +
            "  } else {" +
            "    LoggerFactory.getLogger(\"Spring\").info(\"XmlBeanFactory \" + reloader.getId() + " +
            "    \" will wait for AppContext to finish initializing before enabling reloading.\");" +
            "  }" +
            "}").toString());
  }
}
