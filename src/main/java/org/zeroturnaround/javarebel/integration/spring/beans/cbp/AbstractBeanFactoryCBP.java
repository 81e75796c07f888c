/*
 * Rewrites a Spring bean factory class with Javassist as it loads, so the factory carries a
 * JrBeanReloader and cooperates with class and bean-definition reloading. process first imports
 * packages so the injected source snippets can use short names. It then adds the reloader field
 * and a per-instance JrBeanFactoryData holder, and patches constructors, bean lookup, definition
 * merging and parent wiring. Last, it makes the class implement JrBeanFactory, whose methods
 * delegate to the reloader. The reloader is assigned at the end of super-calling constructors and
 * cleared by the added destroySingletons, so injected code that uses it checks for null.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanDefinition;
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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;
import org.zeroturnaround.javarebel.spring.web.JrAbstractRequestAttributesScope;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class AbstractBeanFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Name of the injected reloader field; the source snippets below spell it out as
   * springBeanReloader, so the constant and the snippets must change together.
   */
  public static final String FIELD_RELOADER = "springBeanReloader";

  /**
   * Javassist compiles each snippet as soon as it is added or inserted, so anything a snippet
   * names (imported packages, added fields and methods) must exist before that step runs; the call
   * order below follows that.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");

    cp.importPackage("java.util");

    // Added before any patch, because the constructor, destroySingletons, setParentBeanFactory and
    // JrBeanFactory snippets all reference this field.
    ctClass.addField(new CtField(cp.get(JrBeanReloader.class.getName()), FIELD_RELOADER, ctClass));

    addGetBeanFactoryData(cp, ctClass);

    // adds initialization of the reloader
    patchConstructors(ctClass);

    // Placed after patchConstructors, but both only touch the reloader field, so either order
    // compiles.
    addDestroySingletons(ctClass);

    // check the bean instance class for reloading before it is returned
    patchGetObjectForBeanInstance(ctClass);

    // patch allowing reloading of merged bean definition
    patchGetMergedBeanDefinitions(cp, ctClass);

    // Gives every patched factory one jrRemoveMergedBeanDefinition(String) entry point, whichever
    // Spring API is present.
    addRemoveMergedBeanDefinition(ctClass);
    
    // when reloading is in progress, the scope might not exist or the instance is missing, just return null.
    suppressScopedBeanFailureWhileReloading(cp, ctClass);

    // registers each bean class once Spring has resolved it
    registerResolvedBeanClasses(ctClass, cp);

    // Public accessor so code outside the factory can reach the injected reloader.
    addGetReloader(ctClass, cp);

    patchSetParentBeanFactory(ctClass);

    // Optional: it does nothing when the class declares no doGetBean.
    propagateUsedConstructorToBeanDefinition(ctClass, cp);

    implementGetEmbeddedValueResolvers(ctClass);

    registerDeserializedNonSingleton(ctClass, cp);

    // Runs last, so the delegating methods it adds compile against the reloader field declared
    // above.
    implementJrBeanFactory(ctClass, cp);
  }

  /**
   * Only applied when RequestContextHolder is visible to the pool, which is why getCachingPolicy
   * keys on that class. It falls back to the three-argument getBean when doGetBean is absent. The
   * merged definition found during the call is kept in a local, so a later Scope.get on a
   * JrAbstractRequestAttributesScope can pass it on when handing an already scoped instance to the
   * reloader.
   */
  private void registerDeserializedNonSingleton(CtClass ctClass, final ClassPool cp) throws Exception {
    if (!JavassistUtil.hasClass(cp, "org.springframework.web.context.request.RequestContextHolder")) {
      return;
    }
    CtMethod doGetBean = JavassistUtil.getDeclaredMethod(ctClass, "doGetBean");
    if (doGetBean == null) {
      doGetBean = JavassistUtil.getDeclaredMethod(ctClass, "getBean", new String[]{String.class.getName(), Class.class.getName(), Object[].class.getName()});
    }
    // The local is set to null at method entry so later reads are definitely assigned even when no
    // merged-definition call ran first.
    doGetBean.addLocalVariable("jrMergedBeanDef", cp.get("org.springframework.beans.factory.support.RootBeanDefinition"));
    doGetBean.insertBefore("jrMergedBeanDef = null;");

    doGetBean.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Either merged-definition lookup fills jrMergedBeanDef; the second branch matches only
        // Scope.get(String, ObjectFactory) by exact descriptor, and an IllegalStateException from
        // the scope is logged at trace while the original get still proceeds.
        if (m.getMethodName().equals("getMergedLocalBeanDefinition") || m.getMethodName().equals("getMergedBeanDefinition")) {
          // remember the merged bean definition
          m.replace("$_ = $proceed($$);" + "jrMergedBeanDef = $_;");
        } else if (m.getMethodName().equals("get") && m.getSignature().equals("(Ljava/lang/String;Lorg/springframework/beans/factory/ObjectFactory;)Ljava/lang/Object;")) {
          // make the reloader manage an instance already present in the scope
          m.replace(
            "if ($0 instanceof " + JrAbstractRequestAttributesScope.class.getName() + ") {" +
              "  try {" +
              "    Object beanInScope = (("+JrAbstractRequestAttributesScope.class.getName()+")$0).jrGetScopedInstance($1);" +
              "    if (beanInScope != null) {" +
              "      springBeanReloader.ensureNonSingletonBeanManaged(beanInScope, $1, jrMergedBeanDef);" +
              "    }" +
              "  } catch (IllegalStateException ex) {" +
              "    Logger log = LoggerFactory.getLogger(\"Spring\");" +
              "    log.trace(\"jrGetScopedInstance failed\", ex);" +
              "  }" +
              "}$_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * Each factory instance gets its own JrBeanFactoryData, created with the instance;
   * registerResolvedBeanClasses feeds it classes through getBeanFactoryData().
   */
  private void addGetBeanFactoryData(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private final JrBeanFactoryData __data = new JrBeanFactoryData();", ctClass));

    ctClass.addMethod(CtNewMethod.make("public JrBeanFactoryData getBeanFactoryData() {" +
      "  return __data;" +
      "}", ctClass));
  }

  /**
   * Checks only fields declared on this class: when embeddedValueResolvers is declared here the
   * generated method returns it, otherwise it always returns null.
   */
  private void implementGetEmbeddedValueResolvers(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make(
      "public List getEmbeddedValueResolvers() {" +
        (JavassistUtil.hasDeclaredField(ctClass, "embeddedValueResolvers") ?
          "return embeddedValueResolvers;" :
          "return null;") +
        "}",
      ctClass));
  }

  /**
   * During doGetBean it records the merged definition and the transformed bean name. On normal
   * return it copies the used constructor signature from the merged JrBeanDefinition onto the
   * registered definition from getBeanDefinition(name). If doGetBean returns before
   * getMergedLocalBeanDefinition is reached, usedMergedBd stays null and nothing is copied.
   */
  private void propagateUsedConstructorToBeanDefinition(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    try {
      CtMethod doGetBean = ctClass.getDeclaredMethod("doGetBean");
      doGetBean.addLocalVariable("usedMergedBd", cp.get(BeanDefinition.class.getName()));
      doGetBean.addLocalVariable("jrBeanName", cp.get(String.class.getName()));
      doGetBean.insertBefore("usedMergedBd = null;" +
        "jrBeanName = null;");
      doGetBean.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getMergedLocalBeanDefinition".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);usedMergedBd = $_;");
          } else if ("transformedBeanName".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);jrBeanName = $_;");
          }
        }
      });
      // insertAfter runs only on normal return, so a thrown exception skips the copy. Both sides
      // must be JrBeanDefinition instances.
      doGetBean.insertAfter("if (jrBeanName != null && usedMergedBd != null && usedMergedBd instanceof org.springframework.beans.JrBeanDefinition) {" +
        "  org.springframework.beans.JrBeanDefinition jrUsedMergedBd = (org.springframework.beans.JrBeanDefinition) usedMergedBd;" +
        "  org.springframework.beans.factory.config.BeanDefinition beanDef = getBeanDefinition(jrBeanName);" +
        "  if (beanDef instanceof org.springframework.beans.JrBeanDefinition) {" +
        "    org.springframework.beans.JrBeanDefinition jrBeanDef = (org.springframework.beans.JrBeanDefinition) beanDef;" +
        "    jrBeanDef.setUsedConstructorSignature(jrUsedMergedBd.getUsedConstructorSignature());" +
        "  }" +
        "}");
    } catch (NotFoundException nfe) {
      // optional
    }
  }

  private void addGetReloader(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public JrBeanReloader getReloader() {" +
      "  return springBeanReloader;" +
      "}", ctClass));
  }

  /**
   * The first argument is the bean instance. Its class is checked for reload before Spring turns
   * it into the returned object; a null instance is skipped.
   */
  private void patchGetObjectForBeanInstance(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("getObjectForBeanInstance")
      .insertBefore("if ($1 != null) {" +
        "  ReloaderFactory.getInstance().checkAndReload($1.getClass());" +
        "}");
  }

  /**
   * Tries the three-argument overload, then the two-argument one; if neither exists the
   * NotFoundException escapes process. Inside, the cache-eligibility checks are rewritten so that
   * while JrBeanReloader.disableMetadataCaching.get() is non-null the merged definition is treated
   * as not cacheable, and the original check is then not called at all.
   */
  private void patchGetMergedBeanDefinitions(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod mergedBeanDef;
    try {
      mergedBeanDef = ctClass.getDeclaredMethod("getMergedBeanDefinition", cp.get(new String[] {String.class.getName(), BeanDefinition.class.getName(), BeanDefinition.class.getName()}));
      LoggerFactory.getLogger("Spring").info("Spring 2.5+ getMergedBeanDefinition patched.");
    } catch (NotFoundException e) {
      // assume 2.0 then
      mergedBeanDef = ctClass.getDeclaredMethod("getMergedBeanDefinition", cp.get(new String[] {String.class.getName(), BeanDefinition.class.getName()}));
      LoggerFactory.getLogger("Spring").info("Spring 2.0 getMergedBeanDefinition patched.");
    }

    mergedBeanDef.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isCacheBeanMetadata".equals(m.getMethodName())
          || "isBeanEligibleForMetadataCaching".equals(m.getMethodName())) {
          m.replace("$_ = JrBeanReloader.disableMetadataCaching.get() == null && $proceed($$);");
        }
      }
    });
  }

  /**
   * Only added when the superclass is not Object, so that super.destroySingletons() has something
   * to delegate to. The reloader is destroyed once and set to null, so a second call goes straight
   * to super.
   */
  private void addDestroySingletons(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // only override when there is a superclass to delegate destroySingletons to
    if (!ctClass.getClassFile().getSuperclass().equals(Object.class.getName())) {
      ctClass.addMethod(CtNewMethod.make("public void destroySingletons() {" +
        "  if (springBeanReloader != null) {" +
        "    springBeanReloader.destroy();" +
        "    springBeanReloader = null;" +
        "  }" +
        "  super.destroySingletons();" +
        "}", ctClass));
    }
  }

  /**
   * Uses Spring's clearMergedBeanDefinition when this class declares it. Otherwise it removes the
   * entry keyed by the registered bean definition from mergedBeanDefinitions, holding that map's
   * lock. An unknown bean name is ignored.
   */
  private void addRemoveMergedBeanDefinition(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.getDeclaredMethod("clearMergedBeanDefinition");
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveMergedBeanDefinition(String beanName) {" +
        "  Logger log = LoggerFactory.getLogger(\"Spring\");" +
        "  log.trace(\"Clearing merged bean definition: \" + beanName);" +
        "  clearMergedBeanDefinition(beanName);" +
        "}", ctClass));
    } catch (NotFoundException e) { // no clearMergedBeanDefinition, remove from the cache directly
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveMergedBeanDefinition(String beanName) {" +
        "  Logger log = LoggerFactory.getLogger(\"Spring\");" +
        "  log.trace(\"Clearing merged bean definition: \" + beanName);" +
        "  synchronized (mergedBeanDefinitions) {" +
        "    try {" +
        "      mergedBeanDefinitions.remove(getBeanDefinition(beanName));" +
        "    } catch (NoSuchBeanDefinitionException ignore) {}" +
        "  }" +
        "}", ctClass));
    }
  }

  /**
   * Only constructors calling super are patched; one that delegates with this(...) reaches a
   * super-calling constructor anyway, so the code runs once per instance. The reloader is created
   * only for ConfigurableListableBeanFactory. Any Throwable is logged and leaves the field null,
   * so construction still succeeds and the factory is simply not reloadable.
   */
  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    final CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        String code = "VersionStats.reportPackageImplVersion(\"spring-framework\", getClass());" +
          "if (this instanceof ConfigurableListableBeanFactory) {" +
          "  try {" +
          "    springBeanReloader = new JrBeanReloader((ConfigurableListableBeanFactory) this);" +
          "  } catch (Throwable e) {" +
          "    Logger log = LoggerFactory.getLogger(\"Spring\");" +
          "    log.infoEcho(\"Bean factory \" + this.getClass().getName() + \" is unknown and will not be reloadable\");" +
          "    log.error(\"Creating reloader failed with: \" + e.getMessage(), e);" +
          "  }" +
          "}";
        constructors[i].insertAfter(code);
      }
    }
  }

  /**
   * Only the four-argument doGetBean is patched. Constructions of the three-argument
   * BeanCreationException and of ScopeNotActiveException are replaced so doGetBean returns early
   * instead: SCOPED_BEAN_CREATION_FAILURE while scoped-bean awareness is on, null while bean
   * definitions are reloading. Otherwise the exception is built as before; $1 to $3 are that
   * constructor's arguments.
   */
  private void suppressScopedBeanFailureWhileReloading(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CtMethod doGetBean = JavassistUtil.getDeclaredMethod(ctClass, "doGetBean", new String[]{String.class.getName(), Class.class.getName(), Object[].class.getName(), boolean.class.getName()});
    if (doGetBean != null) {
      doGetBean.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // suppress creation failure when reloading in-progress
          if ((BeanCreationException.class.getName().equals(e.getClassName()) && JavassistUtil.getArgumentTypes(e.getSignature()).size() == 3)
            || ("org.springframework.beans.factory.support.ScopeNotActiveException").equals(e.getClassName())) {

            e.replace(
              "if (" + JrBeanReloader.class.getName() + ".isScopedBeanAware()) {" +
                "  LoggerFactory.getLogger(\"Spring\").warn(\"Failed to create scoped bean '\" + $1 + \"': \" + $2, $3);" +
                "  return " + JrBeanReloader.class.getName() + ".SCOPED_BEAN_CREATION_FAILURE;" +
                "}" +
                "else if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
                "  LoggerFactory.getLogger(\"Spring\").warn(\"Failed to create scoped bean '\" + $1 + \"': \" + $2, $3);" +
                "  return null;" +
                "}" +
                "$_ = $proceed($$);");
          }
        }
      });
    }
  }

  /**
   * Prefers resolveBeanClass with the extra Class[] parameter and falls back to the two-argument
   * form. Whatever class either form or getType(String) returns is recorded in the factory data.
   */
  private void registerResolvedBeanClasses(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
    // register the class after spring has resolved it

    CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "resolveBeanClass", new String[]{"org.springframework.beans.factory.support.RootBeanDefinition", "java.lang.String", Class[].class.getName()});
    if (method == null) {
      method = JavassistUtil.getDeclaredMethod(ctClass, "resolveBeanClass", new String[]{"org.springframework.beans.factory.support.RootBeanDefinition", "java.lang.String"});
    }
    method.insertAfter("getBeanFactoryData().registerClass($_);");

    ctClass.getDeclaredMethod("getType", new CtClass[]{cp.get(String.class.getName())}).insertAfter("getBeanFactoryData().registerClass($_);");

  }

  /**
   * Runs after the parent is stored, so registerWithParent can see it; skipped when the reloader
   * could not be created.
   */
  private void patchSetParentBeanFactory(CtClass ctClass) throws Exception {
    // when parent bean factory is set into a bean factory, registers the bean
    // factory in parent reloader
    CtMethod method = ctClass.getDeclaredMethod("setParentBeanFactory");
    method.insertAfter("if (springBeanReloader != null) {" +
      "  springBeanReloader.registerWithParent();" +
      "}");
  }

  /**
   * Adds the JrBeanFactory interface and its three methods, each forwarding directly to the
   * reloader.
   */
  private void implementJrBeanFactory(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanFactory.class.getName()));

    // implementation of JrBeanFactory
    ctClass.addMethod(CtNewMethod.make("public void jrAddBeanEventListener(JrBeanEventListener listener) {" +
      "  springBeanReloader.addSpringBeanEventListener(listener);" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void addSpringReloadableBeanClassSource(JrReloadableBeanClassSource source) {" +
      "  springBeanReloader.addSpringReloadableBeanClassSource(source);" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void registerController(Object beanFactory, String beanName) {" +
      "  springBeanReloader.registerController(beanFactory, beanName);" +
      "}", ctClass));
  }

  /**
   * The cache key records whether RequestContextHolder is present, because
   * registerDeserializedNonSingleton produces different bytecode in each case.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{
      "org.springframework.web.context.request.RequestContextHolder"
    });
  }

}
