package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Provides XmlBeanDefinitionManager with xml files being loaded
 * and skips loading the ones it ignores.
 */
public class XmlBeanDefinitionReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public XmlBeanDefinitionReaderCBP() {
    super();
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod m = ctClass.getDeclaredMethod(
      "loadBeanDefinitions", cp.get(new String[] { "org.springframework.core.io.Resource" }));

    // With asFinally set to true, exitXmlResource also runs when loading throws, so the enter and
    // exit calls stay balanced.
    m.insertAfter(
      XmlBeanDefinitionManager.class.getName() + ".exitXmlResource($0, $1);", true);

    // An ignored resource returns 0 loaded definitions before enterXmlResource is reached. Inserted
    // after the code above, so this early return does not run exitXmlResource either.
    m.insertBefore(
      "if (" + XmlBeanDefinitionManager.class.getName() + ".shouldIgnoreXmlResource($0, $1)) " +
      " return 0;" +
      XmlBeanDefinitionManager.class.getName() + ".enterXmlResource($0, $1);");
  }
}
