/*
 * Rewrites the nullSafeEquals calls inside equals so that, while JrBeanReloader reports that bean
 * definitions are being compared, a failed comparison of targetType is retried by class name. A
 * class without equals is left as is.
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
 * Compares target types by class name while bean definitions are compared.
 */
public class TypedStringValueCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    try {
      // Only nullSafeEquals calls made from within equals are affected.
      ctClass.getDeclaredMethod("equals").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if("nullSafeEquals".equals(m.getMethodName())) {
            // The retry runs only when the first argument is the very reference held in
            // this.targetType, so other field comparisons keep their plain result. A Class gives
            // its getName(), a String is used as is, and anything else gives null. Example: two
            // distinct Class objects both named com.example.Foo, or a Class and the String
            // "com.example.Foo", now compare equal. If either name is null, the original false
            // stands.
            m.replace(
              "boolean result = $proceed($$);" +
              "if (!result && org.springframework.beans.JrBeanReloader#isComparingBeanDefinitions() && $1 == this.targetType) {" +
              "  String name1 = null;" +
              "  String name2 = null;" +
              "  if ($1 instanceof Class) name1 = ((Class)$1).getName();" +
              "  else if ($1 instanceof String) name1 = (String)$1;" +
              "  if ($2 instanceof Class) name2 = ((Class)$2).getName();" +
              "  else if ($2 instanceof String) name2 = (String)$2;" +
              "  if (name1 != null && name2 != null) result = name1.equals(name2);" +
              "}" +
              "$_ = result;");
          }
        }
      });
    } catch(NotFoundException ex) {
      // There is just no such method - skip it
    }
  }
}
