/*
 * Instruments inner-bean resolution in the processed class so that inner beans can survive bean
 * definition reloads. It does nothing if resolveInnerBean is not declared. If
 * resolveInnerBeanValue is also declared, that method is instrumented instead. A local jrMbd
 * carries the inner bean's RootBeanDefinition between three rewritten call sites:
 * getMergedBeanDefinition stores it, adaptInnerBeanName reads it, and createBean consults
 * InnerBeanTracker for definitions that are not prototypes.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.beans.InnerBeanTracker;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BeanDefinitionValueResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The generated code names InnerBeanTracker and JrBeanReloader by their short names.
    // JrBeanReloader lives in org.springframework.beans, hence the second import.
    cp.importPackage(InnerBeanTracker.class.getName());
    cp.importPackage("org.springframework.beans");
    
    // resolveInnerBean must exist even when resolveInnerBeanValue is the method actually
    // rewritten.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "resolveInnerBean")) {
      return;
    }
    
    final CtMethod resolveInnerBean;
    if (JavassistUtil.hasDeclaredMethod(ctClass, "resolveInnerBeanValue")) {
      resolveInnerBean = ctClass.getDeclaredMethod("resolveInnerBeanValue");
      // cp.get throws NotFoundException if RootBeanDefinition cannot be found in the pool.
      resolveInnerBean.addLocalVariable("jrMbd", cp.get("org.springframework.beans.factory.support.RootBeanDefinition"));
      // Seeds jrMbd from this method's parameter named mbd, so adaptInnerBeanName has a definition
      // even before any getMergedBeanDefinition call.
      resolveInnerBean.insertBefore("jrMbd = mbd;");
    } else {
      resolveInnerBean = ctClass.getDeclaredMethod("resolveInnerBean");
      resolveInnerBean.addLocalVariable("jrMbd", cp.get("org.springframework.beans.factory.support.RootBeanDefinition"));
      // Here jrMbd starts as null. The adaptInnerBeanName rewrite dereferences it, so it relies on
      // getMergedBeanDefinition having run earlier on that path.
      resolveInnerBean.insertBefore("jrMbd = null;");
    }
    
    
    resolveInnerBean.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("getMergedBeanDefinition".equals(methodName)) {
          // remember the merged bean definition of the inner bean
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  jrMbd = $_;" +
              "}");
        }
        if ("adaptInnerBeanName".equals(methodName)) {
          // keep the original inner bean name unless it is a singleton outside of a bean definition reload
          m.replace("if (jrMbd.isSingleton() && !JrBeanReloader.isReloadingBeanDefinitions()) {" +
              "  $_ = $proceed($$);" +
              "} else {" +
              "  $_ = $1;" +
              "}");
        }
        // $1 is the bean name and $2 the definition. For a singleton, a non-null result from
        // beforeBeanCreated is returned as is. A null result leads to a normal creation, and
        // afterBeanCreated then records the new bean against beanFactory, the processed class's
        // field.
        if ("createBean".equals(methodName)) {
          // reuse tracked non-prototype inner beans instead of creating new ones
          m.replace("if ($2.isPrototype()) {" +
              "  $_ = $proceed($$);" +
              "}" +
              "else {" +
              "  Object existing = InnerBeanTracker.beforeBeanCreated(beanFactory, $1, $2);" +
              "  if (existing != null) {" +
              "    $_ = existing;" +
              "  } else {" +
              "    $_ = $proceed($$);" +
              "    InnerBeanTracker.afterBeanCreated(beanFactory, $1, $2, $_);" +
              "  }" +
              "}");
        }
      }
    });
    
  }
  
}
