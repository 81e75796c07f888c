/*
 * Rewrites the `inject` method of the processed class so that its reflective `invoke` calls are
 * watched. When the called Method is named registerGlobalAuthentication, the call first hands the
 * target bean, the argument array and the Method to registerBeanReloadListener, and then runs
 * unchanged. For beans that are WebSecurityConfigurerAdapter instances, that static method
 * registers one class-reload listener per bean class. On each reload the listener removes the
 * bean's previous configurer from the single argument, invokes the method again, and calls doBuild
 * on that argument. listenersAdded is shared by every instrumented class, and releaseListeners
 * drops its entries when a bean's class loader is destroyed.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Reloads global authentication when 
 *   {@link AutowiredMethodElement} calls "registerGlobalAuthentication" method.
 */
public class AutowiredMethodElementCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Monitor name passed to MonitorUtil.enter and exit around each reload of the global
   * authentication.
   */
  private static final String SPRING_SECURITY_AUTH = "SPRING_SECURITY_AUTH";
  private static final Logger logger = LoggerFactory.getLogger("Spring");  
  /**
   * Keeps each listener strongly reachable, since only a weak wrapper is registered. A listener holds
   * its bean and so its class key, so the entries go when their class loader is destroyed.
   */
  private static final Map<Class<?>, ClassEventListener> listenersAdded = Collections.synchronizedMap(new WeakHashMap<Class<?>, ClassEventListener>());

  /**
   * One shared instance, registered for the class loader of each bean class that gets a listener.
   * It removes every key whose class loader is the destroyed one. The map is locked by hand
   * because iterating a view of a synchronizedMap is not synchronized by the wrapper itself.
   */
  private static final ClassLoaderDestructionListener releaseListeners = new ClassLoaderDestructionListener() {
    public void onDestroy(ClassLoader classLoader) {
      synchronized (listenersAdded) {
        for (Iterator<Class<?>> it = listenersAdded.keySet().iterator(); it.hasNext(); ) {
          if (it.next().getClassLoader() == classLoader) {
            it.remove();
          }
        }
      }
    }
  };

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // If the class does not declare inject, getDeclaredMethod throws NotFoundException and process
    // fails.
    CtMethod declaredMethod = ctClass.getDeclaredMethod("inject");

    declaredMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // In the replacement, $0 is the Method whose invoke is called, $1 the target bean and $2
        // the argument array. The listener is registered before $proceed, so it is in place even
        // if the invoked method then throws. $_ = $proceed($$) keeps the original return value.
        if ("invoke".equals(m.getMethodName())) {
          m.replace("if ($0.getName().equals(\"registerGlobalAuthentication\")) { " +
              " "+ AutowiredMethodElementCBP.class.getName()+".registerBeanReloadListener($1, $2, $0);" +
              "}$_ = $proceed($$);");
        }
      }

    });

  }

  /**
   * Public and static because the code generated into inject calls it by its class name. The
   * method name must match the string built in process.
   */
  public static void registerBeanReloadListener(final Object bean, final Object[] args, final Method method) {
    // checking WebSecurityConfigurerAdapter in a runtime to be sure that it will not be loaded
    try {
      // Class.forName(String) resolves through the class loader that defined this class. When
      // Spring Security is absent there, the method logs at info level and returns without
      // registering anything.
      Class<?> webSecurityConfigurerAdapter = Class.forName("org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter");
      if (!webSecurityConfigurerAdapter.isInstance(bean))
        return;
    } catch (ClassNotFoundException e) {
      logger.info("WebSecurityConfigurerAdapter not available for '{}' : {}", MiscUtil.identityToString(bean), e.getMessage());
      return;
    }

    // At most one listener per bean class. A second bean of an already seen class keeps only the
    // first bean's listener, args and method.
    if (listenersAdded.containsKey(bean.getClass())) {
      return;
    }

    ClassEventListener listener = new ClassEventListener() {

      // Looked up lazily on the first reload and then reused for every later reload of this bean
      // class.
      private Method removeMethod;
      private Method doBuildMethod;

      public void onClassEvent(int eventType, Class<?> klass) {
        // only react to class reloads
        if (eventType != EVENT_RELOADED) return;
        logger.debug("Reloading 'registerGlobalAuthentication' method content from {}", bean.getClass().getName());
        try {
          MonitorUtil.enter(SPRING_SECURITY_AUTH);
          // The order matters: the old configurer is removed before the method registers a new
          // one, and doBuild runs only after the new configuration is in place.
          removePreviousConfigurer(bean, args);
          method.invoke(bean, args);
          doBuildConfigurers(args);
        } catch (InvocationTargetException e) {
          logger.error(e);
        } catch (IllegalAccessException e) {
          logger.error(e);
      } catch (Exception e) {
          logger.error("Can not reload global authentication from '{}'", MiscUtil.identityToString(bean), e);
      } finally {
          // Runs in finally so each enter is paired with an exit, even when a step throws.
          MonitorUtil.exit(SPRING_SECURITY_AUTH);
        }
      }

      private void removePreviousConfigurer(final Object bean, final Object[] args) {
        // Removal and rebuild run only when there is exactly one argument. With any other count,
        // the method is still invoked again on reload.
        if (args.length == 1) {
            try {
                if (removeMethod == null) {
                    // Resolved on the runtime class of args[0], so removeConfigurer(Class) must be
                    // a public method of that class or its supertypes.
                    removeMethod = args[0].getClass().getMethod("removeConfigurer", Class.class);
                }
                // remove the previously registered configurer of the bean class
                removeMethod.invoke(args[0], bean.getClass());
            } catch (Exception e) {
              logger.error(e);
            }
        }
      }

        private void doBuildConfigurers(Object[] args) {
          if (args.length == 1) {
              try {
                  if (doBuildMethod == null) {
                      // doBuild is looked up as a declared member of
                      // AbstractConfiguredSecurityBuilder, so it need not be public; setAccessible
                      // makes it callable. args[0] must be an instance of that class.
                      doBuildMethod = Class.forName("org.springframework.security.config.annotation.AbstractConfiguredSecurityBuilder").getDeclaredMethod("doBuild");
                    doBuildMethod.setAccessible(true);
                }
                // reload already configured configs
                doBuildMethod.invoke(args[0]);
            } catch (Exception e) {
              logger.error(e);
            }
        }
      }

      @Override
      public int priority() {
        // Ordering value reported to the reloader for this listener.
        return -1;
      }
    };

    // The listener goes into the map before the weak wrapper is registered, so the map keeps it
    // reachable from the moment the reloader can call it.
    listenersAdded.put(bean.getClass(), listener);
    IntegrationFactory.getInstance().addClassLoaderDestructionListener(bean.getClass().getClassLoader(), releaseListeners);
    ReloaderFactory.getInstance().addClassReloadListener(bean.getClass(), WeakUtil.weak(listener));
  }

}
