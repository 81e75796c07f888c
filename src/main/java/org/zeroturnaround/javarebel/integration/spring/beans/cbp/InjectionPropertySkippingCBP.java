/*
 * Rewrites one method, named at construction, so that each contains call inside it is replaced by
 * a check that getPropertyValue on the same receiver returns non-null. A class without that method
 * is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Skipping injected properties
 */
public class InjectionPropertySkippingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Picks the method to patch; it is also the cache key.
   */
  private final String methodName;

  public InjectionPropertySkippingCBP(String methodName) {
    this.methodName = methodName;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod(methodName).instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Only calls named contains are replaced; every other call in the method stays as it
          // was.
          if("contains".equals(m.getMethodName())) {
            // $0 is the original receiver and $1 its argument, so contains(x) becomes
            // getPropertyValue(x) != null.
            m.replace("$_ = $0.getPropertyValue($1) != null;");
          }
        }
      });
    } catch(NotFoundException ex) {
      // There is just no such method - skip it
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keyed on the method name, since instances built with different names patch different
    // methods.
    return CachingPolicy.withKey(methodName);
  }
}
