/*
 * Rewrites Spring's AbstractAutowireCapableBeanFactory with Javassist as it loads, so that bean
 * creation, property population, autowiring and after-initialization post-processing report to a
 * reloader and behave differently while bean definitions are being reloaded. process imports
 * packages into the class pool so injected source can use short names, then applies the patches in
 * a fixed order. A missing doCreateBean falls back to patching createBean; failures in the
 * populateBean and autowire patches are logged and skipped, while the other steps let exceptions
 * escape. Much of the injected code reaches the reloader only when the factory is a
 * JrDefaultListableBeanFactory with a non-null reloader.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.util.List;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrBeanTypeFilter;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanPostProcessorUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractAutowireCapableBeanFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * Source text, not a logger: it is spliced into injected code, which evaluates it in the patched
   * class to get the "Spring" logger.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Spring\")";
  
  public final static Logger logger = LoggerFactory.getLogger("Spring");
  
  @Override
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    
    // These imports let injected source name classes such as RootBeanDefinition, BeanWrapper and
    // JrRepopulatingBean unqualified, so they must come before any make or insert call.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Not wrapped in a catch, so a missing createBean(String, RootBeanDefinition, Object[]) aborts
    // the whole processing.
    saveSingletons(cp, ctClass);
    
    try {
      patchDoCreateBean(ctClass);
    } catch (NotFoundException e) {
      logger.log("Not applying the patch in AbstractAutowireCapableBeanFactoryCBP, probably an old Spring version.");
      try {
        // Fall back to createBean(beanName, mbd, args)
        CtClass[] signature = {
            cp.get("java.lang.String"),
            cp.get("org.springframework.beans.factory.support.RootBeanDefinition"),
            cp.get(Object[].class.getName())
        };
        // Fallback hook: the same onBeanCreation report, placed after createBean instead of
        // doCreateBean.
        CtMethod m = ctClass.getDeclaredMethod("createBean", signature);
        m.insertAfter(
            "if ($_ != null && " + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0) && ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader() != null) {" +
            "  ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader().onBeanCreation($_, $1, $2);" +
            "}");
      } catch (NotFoundException e2) {
        logger.warn("No 'doCreateBean' nor 'createBean' method found");
      }
    }
    
    try {
      patchPopulateBean(ctClass, cp);
    } catch (Exception e) {
      logger.warn("Can't patch populateBean method.", e);
    }
    
    // Autowire entry points are patched only when the rebel.spring_reload_autowire setting is
    // true.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.spring_reload_autowire")) {
      try {
        patchPublicAutowire(ctClass, cp);
      } catch (Exception e) {
        logger.warn("Can't patch populateBean method.", e);
      }
    }
    
    handleScopedBeanCreationFailure(cp, ctClass);
    
    // Make populateBean public so that it can be invoked from outside the factory.
    CtMethod method = ctClass.getDeclaredMethod("populateBean");
    method.setModifiers(Modifier.setPublic(method.getModifiers()));
    
    // Runs last, after populateBean has already been made public.
    handleBeanPostProcessors(ctClass);
  }

  private void patchPublicAutowire(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("autowireBeanProperties");
    // Before each of the three public autowire methods runs, bean definitions are checked and
    // reloaded when the factory is a JrDefaultListableBeanFactory.
    String reload = "if ($0 instanceof " + JrDefaultListableBeanFactory.class.getName() + ") " + JrBeanReloader.class.getName()
      + ".checkAndReloadBeanDefinitions((" + JrDefaultListableBeanFactory.class.getName() + ") $0);";
    method.insertBefore(reload);
    method = ctClass.getDeclaredMethod("autowireBean");
    method.insertBefore(reload);
    method = ctClass.getDeclaredMethod("autowire");
    method.insertBefore(reload);
  }
  
  private void patchPopulateBean(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    // If createBean(Class) exists, the bean definition variable in configureBean is 'mbd', otherwise 'bd'.
    String rbd;
    try {
      ctClass.getDeclaredMethod("createBean", new CtClass[]{cp.get(Class.class.getName())});
      rbd = "mbd";
    } catch (NotFoundException ex) {
      rbd = "bd";
    }
    final String rootBeanDefinition = rbd;
    ctClass.getDeclaredMethod("configureBean").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Before the populateBean call inside configureBean, every JrPostProcessor among the
        // factory's bean post processors gets beforePopulateBean, only when the definition is a
        // RootBeanDefinition.
        if ("populateBean".equals(m.getMethodName())) {
          m.replace(
            "if (" + rootBeanDefinition + " instanceof RootBeanDefinition) {" +
            "  Iterator it = getBeanPostProcessors().iterator();" +
            "  while (it.hasNext()) {" +
            "    Object candidate = it.next();" +
            "    if (candidate instanceof " + JrPostProcessor.class.getName() + ") {" +
            "      ((" + JrPostProcessor.class.getName() + ")candidate).beforePopulateBean((RootBeanDefinition)" + rootBeanDefinition + ", existingBean, beanName);" +
            "    }" +
            "  }" +
            "}" +
            "$_ = $proceed($$);"
          );
        } else if ("setScope".equals(m.getMethodName())) {
          // During a reload the scope assignment in configureBean is skipped, so the call leaves
          // the definition's scope as it was.
          m.replace(
            "if (!JrBeanReloader.isReloadingBeanDefinitions()) {" +
            "  $_ = $proceed($$);" +
            "}"
          );
        }
      }
    });

    CtMethod method = ctClass.getDeclaredMethod("populateBean");
    // The local carries the reloader found in the prologue to the epilogue inserted after the
    // body.
    method.addLocalVariable("reloader", cp.get(JrBeanReloader.class.getName()));
    // Here $1 is the bean name, $2 the definition and $3 the BeanWrapper: a wrapped
    // JrRepopulatingBean records these three as its populate sources, and the reloader marks the
    // bean as active in its expression dependency registry.
    method.insertBefore(
      "if ($3 != null) {" + 
      "  Object _bean = $3.getWrappedInstance();" +
      "  if (_bean instanceof JrRepopulatingBean) {" +
      "    JrRepopulatingBean repop = (JrRepopulatingBean)_bean;" +
      "    repop.setPopulateSources($1, $2, $3);" +
      "  }" +
      "}" +
      "reloader = null;" +
      "if (" + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0)) {" +
      "  reloader = ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader();" + 
      "  if (reloader != null) {" +
      "    reloader.getExpressionDependencyRegistry().setActiveBeanName(beanName);" +
      "  }" +
      "}"
    );

    // Resets the active bean name once populateBean returns normally.
    method.insertAfter(
      "if (reloader != null) {" +
      "  reloader.getExpressionDependencyRegistry().setActiveBeanName(null);" +
      "}"
    );
  }
  
  private void saveSingletons(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("createBean", cp.get(new String[] {String.class.getName(), RootBeanDefinition.class.getName(), Object[].class.getName()}));
    // Adds an empty jrSaveSingleton to the superclass; createBean then passes each singleton
    // definition's result to it, name and definition included.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void jrSaveSingleton(String name, RootBeanDefinition bd, Object bean) {}", ctClass.getSuperclass()));
    m.insertAfter("if ($2.isSingleton()) jrSaveSingleton($1, $2, $_);");
    
    // jrAutowire repopulates an existing bean from outside: it wraps the bean in a new
    // BeanWrapperImpl, initializes the wrapper as the factory does and calls populateBean.
    ctClass.addMethod(CtNewMethod.make(""
      + "public void jrAutowire(String name, Object bean, RootBeanDefinition bd) {"
      + "  BeanWrapper bw = new BeanWrapperImpl(bean);"
      + "  initBeanWrapper(bw);"
      + "  populateBean(name, bd, bw);"
      + "}", ctClass
    ));
  }
  
  private void patchDoCreateBean(CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    CtMethod m =  ctClass.getDeclaredMethod("doCreateBean");
    // During a reload, a definition whose bean class JrBeanTypeFilter rejects makes doCreateBean
    // log and return null; an IllegalStateException raised while reading the class is swallowed
    // and creation goes on.
    m.insertBefore(""
        + LOG + ".trace(\"Creating instance of bean {} {}\", $1, $2);"
        + "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {"
        + "  try {"
        + "    if ($2 != null && $2.getBeanClass() != null) { "
        + "       if (!" + JrBeanTypeFilter.class.getName() + ".isReloadable($2.getBeanClass())) {"
        +               LOG + ".echo(\"Skipping reloading of bean; name = \" + $1 + \" ; class = \" + $2.getBeanClass().getName());"
        + "        return null;" 
        + "      }" 
        + "    }" 
        + "  } catch (IllegalStateException e) {}"
        + "}"
    );
    
    // Each non-null created bean is reported to the reloader's onBeanCreation with its name and
    // definition.
    m.insertAfter("if ($_ != null && " + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0) && ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader() != null) {" +
                  "  ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader().onBeanCreation($_, $1, $2);" +
                  "}");
  }
  
  private void handleScopedBeanCreationFailure(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    // Without resolveValueIfNecessary(Object, Object) on BeanDefinitionValueResolver,
    // applyPropertyValues stays unpatched.
    if (! hasResolveValueIfNecessary(cp)) {
      return;
    }
    
    // Brackets the resolver call with enterScopedBeanAware and exitScopedBeanAware; the finally
    // block runs the exit even when resolution throws.
    ctClass.addMethod(CtNewMethod.make(""
        + "private Object jrResolveValueIfNecessary(BeanDefinitionValueResolver valueResolver, Object pv, Object originalValue) {  "
        + JrBeanReloader.class.getName() + ".enterScopedBeanAware();"
        + "  try {"
        + "    return valueResolver.resolveValueIfNecessary(pv, originalValue);"
        + "  }"
        + "  finally {"
        + "    " + JrBeanReloader.class.getName() + ".exitScopedBeanAware();"
        + "  }"
        + "}",
        ctClass)
    );
    
    CtMethod m = ctClass.getDeclaredMethod("applyPropertyValues");
    // The flag carries a failed scoped resolution from the resolver call to the next List.add in
    // the same method.
    m.addLocalVariable("__remove", CtClass.booleanType);
    
    m.insertBefore("__remove = false;");
    
    m.instrument(
        new ExprEditor() {
      
      public void edit(MethodCall m) throws CannotCompileException {
        if ("resolveValueIfNecessary".equals(m.getMethodName())) {
          // Only during a reload is resolution routed through the scoped-aware wrapper; the
          // SCOPED_BEAN_CREATION_FAILURE sentinel raises the flag.
          m.replace(
              "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {"
            + "  $_ = jrResolveValueIfNecessary($0, $$);"
            + "  if ($_ == " + JrBeanReloader.class.getName() + ".SCOPED_BEAN_CREATION_FAILURE)"
            + "    __remove = true;"
            + "}"
            + "else {"
            + "  $_ = $proceed($$);"
            + "}"
          );   
        } else if ("add".equals(m.getMethodName()) && List.class.getName().equals(m.getClassName())) {
          // Example: a list holding 2 values gets the sentinel as its third, remove(2) drops it
          // again, so that property is left out of the values applied.
          m.replace(
                 "$_ = $proceed($$);"
               + "if (__remove) {"
                 //Note that $_ represents the return value
               + "  $0.remove($0.size() - 1);"
               + "  __remove = false;"
               + "}"
             );
        }
      }
    });
  }

  private void handleBeanPostProcessors(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("applyBeanPostProcessorsAfterInitialization");
    
    // Clears the recorded post processors for bean name $2 before any of them runs.
    m.insertBefore(BeanPostProcessorUtil.class.getName() + ".clearPostProcessors((" + JrDefaultListableBeanFactory.class.getName() + ") this, $2);");
    
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        if ("postProcessAfterInitialization".equals(call.getMethodName())) {
          // Each postProcessAfterInitialization call is bracketed by before and after calls that
          // receive the processor ($0), and the after call also the bean name ($2).
          call.replace(
              BeanPostProcessorUtil.class.getName() + ".beforePostProcessorRun((" + JrDefaultListableBeanFactory.class.getName() + ") this, $0);"
            + "$_ = $proceed($$);"
            + BeanPostProcessorUtil.class.getName() + ".afterPostProcessorRun((" + JrDefaultListableBeanFactory.class.getName()+ ") this, $2, $0);"
          );
        }
      }
    });
    
  }

  private static boolean hasResolveValueIfNecessary(ClassPool cp){
    try {
      CtClass valueResolverClass = cp.get("org.springframework.beans.factory.support.BeanDefinitionValueResolver");
      // Probes the two-Object overload specifically; NotFoundException for the class or the method
      // gives false.
      valueResolverClass.getDeclaredMethod("resolveValueIfNecessary", cp.get(new String[]{Object.class.getName(),Object.class.getName()}));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl){
    // Cached output is keyed on the same probe that decides whether applyPropertyValues is
    // patched.
    return CachingPolicy.keyOnFlags(hasResolveValueIfNecessary(cp));
  }
}
