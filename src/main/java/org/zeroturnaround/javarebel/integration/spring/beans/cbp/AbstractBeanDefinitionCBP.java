/*
 * Makes Spring's AbstractBeanDefinition implement JrBeanDefinition by adding a volatile scanned
 * flag, a used-constructor-signature field, accessors for both and an empty
 * clearResolvedConstructorArguments. It also rewrites equals so that definitions compared during a
 * reload match more loosely. When a resourceDescription field exists, a reload copies the other
 * definition's description into this one before comparing. While JrBeanReloader reports a
 * comparison in progress, super.equals counts as true and bean class names are cut at CGLIB
 * enhancer markers, so a proxy class name matches its base class name.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractBeanDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanDefinition.class.getName()));
    // Volatile, so a change made by one thread is seen by others without locking.
    ctClass.addField(CtField.make("private volatile boolean __scanned = false;", ctClass));
    ctClass.addField(CtField.make("private String jrUsedConstructorSignature = null;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isScanned() {"
                                     + "  return __scanned;"
                                     + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setScanned(boolean b) {"
                                     + "  __scanned = b;"
                                     + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setUsedConstructorSignature(String signature) {"
                                     + "  jrUsedConstructorSignature = signature;"
                                     + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public String getUsedConstructorSignature() {"
                                     + "  return jrUsedConstructorSignature;"
                                     + "}", ctClass));
    // Empty body: the interface method exists, but clearing does nothing on this class.
    ctClass.addMethod(CtNewMethod.make("public void clearResolvedConstructorArguments() {"
        + "  " // nothing
        + "}", ctClass));

    try {
      // Used only as an existence probe; NotFoundException leaves equals without the
      // description-copying prologue.
      ctClass.getDeclaredField("resourceDescription");
      cp.importPackage("org.springframework.beans");
      cp.importPackage("org.springframework.beans.factory.support");
      // Changes this object's state inside equals: the descriptions are made equal first, so a
      // different source resource alone cannot make the comparison fail during a reload.
      ctClass.getDeclaredMethod("equals").insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions() && $1 instanceof AbstractBeanDefinition)"
                                                     + "  resourceDescription = ((AbstractBeanDefinition) $1).resourceDescription;");
    } catch (NotFoundException e) {
    }

    CtMethod equals = JavassistUtil.getDeclaredMethod(ctClass, "equals");
    
    // A null result means no declared equals, and the instrumentation is skipped.
    if (equals != null) {
      equals.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // Only calls to the superclass's equals are replaced; other equals calls inside the
            // method are left as they are.
            if ("equals".equals(m.getMethodName()) && m.isSuper()) {
              m.replace(
                "if (org.springframework.beans.JrBeanReloader#isComparingBeanDefinitions()) {"
              + "  $_ = true;"
              + "}"
              + "else {"
              + "  $_ = $proceed($$);"
              + "}"
              );
            } else if ("getBeanClassName".equals(m.getMethodName())) {
              // A name containing one of the three markers after its first character is cut at the
              // marker's first occurrence, so an enhanced Foo class compares as Foo; a marker at
              // index 0 is left alone.
              m.replace(
                "if (org.springframework.beans.JrBeanReloader#isComparingBeanDefinitions()) {"
              + "  $_ = $proceed($$);"
              + "  if ($_ != null) {"
              + "   if ($_.indexOf(\"$$EnhancerBySpringCGLIB$\") > 0) {"
              + "      $_ = $_.substring(0, $_.indexOf(\"$$EnhancerBySpringCGLIB$\"));"
              + "   }"
              + "   if ($_.indexOf(\"$$EnhancerByCGLIB$\") > 0) {"
              + "     $_ = $_.substring(0, $_.indexOf(\"$$EnhancerByCGLIB$\"));"
              + "   }"
              + "   if ($_.indexOf(\"$$SpringCGLIB$\") > 0) {"
              + "     $_ = $_.substring(0, $_.indexOf(\"$$SpringCGLIB$\"));"
              + "   }"
              + "  } "
              + "}"
              + "else {"
              + "  $_ = $proceed($$);"
              + "}"
              );

            }
          }
        }
      );
    }
  }
}
