package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrReloadablePropertiesLoader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Lets the configurer of &lt;context:property-placeholder/&gt; drop the property sources of its
 * first run, so that its next run reads its files again.
 */
public class PropertySourcesPlaceholderConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));
    // Spring builds property sources only when the field is null. Clearing it in __reload makes
    // the next postProcessBeanFactory build them again and read the files anew.
    ctClass.addMethod(CtNewMethod.make("public void __reload() {"
                                       + "  propertySources = null;"
                                       + "}",
                                       ctClass));
  }
}
