/*
 * Rewrites the bytecode of Spring's DefaultListableBeanFactory with Javassist so the factory can
 * take part in bean-definition reloading. process first imports packages so the source snippets
 * compile with short names, then adds a logger field, the JrDefaultListableBeanFactory interface
 * and a set of jr-prefixed bridge methods, and finally patches existing methods with reload checks
 * and lock counting. Many steps test whether a method or signature is declared and add a fallback
 * body otherwise, so one processor copes with different factory layouts. The order matters: fields
 * and helper methods must exist before the snippets that name them are compiled, and
 * getCachingPolicy keys cached output on the same flag that picks the merged-definition method.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.util.List;

import org.springframework.beans.BeanFactoryLogger;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.bundled.javassist.bytecode.Bytecode;
import org.zeroturnaround.bundled.javassist.bytecode.CodeIterator;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.bytecode.Opcode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefaultListableBeanFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.beans.factory.support.RootBeanDefinition");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The initializer gives a default "Spring" logger; each declared constructor then overwrites
    // it with the logger obtained for this factory instance, inserted after the constructor body
    // so it runs once the object is built.
    ctClass.addField(CtField.make("private final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.insertAfter("{" + "  jrLogger = " + BeanFactoryLogger.class.getName() + ".getLogger(this);" + "}");
    }

    // Lets other patched code cast the factory to JrDefaultListableBeanFactory, as the singleton
    // registry patches do before asking it for the reloader.
    ctClass.addInterface(cp.get(JrDefaultListableBeanFactory.class.getName()));

    overrideRemoveBeanDefinition(cp, ctClass);

    addJrGetMergedBeanDefinition(cp, ctClass);

    patchRegisterBeanDefinition(cp, ctClass);

    addJrTransformedBeanName(cp, ctClass);

    addParametricPreInstantiateSingletons(cp, ctClass);

    addReloadChecksToMethods(ctClass);

    addGetBeanFactoryLock(ctClass);

    // Must run before the processLock calls below, because the bytecode they insert invokes
    // __enterLock and __exitLock by name and those methods have to be in the class by then.
    addLockingMethods(ctClass);

    addFindAnnotationOnBean(ctClass);

    addFrameworkInternalBeanNameSupport(ctClass);

    // Only these two methods get their synchronized blocks counted in __lockCount.
    processLock(ctClass, ctClass.getDeclaredMethod("preInstantiateSingletons"));
    processLock(ctClass, ctClass.getDeclaredMethod("registerBeanDefinition"));

    // Always returns null on this class.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetLifecycleProcessor() {"
                                       + "  return null;"
                                       + "}",
                                       ctClass));

    // Hands out the live map, which is also the monitor returned by getBeanFactoryLock.
    ctClass.addMethod(CtNewMethod.make("public Map jrGetBeanDefinitionMap() {"
                                       + "  return this.beanDefinitionMap;"
                                       + "}",
                                       ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrPopulateBean(String beanName, RootBeanDefinition mbd, BeanWrapper bw) {"
                                       + "  populateBean(beanName, mbd, bw);"
                                       + "}",
                                       ctClass));
    processAutowireCandidateResolver(ctClass);

    implementJrResolveBeanClass(cp, ctClass);

    // Only when determineConstructorsFromBeanPostProcessors(Class, String) returning Constructor[]
    // is declared does the bridge resolve the bean class first and delegate; otherwise it returns
    // an empty array, so callers always get a non-null array.
    if (JavassistUtil.hasMethod(ctClass, "determineConstructorsFromBeanPostProcessors", "(Ljava/lang/Class;Ljava/lang/String;)[Ljava/lang/reflect/Constructor;")) {
      ctClass.addMethod(CtNewMethod.make(
                          "public java.lang.reflect.Constructor[] jrDetermineConstructorsFromBeanPostProcessors("
                          + "    Class beanClass, String beanName) throws BeansException {"
                          + "  Class resolvedBeanClass = jrResolveBeanClass(beanClass, beanName);"
                          + "  return determineConstructorsFromBeanPostProcessors(resolvedBeanClass, beanName);"
                          + "}",
                          ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make(
                          "public java.lang.reflect.Constructor[] jrDetermineConstructorsFromBeanPostProcessors("
                          + "    Class beanClass, String beanName) throws BeansException {"
                          + "  return new java.lang.reflect.Constructor[0];"
                          + "}",
                          ctClass));
    }
  }

  /**
   * Exposes the factory's name transformation under a public name.
   */
  private void addJrTransformedBeanName(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public String jrTransformedBeanName(String beanName) {"
                                       + "  return transformedBeanName(beanName);"
                                       + "}",
                                       ctClass));
  }

  private void implementJrResolveBeanClass(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    // Builds the descriptor of resolveBeanClass(RootBeanDefinition, String, Class[]) returning
    // Class, so the check below matches that exact overload and not another resolveBeanClass.
    String[] resolveBeanClassParamTypes = new String[] {RootBeanDefinition.class.getName(), String.class.getName(),
      Class[].class.getName()};
    String descriptorOfSpring3ResolveBeanClassMethod =
        Descriptor.ofMethod(cp.get(Class.class.getName()), cp.get(resolveBeanClassParamTypes));
    // With that overload, the class is resolved from the merged local definition and the beanClass
    // argument is ignored; without it, the given class is returned unchanged.
    if (JavassistUtil.hasMethod(ctClass, "resolveBeanClass", descriptorOfSpring3ResolveBeanClassMethod)) {
      ctClass.addMethod(CtNewMethod.make("private Class jrResolveBeanClass(Class beanClass, String beanName){"
                                         + "  RootBeanDefinition mbd = getMergedLocalBeanDefinition(beanName);"
                                         + "  return resolveBeanClass(mbd, beanName, (Class[]) null);"
                                         + "}",
                                         ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("private Class jrResolveBeanClass(Class beanClass, String beanName){"
                                         + "  return beanClass;"
                                         + "}",
                                         ctClass));
    }
  }

  /**
   * Checks for findAnnotationOnBean by name only; when it is absent the bridge compiles to "return
   * null;", so callers must handle null.
   */
  private void addFindAnnotationOnBean(CtClass ctClass) throws CannotCompileException {
    String call;
    try {
      ctClass.getDeclaredMethod("findAnnotationOnBean");
      // The trailing semicolon is part of the value because the snippet below appends it directly
      // after "return".
      call = "findAnnotationOnBean(beanName, annotationType);";
    } catch (NotFoundException e) {
      // not declared on this class
      call = "null;";
    }
    ctClass.addMethod(CtNewMethod.make("public Object jrFindAnnotationOnBean(String beanName, Class annotationType) {"
                                       + "  return " + call
                                       + "}",
                                       ctClass));
  }

  /**
   * Takes one of two paths depending on whether removeBeanDefinition is declared; either way
   * jrRemoveBeanDefinition ends up in the class.
   */
  private void overrideRemoveBeanDefinition(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    try {
      ctClass.getDeclaredMethod("removeBeanDefinition");
      // Names not in beanDefinitionMap return quietly, and any exception from removeBeanDefinition
      // is logged as a warning instead of reaching the caller, so removing an unknown or failing
      // bean does not abort a reload.
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {"
                                         + "  synchronized (this.beanDefinitionMap) {"
                                         + "     if (!this.beanDefinitionMap.containsKey(beanName)) {"
                                         + "      return;"
                                         + "    }"
                                         + "    jrLogger.trace(\"Removing bean definition: {}\", beanName);"
                                         + "  }"
                                         + "  try {"
                                         + "    this.removeBeanDefinition(beanName);"
                                         + "  } catch (Exception e) {"
                                         + "    jrLogger.warn(\"RemoveBeanDefinition failed for: \" + beanName, e);"
                                         + "  }"
                                         + "}",
                                         ctClass));

      // resetBeanDefinition is optional; JavassistUtil.getDeclaredMethod returns null when it is
      // missing, and the instrumentation is then skipped.
      CtMethod resetBeanDefinition = JavassistUtil.getDeclaredMethod(ctClass, "resetBeanDefinition");
      if (resetBeanDefinition != null) resetBeanDefinition.instrument(new ExprEditor() {

        // Counts equals calls so that only the first one in the method body is rewritten.
        int count = 0;

        public void edit(MethodCall m) throws CannotCompileException {
          // The prefix ++ runs only for equals calls, because the && short-circuits on other
          // method names.
          if (m.getMethodName().equals("equals") && ++count == 1) {
            // Keeps the original result when it is true; when it is false, the result becomes true
            // if beanDefinitionMap has no entry for the value passed to equals.
            m.replace("$_ = $proceed($$);" +
                      "if ($_ == false) {" +
                      "    $_ = (this.beanDefinitionMap.get($1) == null);" +
                      "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // no removeBeanDefinition method: remove the definition directly
      CtClass ctSuperclass = ctClass.getSuperclass();
      // Adds an empty method to the superclass so that the super call in the snippet below
      // compiles; here it does nothing.
      ctSuperclass.addMethod(CtNewMethod.make("public void jrRemoveMergedBeanDefinition(String beanName) {}", ctSuperclass));
      // Removes the name from both beanDefinitionMap and beanDefinitionNames inside one block
      // locked on the map, so readers locking the map never see one updated without the other.
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {"
                                         + "  jrLogger.trace(\"Removing bean definition: \" + beanName);"
                                         + "  synchronized (beanDefinitionMap) {"
                                         + "    super.jrRemoveMergedBeanDefinition(beanName);"
                                         + "    beanDefinitionMap.remove(beanName);"
                                         + "    beanDefinitionNames.remove(beanName);"
                                         + "  }"
                                         + "}",
                                         ctClass));
    }
  }

  private void addJrGetMergedBeanDefinition(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    String getMergedBeanDefinition;
    // Chooses which existing method the bridge forwards to; the same flag keys the cache in
    // getCachingPolicy, since the generated bytecode differs between the two cases.
    if (factoryHasMergedLocalBD(cp)) {
      getMergedBeanDefinition = "getMergedLocalBeanDefinition";
    } else {
      getMergedBeanDefinition = "getMergedBeanDefinition";
    }

    ctClass.addMethod(CtNewMethod.make("public BeanDefinition jrGetMergedLocalBeanDefinition(String name) throws BeansException {"
                                       + "  return " + getMergedBeanDefinition + "(name);"
                                       + "}",
                                       ctClass));
  }

  /**
   * Returns false both when AbstractBeanFactory cannot be found in the pool and when it lacks
   * getMergedLocalBeanDefinition.
   */
  private boolean factoryHasMergedLocalBD(ClassPool cp) {
    // checks whether AbstractBeanFactory declares getMergedLocalBeanDefinition
    CtClass factory = cp.getOrNull("org.springframework.beans.factory.support.AbstractBeanFactory");
    if (factory == null || !JavassistUtil.hasDeclaredMethod(factory, "getMergedLocalBeanDefinition")) {
      return false;
    }

    return true;
  }

  private void patchRegisterBeanDefinition(ClassPool cp, CtClass ctClass) throws NotFoundException,
      CannotCompileException {
    // Fails with NotFoundException if registerBeanDefinition is not declared, because the whole
    // patch depends on it.
    CtMethod registerBeanDefinition = ctClass.getDeclaredMethod("registerBeanDefinition");

    // keep the position of a re-registered bean name in the beanDefinitionNames list
    registerBeanDefinition.addLocalVariable("__existingIndex", CtClass.intType);
    // Typed as Object so it can hold whichever list receiver the addAll rewrite captures.
    registerBeanDefinition.addLocalVariable("__copiedNames", cp.get(Object.class.getName()));
    // Both locals are reset on every call; an index of -1 means "not reloading, or the name was
    // not registered", and the add rewrite then behaves as before.
    registerBeanDefinition.insertBefore("__existingIndex = -1;" +
                                        "__copiedNames = null;" +
                                        // if we are currently reloading bean definition already registered with the same name
                                        "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
                                        // just remember it's index for later use
                                        "  __existingIndex = this.beanDefinitionNames.indexOf($1);" +
                                        // and ask bean reloader whether the definition should be registered
                                        "  if (getReloader() != null && getReloader().beforeRegisterBeanDefinition($1, $2)) {" +
                                        // if not, skip registering the bean definition
                                        "    return;" +
                                        "  }" +
                                        "}");
    // The three rewrites share the locals set above, so they only take effect during a reload of
    // an already registered name.
    registerBeanDefinition.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        // Outside a reload removeSingleton proceeds normally.
        if ("removeSingleton".equals(m.getMethodName())) {
          // don't allow singleton to be removed on reload
          m.replace("if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
                    "  jrLogger.trace(\"Skip removing singleton while registering definition: \" + $1);" +
                    "} else $proceed($$);");
        } else if ("addAll".equals(m.getMethodName()) && List.class.getName().equals(m.getClassName())) {
          // addAll may be used instead of add method
          m.replace("if (__existingIndex != -1 && $1 == this.beanDefinitionNames) {" +
                    "  __copiedNames = $0;" + // grab the list the names are copied into
                    "}" +
                    "$_ = $proceed($$);");
        } else if ("add".equals(m.getMethodName()) && List.class.getName().equals(m.getClassName())) {
          // Example: names [a, b, c] and "b" is re-registered during a reload, so __existingIndex
          // is 1; if the list is [a, c] when "b" is added, 1 <= 2 holds and add(1, "b") gives [a,
          // b, c] instead of [a, c, b]. The size check keeps List.add(int, Object) from throwing,
          // and $_ is set to true to stand in for the boolean result of add.
          m.replace("if (__existingIndex != -1 && __existingIndex <= $0.size() && ($0 == this.beanDefinitionNames || $0 == __copiedNames)) {" +
                    // add it back at its previous position
                    "  $0.add(__existingIndex, $1);" +
                    "  $_ = true;" +
                    "}" +
                    "else {" +
                    "  $_ = $proceed($$);" +
                    "}");

        }
      }
    });
  }

  /**
   * The copy is taken before preInstantiateSingletons gets its reload-toggling code below, so the
   * new List overload does not disable or re-enable reloading.
   */
  private void addParametricPreInstantiateSingletons(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod preInstantiateSingletons = ctClass.getDeclaredMethod("preInstantiateSingletons");
    // overload taking the list of bean names to pre-instantiate instead of beanDefinitionNames
    CtMethod parametric = CtNewMethod.copy(preInstantiateSingletons, ctClass, null);
    // Keeps the original name, so adding a List parameter turns the copy into an overload.
    parametric.addParameter(cp.get(List.class.getName()));
    parametric.addLocalVariable("newBeanNames", cp.get(List.class.getName()));
    // An empty list returns at once, before any of the copied body runs.
    parametric.insertBefore("newBeanNames = $1;" +
                            "if (newBeanNames.isEmpty())" +
                            "  return;");
    parametric.instrument(new ExprEditor() {

      public void edit(FieldAccess f) throws CannotCompileException {
        // Every read of beanDefinitionNames in the copy is redirected, so it walks only the names
        // passed in.
        if (f.getFieldName().equals("beanDefinitionNames")) {
          f.replace("$_ = newBeanNames;");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        // Forcing isInfoEnabled to false skips whatever info logging the copied body guards with
        // it.
        if ("isInfoEnabled".equals(m.getMethodName())) {
          // disable info logging of instantiation
          m.replace("$_ = false;");
        }
      }
    });

    ctClass.addMethod(parametric);

    // when running preInstantiateSingletons, we need to disable bean reloader.
    preInstantiateSingletons.insertBefore("JrBeanReloader.disableReloadingBeanDefinitions();" +
                                          "if (getReloader() != null) {" +
                                          "  getReloader().setSpringInitializing(true);" +
                                          "}");
    // The true flag makes this code run as a finally block, so reloading is enabled again and the
    // initializing flag cleared even when pre-instantiation throws.
    preInstantiateSingletons.insertAfter("JrBeanReloader.enableReloadingBeanDefinitions();" +
                                         "if (getReloader() != null) {" +
                                         "  getReloader().setSpringInitializing(false);" +
                                         "  getReloader().preInstantiateSingletonsCalled();" +
                                         "}", true);
  }

  /**
   * Declares a getSingleton(String, boolean) that only delegates to super, so the reload check
   * below has a method in this class to attach to; if the superclass has no such method,
   * compilation fails and the step is skipped.
   */
  private void addReloadChecksToMethods(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.addMethod(CtNewMethod.make("protected Object getSingleton(String beanName, boolean allowEarlyReference){"
                                         + "  return super.getSingleton(beanName, allowEarlyReference);"
                                         + "}",
                                         ctClass));
    } catch (CannotCompileException e) {
      // superclass has no getSingleton(String, boolean)
    }

    // Each method found on this class gets the check at its start; names not declared here are
    // skipped.
    String[] methodNames = new String[] {"getBeanDefinition", "containsBeanDefinition", "getBeanDefinitionNames",
      "getBeanDefinitionCount", "isBeanNameInUse", "getSingleton"};
    for (String methodName : methodNames) {
      try {
        ctClass.getDeclaredMethod(methodName).insertBefore("JrBeanReloader.checkAndReloadBeanDefinitions(this);");
      } catch (NotFoundException e) {
        // method not present, skip it
      }
    }
  }

  /**
   * The lock is beanDefinitionMap, the same monitor jrRemoveBeanDefinition synchronizes on.
   */
  private void addGetBeanFactoryLock(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public Object getBeanFactoryLock() {"
                                       + "  return beanDefinitionMap;"
                                       + "}",
                                       ctClass));
  }

  private void addLockingMethods(CtClass ctClass) throws CannotCompileException {
    // The counter is only changed inside the synchronized helpers below, so increments and
    // decrements from different threads do not race.
    ctClass.addField(new CtField(CtClass.intType, "__lockCount", ctClass));
    ctClass.addMethod(CtNewMethod.make("private synchronized void __enterLock() {"
                                       + "  __lockCount++;"
                                       + "}",
                                       ctClass));

    ctClass.addMethod(CtNewMethod.make("private synchronized void __exitLock() {"
                                       + "  __lockCount--;"
                                       + "}",
                                       ctClass));

    // True while some counted synchronized block is still open, that is, while more enters than
    // exits have been recorded.
    ctClass.addMethod(CtNewMethod.make("public synchronized boolean isLocked() {"
                                       + "  return __lockCount != 0;"
                                       + "}",
                                       ctClass));
  }

  /**
   * Walks every instruction of m and, at each MONITORENTER or MONITOREXIT, inserts aload_0 plus a
   * call to __enterLock or __exitLock, so __lockCount follows the synchronized blocks of that
   * method.
   */
  private void processLock(CtClass ctClass, CtMethod m) throws NotFoundException, BadBytecode {
    // count monitor enters and exits of the method in __lockCount
    ConstPool constPool = m.getMethodInfo().getConstPool();
    CodeIterator ci = m.getMethodInfo().getCodeAttribute().iterator();

    while (ci.hasNext()) {
      int op = ci.byteAt(ci.next());
      if (op == Opcode.MONITORENTER) {
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__enterLock", "()V");
        ci.insert(b.get());
      } else if (op == Opcode.MONITOREXIT) {
        Bytecode b = new Bytecode(constPool);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__exitLock", "()V");
        ci.insert(b.get());
      }
    }

    // The inserted aload_0 pushes an extra reference onto the operand stack, so the maximum stack
    // size must be recomputed or the class may fail verification.
    m.getMethodInfo().getCodeAttribute().computeMaxStack();
  }

  /**
   * Does nothing when setAutowireCandidateResolver is not declared on this class.
   */
  private void processAutowireCandidateResolver(CtClass ctClass) throws CannotCompileException {
    CtMethod m;
    try {
      m = ctClass.getDeclaredMethod("setAutowireCandidateResolver");
    } catch (NotFoundException e) {
      return;
    }
    ctClass.addField(CtField.make("private volatile boolean autowireCandidateResolverSet = false;", ctClass));
    // The first call always runs and sets the flag; later calls are skipped only while bean
    // definitions are being reloaded, and outside a reload they run as before.
    m.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions() && autowireCandidateResolverSet) {" +
                   "  jrLogger.info(\"Skip setAutowireCandidateResolver: \" + $1);" +
                   "  return;" +
                   "}" +
                   "autowireCandidateResolverSet = true;");
  }

  /**
   * Add addFrameworkInternalBeanName and isFrameworkInternalBeanName methods and bookkeeping behavior.
   */
  private void addFrameworkInternalBeanNameSupport(CtClass ctClass) throws CannotCompileException {
    // Names are only added and looked up; no code here ever removes them.
    ctClass.addField(CtField.make("private final Set jrFrameworkInternalBeanNames = new HashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void addFrameworkInternalBeanName(String beanName) {"
                                       + "  jrFrameworkInternalBeanNames.add(beanName);"
                                       + "}",
                                       ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isFrameworkInternalBeanName(String beanName) {"
                                       + "  return jrFrameworkInternalBeanNames.contains(beanName);"
                                       + "}",
                                       ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key carries the one flag that changes the generated code, so classes patched for
    // one factory layout are not reused for the other.
    return CachingPolicy.keyOnFlags(factoryHasMergedLocalBD(cp));
  }
}
