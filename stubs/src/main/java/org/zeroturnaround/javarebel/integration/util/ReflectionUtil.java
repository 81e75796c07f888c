/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ReflectionUtil {

  /**
   * The value of a field declared by the object's class or a superclass, or null when there is no
   * such field.
   */
  public static Object getFieldValue(Object target, String fieldName) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(fieldName);
        setAccessible(field);
        return field.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (Exception e) {
        LoggerFactory.getLogger("Host").error(e);
        return null;
      }
    }
    return null;
  }

  /**
   * Invokes the first method of that name, declared by the target's class or a superclass, whose
   * parameters accept the arguments.
   */
  public static Object invoke(Object target, String methodName, Object... args) throws Exception {
    Method method = findMethod(target.getClass(), methodName, args);
    if (method == null) {
      throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }
    return method.invoke(target, args);
  }

  /**
   * Invokes a static method; a failure is logged and gives null.
   */
  public static Object invokeStaticByArgs(Class<?> klass, String methodName, Object[] args) {
    try {
      Method method = findMethod(klass, methodName, args);
      return method == null ? null : method.invoke(null, args);
    } catch (Exception e) {
      LoggerFactory.getLogger("Host").error(e);
      return null;
    }
  }

  public static void setAccessible(AccessibleObject member) {
    member.setAccessible(true);
  }

  private static Method findMethod(Class<?> klass, String methodName, Object[] args) {
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
          setAccessible(method);
          return method;
        }
      }
    }
    return null;
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }
}
