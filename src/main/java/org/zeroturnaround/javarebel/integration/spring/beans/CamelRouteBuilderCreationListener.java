/*
 * Feeds newly created Spring beans that extend Camel's RouteBuilder class into a Camel context
 * that is held as a plain Object. For each creation event, the listener checks the bean's
 * superclass chain by class name. It then injects the context through a setter found by reflection
 * and calls addRoutes on the context with the bean. Exceptions are logged at error level rather
 * than passed on.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.JrBeanCreationEvent;
import org.springframework.beans.JrBeanCreationListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class CamelRouteBuilderCreationListener implements JrBeanCreationListener {

  private static final Logger log = LoggerFactory.getLogger("Spring");
  private final Object context;

  public CamelRouteBuilderCreationListener(Object context) {
    this.context = context;
  }

  @Override
  public void onBeanCreate(JrBeanCreationEvent event) {
    // Matching by class name means the check needs no Camel class loaded by this class loader.
    if (!isInstanceOf(event.instance.getClass(), "org.apache.camel.builder.RouteBuilder")) {
      return;
    }

    try {
      // The context is set before addRoutes, so the bean holds it by the time it is handed over.
      // If no setter is found, an IllegalArgumentException is thrown, and the catch below turns it
      // into an error log.
      setCamelContext(event);
      ReflectionUtil.invoke(context, "addRoutes", event.instance);
      log.info("Registered routes of new bean " + event.instance + " to camel context " + context);
    } catch (Exception e) {
      log.error("Unable to configure new routes from " + event.instance + " to camel context " + context, e);
    }
  }

  private void setCamelContext(JrBeanCreationEvent event) throws IllegalAccessException, InvocationTargetException {
    Method[] methods = event.instance.getClass().getMethods();
    Method setContextMethod = null;
    for (Method method : methods) {
      if ((method.getName().equals("setContext") || method.getName().equals("setCamelContext"))
        && method.getParameterTypes()[0].getSimpleName().equals("CamelContext")) {
        setContextMethod = method;
        break;
      }
    }
    if (setContextMethod == null) {
      throw new IllegalArgumentException("No suitable method for setting CamelContext found");
    }
    setContextMethod.invoke(event.instance, context);
  }

  /**
   * Walks only the superclass chain and stops before Object, so an interface name never matches.
   */
  private boolean isInstanceOf(Class<?> klass, String name) {
    do {
      if (name.equals(klass.getName())) {
        return true;
      }
    } while ((klass = klass.getSuperclass()) != null && klass != Object.class);
    return false;
  }
}
