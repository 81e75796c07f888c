/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): helpers for processors.
 */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

public class CBPs {

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  private final CtClass ctClass;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  /**
   * Inserts the code at the end of each constructor that calls a super constructor rather than
   * another constructor of its own class, so it runs once per instance.
   */
  public void insertAfterLeafCtors(String src) throws CannotCompileException {
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter(src);
      }
    }
  }
}
