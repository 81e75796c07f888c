/*
 * Turns the processed class into a ClassEventListener that empties its class caches on each class
 * event. It adds a no-argument constructor that nulls the instance's final fields and registers
 * the instance through WeakUtil.weakCEL. A static hardCel field creates one such instance when the
 * class initialises and keeps it referenced. forClass first asks the reloader to check the
 * requested class.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CachedIntrospectionResultsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // The absence of classCache selects the two-cache layout, strongClassCache and softClassCache,
    // that the generated onClassEvent clears instead.
    boolean isSpring406 = false;
    
    try {
      ctClass.getDeclaredField("classCache");
    } catch (NotFoundException e) {
      isSpring406 = true;
    }
    
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        "  return PRIORITY_CORE + 9999;" +
        "}", ctClass));
    
    // The generated handler ignores eventType and beanClass, so any event clears the whole cache,
    // not only reloads.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class beanClass) {" +
        (isSpring406? 
        "  strongClassCache.clear();"+
        "  softClassCache.clear();"
                
        :"  classCache.clear();")+
        "}", ctClass));
    
    CtConstructor ctConstructor = new CtConstructor(new CtClass[0], ctClass);
    CtField[] declaredFields = ctClass.getDeclaredFields();
    StringBuilder sb = new StringBuilder();
    // Only non-static final fields are collected. For example, final fields a and b produce "a =
    // null;b = null;" in the new constructor body.
    for (CtField field : declaredFields) {
      if (!Modifier.isStatic(field.getModifiers())) {
        if (Modifier.isFinal(field.getModifiers())) {
          sb.append(field.getName()).append(" = null;");
        }
      }
    }
    // super() calls the superclass's no-argument constructor, and that constructor must exist.
    ctConstructor.setBody("{" +
        "  super();" +
        "  "+sb.toString() +
        "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));" +
        "}");
    ctClass.addConstructor(ctConstructor);
    
    
    // The static initializer runs the new constructor once. The field keeps a strong reference to
    // the instance that the constructor registered through weakCEL.
    ctClass.addField(CtField.make("private static final ClassEventListener hardCel = new "+ctClass.getName()+"();", ctClass));
    
    CtMethod forClass = ctClass.getDeclaredMethod("forClass");
    // $1 is the class passed to forClass, checked by the reloader before any cache lookup.
    forClass.insertBefore("ReloaderFactory.getInstance().checkAndReload($1);");
  }
  
}
