/*
 * Rewrites invokeInitMethods so that each invoke call inside it is skipped when JrBeanReloader
 * reports that bean definitions are reloading and the reflected method behind the call carries
 * @PostConstruct. In every other case the call runs as before.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skip @PostConstruct methods on bean change
 */
public class LifecycleMetadataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // There is no NotFoundException catch here, so a class without invokeInitMethods makes process
    // throw to its caller.
    ctClass.getDeclaredMethod("invokeInitMethods").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if("invoke".equals(m.getMethodName())) {
          // $0 is the element whose getMethod gives the reflected method checked for the
          // annotation. When the call is skipped, $_ keeps its default value.
          m.replace(
              "if (!" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions() " +
              "  || $0.getMethod().getAnnotation(javax.annotation.PostConstruct.class) == null) {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }
}
