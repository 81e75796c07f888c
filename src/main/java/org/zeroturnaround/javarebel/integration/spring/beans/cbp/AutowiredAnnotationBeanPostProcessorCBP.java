/*
 * Rewrites Spring's autowiring post-processor so it reacts to class reloads. The no-arg
 * constructor registers the instance as a class event listener. Each event moves the live
 * injection-metadata cache into oldCache, clears it, and drops the reloaded class from the
 * candidate-constructor cache. Before metadata is looked up in postProcessMergedBeanDefinition,
 * and from beforePopulateBean through JrPostProcessor, checkAndReloadInjectionMetadata compares
 * fresh metadata with the entry kept in oldCache.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrPostProcessor;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AutowiredAnnotationBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.spring");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");
    cp.importPackage("org.springframework.beans.factory.annotation");
    cp.importPackage("org.springframework.beans.factory.support");

    // Needed so onClassEvent and priority, added below, implement ClassEventListener for the
    // registration in the constructor.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Only the no-arg constructor is patched; the listener is passed through a WeakReference
    // rather than as the instance itself.
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[0]);
    init.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");

    CtMethod priorityMethod = CtNewMethod.make("public int priority() {" +
      "   return PRIORITY_CORE + 9900; " +
      "}", ctClass);
    ctClass.addMethod(priorityMethod);

    // Candidate names for the metadata cache field, tried in this order; the first one declared on
    // the class is used.
    final String[] cacheFields = new String[]{"injectionMetadataCache", "annotationMetadataCache", "classMetadata"};


    // Save current cache here
    ctClass.addField(CtField.make("private final Map oldCache = new HashMap();", ctClass));
    // Must follow the oldCache field, because the methods it adds read and write that field.
    cacheAndCompareInjectionMetadata(cp, ctClass);

    String cacheField = findExistingField(ctClass, cacheFields);


    // The event type is ignored. Entries accumulate in oldCache across events, with a newer entry
    // overwriting an older one under the same key.
    CtMethod onClassEventMethod = CtNewMethod.make(" public void onClassEvent(int eventType, Class beanClass) {" +
      "oldCache.putAll(" + cacheField + ");" +
      cacheField + ".clear();" +
      "this.candidateConstructorsCache.remove(beanClass); " +
      "}", ctClass);
    ctClass.addMethod(onClassEventMethod);

    // The bean class is checked for reload before Spring picks its candidate constructors.
    ctClass.getDeclaredMethod("determineCandidateConstructors")
      .insertBefore("ReloaderFactory.getInstance().checkAndReload(beanClass);");


  }

  /**
   * The oldCache key mirrors the cache key used by this Spring version: beanType when
   * findAutowiringMetadata(Class) exists, otherwise beanName.
   */
  private void cacheAndCompareInjectionMetadata(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(JrPostProcessor.class.getName()));


    String cacheKey;

    try {
      ctClass.getDeclaredMethod("findAutowiringMetadata", cp.get(new String[]{Class.class.getName()}));
      cacheKey = "beanType";
    } catch (Exception ex) {
      cacheKey = "beanName";
    }

    ctClass.addMethod(CtNewMethod.make("public InjectionMetadata jrFindAutowiringMetadata(String beanName, Class beanType) {  " +
      getFindAutowiringMetadataCall(ctClass, cp) +
      "}", ctClass));

    // Only reloadable classes are checked. oldCache is updated only when an old entry exists, both
    // values are JrInjectionMetadata, and the compare utility reports a change.
    ctClass.addMethod(CtNewMethod.make("public void checkAndReloadInjectionMetadata(RootBeanDefinition beanDefinition, Class beanType, String beanName) {" +
      "  if (ReloaderFactory.getInstance().isReloadableClass(beanType)) {" +
      "    InjectionMetadata metadata = jrFindAutowiringMetadata(beanName, beanType);" +
      "    InjectionMetadata old = oldCache.get(" + cacheKey + ");" +
      "    if (old instanceof JrInjectionMetadata && metadata instanceof JrInjectionMetadata) {" +
      "      if (InjectionMetadataCompareUtil.hasChanged((JrInjectionMetadata)old, (JrInjectionMetadata)metadata)) {" +
      "        oldCache.put(" + cacheKey + ", metadata);" +
      "      }" +
      "    }" +
      "  }" +
      "}", ctClass));


    // Uses the bean's runtime class, which can differ from the type in the definition.
    ctClass.addMethod(CtNewMethod.make("public void beforePopulateBean(RootBeanDefinition beanDefinition, Object bean, String beanName) {" +
      "  checkAndReloadInjectionMetadata(beanDefinition, bean.getClass(), beanName);" +
      "}", ctClass));

    // beanDefinition, beanType and beanName in the snippet are the parameters of
    // postProcessMergedBeanDefinition. When that method is absent, only a warning is logged and no
    // hook is added.
    try {
      ctClass.getDeclaredMethod("postProcessMergedBeanDefinition").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("findAutowiringMetadata")) {
            m.replace("checkAndReloadInjectionMetadata(beanDefinition, beanType, beanName);$_ = $proceed($$);");
          }
        }
      });
    } catch (NotFoundException ex) {
      LoggerFactory.getLogger("Spring").warn("AutowiredAnnotationBeanPostProcessor.postProcessMergedBeanDefinition(..) missing, ignore. Assuming Spring 2.5.0.");
    }

  }

  /**
   * Picks the richest findAutowiringMetadata overload present: the three-argument form with null
   * PropertyValues, then the name-and-type form, otherwise the type-only form called with $2.
   */
  private String getFindAutowiringMetadataCall(CtClass ctClass, ClassPool cp) {
    try {
      ctClass.getDeclaredMethod("findAutowiringMetadata", cp.get(new String[]{String.class.getName(), Class.class.getName(), "org.springframework.beans.PropertyValues"}));
      return "return findAutowiringMetadata($1, $2, null);";
    } catch (NotFoundException ex) {
      // try the two-argument variant
    }
    try {
      ctClass.getDeclaredMethod("findAutowiringMetadata", cp.get(new String[]{String.class.getName(), Class.class.getName()}));
      return "return findAutowiringMetadata($1, $2);";
    } catch (NotFoundException e) {
      return "return findAutowiringMetadata($2);";
    }
  }

  /**
   * Returns the first declared name; when none is declared it rethrows the NotFoundException from
   * the last name tried.
   */
  private String findExistingField(CtClass ctClass, String[] cacheFields) throws NotFoundException {
    NotFoundException exception = null;
    for (String cacheField : cacheFields) {
      try {
        return ctClass.getDeclaredField(cacheField).getName();
      } catch (NotFoundException ex) {
        exception = ex;
        // look for another one
      }
    }
    throw exception;
  }
}
