package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * The definition that Spring makes for a @Bean method carries its configuration class in the
 * attribute that the reloader reads. The beans of configuration classes that cannot be reloaded
 * (Spring's own, in jars) are framework internal beans.
 */
public class ConfigurationClassBeanDefinitionReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source use short names: ClassUtils, AnnotatedBeanDefinition,
    // ReloaderFactory and JrDefaultListableBeanFactory.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.annotation");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    // In the replaced call, $1 is the bean name and $2 the definition. registry and resourceLoader
    // are fields of the patched reader.
    ctClass.getDeclaredMethod("loadBeanDefinitionsForBeanMethod").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("registerBeanDefinition".equals(m.getMethodName())) {
          // The configuration class is resolved and set as an attribute before $proceed registers
          // the definition. The class comes from the metadata's class name, loaded through the
          // resource loader's class loader.
          m.replace("{" +
              "  Class c = ClassUtils.resolveClassName(((AnnotatedBeanDefinition) $2).getMetadata().getClassName(), resourceLoader.getClassLoader());" +
              "  $2.setAttribute(\"com.zeroturnaround.jrebel.spring.configuration.class\", c);" +
              "  if (!ReloaderFactory.getInstance().isReloadableClass(c) && registry instanceof JrDefaultListableBeanFactory) {" +
              "    ((JrDefaultListableBeanFactory) registry).addFrameworkInternalBeanName($1);" +
              "  }" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }
}
