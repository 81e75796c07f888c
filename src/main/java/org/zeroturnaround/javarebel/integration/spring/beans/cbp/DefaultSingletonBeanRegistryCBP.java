/*
 * Patches Spring's DefaultSingletonBeanRegistry so singletons survive bean-definition reloads. It
 * reports the spring-beans version once construction finishes, keeps two synchronized records, the
 * classes of registered singletons with their hierarchies and a map from name to bean with its
 * definition, and exposes them through added methods. Existing methods are hooked: addSingleton
 * records classes and notifies the reloader, registerSingleton replaces an existing singleton
 * during a reload, removeSingleton and destroySingletons clear the records, and destroySingleton
 * skips its work while reloading. jrDestroySingleton and jrDestroyBean are copies that look up
 * instead of removing and pass disposal to the reloader.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

public class DefaultSingletonBeanRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.beans.factory.DisposableBean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.spring");
    cp.importPackage(VersionStats.class.getName());

    CBPs.process(cp, ctClass).insertAfterLeafCtors("{ VersionStats.reportPackageImplVersion(\"spring-beans\", " + ctClass.getName() + ".class); }");

    // Both records are synchronized wrappers because singletons can be added from several threads.
    ctClass.addField(CtField.make("private Collection jrSingletonClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private Map jrSingletons = Collections.synchronizedMap(new HashMap());", ctClass));

    // Null beans, and beans that unwrap to null, are ignored. If the concrete class is already
    // recorded, the hierarchy walk is skipped; otherwise every class from getClassHierarchy is
    // added, so hasSingletonClass can match more than the concrete class.
    ctClass.addMethod(CtNewMethod.make("public void jrSaveSingletonClass(Object bean) {"
                                       + "  if (bean == null)"
                                       + "    return;"
                                       + "  Object o = JrBeanWrapper.unwrap(bean);"
                                       + "  if (o == null)"
                                       + "    return;"
                                       + "  Class c = o.getClass();"
                                       + "  if (jrSingletonClasses.contains(c))"
                                       + "    return;"
                                       + "  jrSingletonClasses.addAll(ClassReflectionUtil.getClassHierarchy(c));"
                                       + "}",
                                       ctClass));

    // A later call with the same name replaces the earlier entry in the map.
    ctClass.addMethod(CtNewMethod.make("public void jrSaveSingleton(String name, RootBeanDefinition bd, Object bean) {"
                                       + "  jrSaveSingletonClass($3);"
                                       + "  jrSingletons.put($1, new BeanWithDefinition($2, $3));"
                                       + "}",
                                       ctClass));

    ctClass.addMethod(CtNewMethod.make("public Map jrGetSingletons() {"
                                       + "  return jrSingletons;"
                                       + "}",
                                       ctClass));

    patchDestroySingletons(ctClass);

    // Runs after the original body, with $1 as the bean name and $2 as the singleton; the reloader
    // is only told when this registry is also a patched listable factory and it has a reloader.
    CtMethod addSingleton = ctClass.getDeclaredMethod("addSingleton");
    // record the singleton's classes and notify the reloader
    addSingleton.insertAfter("jrSaveSingletonClass($2);"
                             + "if (this instanceof JrDefaultListableBeanFactory) {"
                             + "  JrBeanReloader reloader = ((JrDefaultListableBeanFactory) this).getReloader();"
                             + "  if (reloader != null) {"
                             + "    reloader.addSingleton($1, $2);"
                             + "  }"
                             + "}");

    ctClass.addMethod(CtNewMethod.make("public boolean hasSingletonClass(Class c) {"
                                       + "  return jrSingletonClasses.contains(c);"
                                       + "}",
                                       ctClass));

    // During a reload the old singleton is removed first, so the new one replaces it.
    ctClass.getDeclaredMethod("registerSingleton").insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) {"
                                                                + "  Logger log = LoggerFactory.getLogger(\"Spring\");"
                                                                + "  log.trace(\"Removing singleton for re-registering: \" + $1);"
                                                                + "  removeSingleton($1);"
                                                                + "}");
    // Only the name map is updated here; classes recorded in jrSingletonClasses stay until
    // destroySingletons clears them.
    ctClass.getDeclaredMethod("removeSingleton").insertBefore("jrSingletons.remove($1);");
    ctClass.getDeclaredMethod("destroySingletons").insertBefore("jrSingletonClasses.clear();"
                                                                + "jrSingletons.clear();");
  }

  private void patchDestroySingletons(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The copies keep the original bodies; only the copies get the rewrites below, except for the
    // reload check added to destroySingleton itself.
    CtMethod destroySingleton = ctClass.getDeclaredMethod("destroySingleton");
    CtMethod destroySingletonCopy = CtNewMethod.copy(destroySingleton, "jrDestroySingleton", ctClass, null);
    ctClass.addMethod(destroySingletonCopy);
    CtMethod destroyBean = ctClass.getDeclaredMethod("destroyBean");
    CtMethod destroyBeanCopy = CtNewMethod.copy(destroyBean, "jrDestroyBean", ctClass, null);
    ctClass.addMethod(destroyBeanCopy);

    // replace destroyBean call to jrDestroyBean
    destroySingletonCopy.instrument(new JavassistUtil.MethodCallReplaceEditor("destroyBean", "{ jrDestroyBean($1, $2); }"));

    // replace removal of disposableBeans to simple "get"
    destroySingletonCopy.instrument(new JavassistUtil.MethodCallReplaceEditor("remove", "{ $_ = $0.get($1); }"));

    // Falls back to an empty map when the registry has no containedBeanMap field, so the disposer
    // snippet still compiles.
    String containedBeanMap;
    if (JavassistUtil.hasDeclaredField(ctClass, "containedBeanMap")) {
      containedBeanMap = "containedBeanMap";
    } else {
      containedBeanMap = "java.util.Collections.emptyMap()";
    }

    // Lets the snippet refer to the first parameter as jrBeanName. In jrDestroyBean each destroy
    // call is replaced by registering the bean with the reloader's disposer when one exists, and
    // only runs otherwise. The original destroySingleton then returns early during a reload, so a
    // reload never destroys a singleton directly.
    JavassistUtil.addLocalForParameter(destroyBeanCopy, 1, "jrBeanName");
    // hand disposal of the bean over to the reloader's bean disposer
    destroyBeanCopy.instrument(
        new JavassistUtil.MethodCallReplaceEditor("destroy",
                                    "if (this instanceof JrDefaultListableBeanFactory && ((JrDefaultListableBeanFactory)this).getReloader() != null) {"
                                    + "  JrBeanReloader reloader = ((JrDefaultListableBeanFactory)this).getReloader();"
                                    + "  reloader.getBeanDisposer().registerToDispose(jrBeanName, disposableBeans, " + containedBeanMap + ");"
                                    + "} else {"
                                    + "  $_ = $proceed($$);"
                                    + "}"));

    // don't allow singleton to be destroyed while reloading
    destroySingleton.insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) {"
                                  + "  Logger log = LoggerFactory.getLogger(\"Spring\");"
                                  + "  log.trace(\"Skip destroying singleton on reloading: \" + $1);"
                                  + "  return;"
                                  + "}");
  }
}
