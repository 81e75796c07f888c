/*
 * Adds a check at the start of the processed class's inject method. While JrBeanReloader reports
 * that bean definitions are reloading, inject clears its cached flag and nulls the field named by
 * cacheFieldName, so the value is resolved afresh.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AutowiredPropertyCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  private final String cacheFieldName;

  public AutowiredPropertyCacheCBP(String cacheFieldName) {
    this.cacheFieldName = cacheFieldName;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod injectMethod = ctClass.getDeclaredMethod("inject");
    injectMethod.insertBefore(
        "if ("+JrBeanReloader.class.getName()+".isReloadingBeanDefinitions()) {" +
        "  cached = false; " + this.cacheFieldName + " = null;}");
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The field name is also the cache key, so each distinct field name gets its own cached
    // bytecode result.
    return CachingPolicy.withKey(this.cacheFieldName);
  }
}
