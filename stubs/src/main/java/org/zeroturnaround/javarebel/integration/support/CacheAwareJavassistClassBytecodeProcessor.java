/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): the base of the
 * plug-in's processors. Each class is processed in a fresh ClassPool over the loader that loads
 * it, from the bytes being loaded. The stand-in keeps no cache of processed classes, so caching
 * policies only describe a key.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class CacheAwareJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool(false);
    cp.appendClassPath(new LoaderClassPath(cl));
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.withKey(getClass().getName());
  }

  public static class CachingPolicy {

    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy withKey(String key) {
      return new CachingPolicy(key);
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      boolean[] present = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        present[i] = cp.getOrNull(classNames[i]) != null;
      }
      return keyOnFlags(present);
    }

    public String toString() {
      return key;
    }
  }
}
