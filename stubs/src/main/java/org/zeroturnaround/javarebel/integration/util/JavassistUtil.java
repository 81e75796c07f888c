/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): Javassist helpers for
 * processors.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  /**
   * True when the class declares or inherits the method with this descriptor.
   */
  public static boolean hasMethod(CtClass ctClass, String name, String descriptor) {
    try {
      ctClass.getMethod(name, descriptor);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    for (CtField field : ctClass.getDeclaredFields()) {
      if (field.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The first declared method of that name, or null.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    return null;
  }

  /**
   * The declared method with these parameter types, or null.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypes) {
    try {
      return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(paramTypes));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * The parameter types of a method descriptor, as descriptors: "(ILjava/lang/String;)V" gives
   * ["I", "Ljava/lang/String;"].
   */
  public static List<String> getArgumentTypes(String descriptor) {
    List<String> types = new ArrayList<String>();
    int i = descriptor.indexOf('(') + 1;
    while (descriptor.charAt(i) != ')') {
      int start = i;
      while (descriptor.charAt(i) == '[') {
        i++;
      }
      i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
      types.add(descriptor.substring(start, i));
    }
    return types;
  }

  /**
   * Adds a local variable holding the value of parameter number index (1 for the first), set when
   * the method starts, so that code replacing calls inside the method can read it.
   */
  public static void addLocalForParameter(CtMethod method, int index, String name) throws NotFoundException, CannotCompileException {
    method.addLocalVariable(name, method.getParameterTypes()[index - 1]);
    method.insertBefore(name + " = $" + index + ";");
  }

  /**
   * Replaces each call of a method of the given name with the given code.
   */
  public static class MethodCallReplaceEditor extends ExprEditor {

    private final String methodName;
    private final String code;

    public MethodCallReplaceEditor(String methodName, String code) {
      this.methodName = methodName;
      this.code = code;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace("{" + code + "}");
      }
    }
  }
}
