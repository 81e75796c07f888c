/*
 * Reflection helpers that find the types a class is tied to. They list the class with its
 * superclasses and the interfaces each one declares, the non-JDK types of fields marked for
 * injection, and whether a bean carries the AspectJ Aspect annotation. Both hierarchy walks start
 * at the given class, stop before Object or at null, and collect into a set so repeats collapse. A
 * null class gives an empty set.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ClassInspectionUtil {

  /**
   * Only each class's own getInterfaces() are added, so the super-interfaces of those interfaces
   * are left out. For an interface argument, the loop runs once.
   */
  public static Collection<Class<?>> getInterfacesAndSuperClasses(Class<?> klass) {
    Set<Class<?>> list = new HashSet<Class<?>>();
    Class<?> current = klass;
    if (current == null) return list;
    do {
      list.add(current);
      Class<?>[] interfaces = current.getInterfaces();
      list.addAll(Arrays.asList(interfaces));
    } while ((current = current.getSuperclass()) != Object.class && current != null);
    return list;
  }

  /**
   * Holder whose set is filled when it is first used. Autowired is always added; Value and
   * javax.inject.Inject are added only if the class loader finds them. Passing false to forName
   * loads them without running their static initializers.
   */
  static class AutowiredTypes {
    final static Set<Class<?>> types = new LinkedHashSet<Class<?>>();

    static {
      types.add(Autowired.class);
      try {
        types.add(Class.forName("org.springframework.beans.factory.annotation.Value", false, ClassInspectionUtil.class.getClassLoader()));
      } catch (ClassNotFoundException e) {
      }
      try {
        types.add(Class.forName("javax.inject.Inject", false, ClassInspectionUtil.class.getClassLoader()));
      } catch (ClassNotFoundException e) {
      }
    }
  }

  /**
   * For each injected field of the class and its superclasses, a Collection field adds the raw
   * class of its first type argument, and any other field adds its declared type. Names starting
   * with "java." are dropped. For example, List<OrderDao> gives OrderDao, while Set<String>, a raw
   * List, and a Map field (Map is not a Collection) give nothing.
   */
  public static Collection<Class<?>> getAutoWiredFieldTypesIn(Class<?> klass) {
    Set<Class<?>> list = new HashSet<Class<?>>();
    Class<?> current = klass;
    if (current == null) return list;
    do {
      Field[] fields = current.getDeclaredFields();
      for (Field field : fields) {
        if (contains(field.getAnnotations(), AutowiredTypes.types)) {
          if (Collection.class.isAssignableFrom(field.getType())) {
            Type t = field.getGenericType();
            if (t instanceof ParameterizedType) {
              ParameterizedType pt = (ParameterizedType) t;
              if (pt.getActualTypeArguments().length > 0) {
                Class<?> c = getRawType(pt.getActualTypeArguments()[0]);
                if (c != null && !c.getName().startsWith("java.")) {
                  list.add(c);
                }
              }
            }
          } else if (!field.getType().getName().startsWith("java.")) {
            list.add(field.getType());
          }
        }
      }
    } while ((current = current.getSuperclass()) != Object.class && current != null);
    return list;
  }

  /**
   * Array classes drop one level, so Foo[] gives Foo. Wildcards and type variables give null, and
   * the caller skips them.
   */
  private static Class<?> getRawType(Type t) {
    if (t instanceof Class) {
      Class<?> c = (Class) t;
      if (c.isArray()) {
        c = c.getComponentType();
      }
      return c;
    } else if (t instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) t;
      if (pt.getRawType() instanceof Class) {
        return (Class<?>) pt.getRawType();
      }
    } else if (t instanceof GenericArrayType) {
      GenericArrayType gat = (GenericArrayType) t;
      return getRawType(gat.getGenericComponentType());
    }
    return null;
  }

  private static boolean contains(Annotation[] annotations, Set<Class<?>> soughtAnnotations) {
    for (Class<?> c : soughtAnnotations) {
      if (contains(annotations, c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses exact annotation type equality, so a custom annotation meta-annotated with Autowired does
   * not count.
   */
  private static boolean contains(Annotation[] annotations, Class<?> aClass) {
    for (Annotation annotation : annotations) {
      if (annotation.annotationType().equals(aClass)) return true;
    }
    return false;
  }

  public static Collection<Class<?>> getAutoWiredFieldTypesIn(String className, ClassLoader cl) throws ClassNotFoundException {
    return getAutoWiredFieldTypesIn(cl.loadClass(className));
  }

  /**
   * Compares by name, so no AspectJ class has to be loaded.
   */
  public static boolean isAspectBean(Object bean) {
    Annotation[] beanAnnotations = bean.getClass().getAnnotations();
    for (Annotation beanAnnotation : beanAnnotations) {
      if (beanAnnotation.annotationType().getName().equals("org.aspectj.lang.annotation.Aspect")) {
        return true;
      }
    }
    return false;
  }
}
