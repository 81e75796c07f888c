/*
 * Rewrites a Spring injection-metadata class with Javassist so that it answers getInjectedElements
 * and implements JrInjectionMetadata. It then, only if the pool can resolve
 * CommonAnnotationBeanPostProcessor$LookupElement, rewrites the inject calls inside the class's
 * own inject method so that they depend on JrBeanReloader state. The caching policy is built from
 * that same LookupElement name, because whether the second step runs depends on it.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrInjectionMetadata;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes injected fields visible to JrBeanReloader
 */
public class InjectionMetadataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Names registered here are only for the Javassist compiler to resolve in the source strings
    // below; java.util supplies Collection and HashSet.
    cp.importPackage("org.springframework.context.annotation.CommonAnnotationBeanPostProcessor");
    cp.importPackage("java.util");

    try {
      // The class has one of two layouts: a single injectedElements field, or separate
      // injectedFields and injectedMethods collections that the else branch merges into a HashSet,
      // where an element in both appears once and order is lost.
      if(JavassistUtil.hasDeclaredField(ctClass, "injectedElements")) {
        // An already declared getter is kept as is, since adding a second method with the same
        // signature would fail.
        if(!JavassistUtil.hasDeclaredMethod(ctClass, "getInjectedElements")) {
          // Returns the field itself rather than a copy, so callers see the live collection.
          ctClass.addMethod(CtNewMethod.make(
              "public Collection getInjectedElements() { " +
                  "return injectedElements; " +
              "}",
          ctClass));
        }
      } else {
        // concat injected fields and methods
        ctClass.addMethod(CtNewMethod.make(
            "public Collection getInjectedElements() { " +
              "HashSet set = new HashSet();" +
              "set.addAll(injectedFields);" +
              "set.addAll(injectedMethods);" +
              "return set;" +
            "}",
        ctClass));
      }

      // Reached only if the getter step did not throw, so the interface is never added without its
      // method.
      ctClass.addInterface(cp.get(JrInjectionMetadata.class.getName()));
    } catch(Exception ex) {
      // The failure is logged and swallowed so that the inject patch below is still attempted.
      LoggerFactory.getLogger("Spring").warn("JrInjectionMetadata failure: " + ex.getMessage());
    }

    // The replacement code names LookupElement in an instanceof check, so without that class it
    // could not compile; the method returns untouched.
    if(cp.getOrNull("org.springframework.context.annotation.CommonAnnotationBeanPostProcessor$LookupElement") == null) {
      return;
    }

    // Patch CommonAnnotationBeanPostProcessor.LookupElement.inject()
    // so that while bean definitions are reloaded the injection is skipped
    // when the scoped bean to inject could not be created
    try {
      // Only the class's own inject is edited, and within it only calls also named inject; a
      // missing method lands in the NotFoundException catch.
      ctClass.getDeclaredMethod("inject").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if("inject".equals(m.getMethodName())) {
            // $0 is the call's target and $1 to $3 its arguments. Outside reloading, or for any
            // target that is not a LookupElement, the call runs unchanged. Otherwise it runs only
            // if checkPropertySkipping($3) is false and getResourceToInject($1, $2) is not
            // SCOPED_BEAN_CREATION_FAILURE. The finally makes sure exitScopedBeanAware pairs with
            // enterScopedBeanAware even when the check or the call throws.
            m.replace(
                "if (!" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions() " +
                  "|| !($0 instanceof org.springframework.context.annotation.CommonAnnotationBeanPostProcessor.LookupElement)) {" +
                  " $_ = $proceed($$);" +
                "}" +
                "else {" +
                " " + JrBeanReloader.class.getName() + ".enterScopedBeanAware();" +
                " try {" +
                "   if (!$0.checkPropertySkipping($3) && $0.getResourceToInject($1, $2) != " + JrBeanReloader.class.getName() + ".SCOPED_BEAN_CREATION_FAILURE) $_ = $proceed($$);" +
                " } finally {" +
                "   " + JrBeanReloader.class.getName() + ".exitScopedBeanAware();" +
                " }" +
                "}");
          }
        }
      });
    } catch(NotFoundException ex) {
      // There is just no such method - skip it
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key depends on the LookupElement class, matching the early return in process.
    return CachingPolicy.keyOnClasses(cp, new String[] { "org.springframework.context.annotation.CommonAnnotationBeanPostProcessor$LookupElement" });
  }
}
