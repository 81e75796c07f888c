/*
 * Makes equality of the processed class compare bean names through JrBeanReloader.processBeanName.
 * If the class declares equals, each beanName read inside it is wrapped. Otherwise a complete
 * equals is generated that applies the same rule.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanDefinitionHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod equalsMethod = ctClass.getDeclaredMethod("equals");
      equalsMethod.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.isReader() && "beanName".equals(f.getFieldName())) {
            // $proceed($$) performs the original field read, and its value passes through
            // processBeanName before equals uses it.
            f.replace("$_ = "+JrBeanReloader.class.getName()+".processBeanName($proceed($$));");
          }
        }
      });
    } catch (NotFoundException ne) {
      // These imports let the generated source use the short names BeanDefinitionHolder and
      // ObjectUtils.
      cp.importPackage("org.springframework.beans.factory.config");
      cp.importPackage("org.springframework.util");
      // Generated equals: the same reference gives true and a non-holder gives false. Otherwise
      // the bean definitions must be equal, the processed bean names equal, and the aliases
      // null-safe equal. Both names pass through processBeanName, so the rule is symmetric.
      ctClass.addMethod(CtNewMethod.make("" +
        "public boolean equals(Object other) { " +
        " if (this == other) { " +
        "   return true; " +
        " } " +
        " if (!(other instanceof BeanDefinitionHolder)) { " +
        "   return false; " +
        " } " +
        " BeanDefinitionHolder otherHolder = (BeanDefinitionHolder)other; " +
        " return (((Object)this.beanDefinition).equals(otherHolder.beanDefinition)) && " +
        "   ("+JrBeanReloader.class.getName()+".processBeanName(this.beanName).equals("+JrBeanReloader.class.getName()+".processBeanName(otherHolder.beanName))) && " +
        "   (ObjectUtils.nullSafeEquals(this.aliases, otherHolder.aliases));}", ctClass));
    }
  }
}
