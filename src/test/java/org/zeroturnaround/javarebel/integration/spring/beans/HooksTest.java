/*
 * Exercises the hooks the reloader offers to other integrations. They include creation listeners,
 * the post-processor registry, component scanners, property sources and change listeners,
 * definition registrars, controllers, AspectJ advice bookkeeping, removed post-processors and
 * reloadable class sources. Each test starts a context from XML and registers one hook as its
 * caller would. It then changes the XML or a compiled class, calls lookup, and asserts what the
 * hook saw or caused.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.JrBeanCreationEvent;
import org.springframework.beans.JrBeanCreationListener;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrPropertyChangeListener;
import org.springframework.beans.RerunnableImportBeanDefinitionRegistrar;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.core.JrReloadablePropertySource;
import org.zeroturnaround.javarebel.spring.JrBeanPostProcessor;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;
import org.zeroturnaround.javarebel.spring.beans.JrReloadableBeanClassSource;

/**
 * The hooks that other parts of the loading program call, each called as its caller would.
 */
public class HooksTest extends ReloadTestSupport {

  /**
   * Empty body; registered as a post-processor bean and used as an arbitrary bean object in the
   * aspect lookup.
   */
  public static class Tracked implements BeanPostProcessor, JrBeanPostProcessor {
  }

  static String holder(String id, String value) {
    return "<bean id='" + id + "' class='" + XmlReloadTest.Holder.class.getName() + "'><property name='value' value='" + value + "'/></bean>";
  }

  static String settable(String className, String setterBody) {
    return "package reload; public class " + className + " { public String value;"
        + " public void setValue(String value) { " + setterBody + " } }";
  }

  static String component(String source) {
    return source.replace("public class", "@org.springframework.stereotype.Component public class");
  }

  private JrBeanReloader reloader() {
    return factory().getReloader();
  }

  @Test
  public void beanCreationListenersHearOfTheBeansAPassCreated() throws Exception {
    String proto = "<bean id='proto' class='" + XmlReloadTest.PartA.class.getName() + "' scope='prototype'/>";
    start(beans(proto));
    final List<JrBeanCreationEvent> events = new ArrayList<JrBeanCreationEvent>();
    reloader().addBeanCreationListener(new JrBeanCreationListener() {
      public void onBeanCreate(JrBeanCreationEvent event) {
        events.add(event);
      }
    });
    // This prototype is created outside a reload pass after the listener is added, and the count
    // of 1 below shows it raises no event.
    context.getBean("proto");

    write("beans.xml", beans(proto + holder("added", "x")));
    lookup("added");

    assertEquals(1, events.size());
    // The single event is for the bean the pass added, and it carries that very instance.
    assertSame(context.getBean("added"), events.get(0).instance);
  }

  @Test
  public void registeredPostProcessorsRunAgainWithTheChangedDefinitions() throws Exception {
    start(beans(holder("main", "x")));
    final Map<String, BeanDefinition> changed = new HashMap<String, BeanDefinition>();
    reloader().getPostProcessorRegistry().registerPostProcessor(new JrBeanFactoryPostProcessor() {
      public void jrPostProcessBeanFactory(ConfigurableListableBeanFactory beanFactory, Map<String, BeanDefinition> beans) {
        changed.putAll(beans);
      }
    });

    write("beans.xml", beans(holder("main", "y")));
    lookup("main");

    // Only the definition whose value changed is passed to the post-processor.
    assertEquals(Collections.singleton("main"), changed.keySet());
  }

  @Test
  public void componentScannersRunWhenAScannedClassChanged() throws Exception {
    compile("reload.Scanned", component(settable("Scanned", "this.value = value;")));
    start(beans("<bean id='scanned' class='reload.Scanned'/>"));
    final List<JrDefaultListableBeanFactory> scans = new ArrayList<JrDefaultListableBeanFactory>();
    factory().getBeanFactoryData().addComponentScanner(new JrComponentScanner() {
      public Object getSpec() {
        return "spec";
      }

      public void scan(JrDefaultListableBeanFactory beanFactory) {
        scans.add(beanFactory);
      }
    });

    compile("reload.Scanned", component(settable("Scanned", "this.value = value + '!';")));
    lookup("scanned");

    // Exactly one scan, on this factory, after the scanned component's class changed.
    assertEquals(Collections.singletonList(factory()), scans);
  }

  @Test
  public void changedPropertySourceNotifiesPropertyChangeListeners() throws Exception {
    start(beans(holder("main", "x")));
    // calls[0] counts property-source checks, and calls[1] counts change notifications.
    final int[] calls = {0, 0};
    reloader().addReloadablePropertySource(new JrReloadablePropertySource() {
      public boolean jrReloadProps() {
        // Reports a change only on the first check, so two lookups must yield one notification.
        return calls[0]++ == 0;
      }
    });
    reloader().addPropertyChangeListener(new JrPropertyChangeListener() {
      public void onPropertiesChanged() {
        calls[1]++;
      }
    });

    lookup("main");
    lookup("main");

    assertEquals(1, calls[1]);
  }

  @Test
  public void beanDefinitionRegistrarsRunAgainInEachPass() throws Exception {
    start(beans(holder("main", "x")));
    final int[] reruns = {0};
    JrBeanReloader.registerBeanDefinitionRegistrar(factory(), new RerunnableImportBeanDefinitionRegistrar() {
      public void rerun() {
        reruns[0]++;
      }
    });

    write("beans.xml", beans(holder("main", "y")));
    lookup("main");
    write("beans.xml", beans(holder("main", "z")));
    lookup("main");

    // One rerun per pass, and two XML changes give two.
    assertEquals(2, reruns[0]);
  }

  @Test
  public void registeredControllerClassesAreReloadedInEachPass() throws Exception {
    GenericBeanDefinition definition = new GenericBeanDefinition();
    definition.setBeanClass(compile("reload.Handler", settable("Handler", "this.value = value;")));
    definition.getPropertyValues().add("value", "h");
    start(beans(holder("main", "x")));
    ((DefaultListableBeanFactory) context.getBeanFactory()).registerBeanDefinition("handler", definition);
    Object handler = context.getBean("handler");
    ((JrBeanFactory) factory()).registerController(factory(), "handler");

    // Both the handler's class and the XML change before the one lookup.
    compile("reload.Handler", settable("Handler", "this.value = value + '!';"));
    write("beans.xml", beans(holder("main", "y")));
    lookup("main");

    assertEquals("h!", ClassReloadTest.field(handler, "value"));
  }

  @Test
  public void aspectJAdviceMethodsAreKeptPerBean() throws Exception {
    start(beans(holder("main", "x")));
    // Any Method serves; the bookkeeping only stores and returns it.
    Method advice = Tracked.class.getMethod("toString");
    JrBeanReloader.registerAspectJAdviceMethods(factory(), "main", Collections.singleton(advice));

    assertEquals(Collections.singleton(advice), reloader().getAspectJAdviceMethods("main"));
    // An object not tied to any advised bean yields an empty set.
    assertEquals(Collections.emptySet(), reloader().getAspectAppliedBeans(new Tracked()));
    reloader().clearAspectJAdviceMethods("main");
    assertTrue(reloader().getAspectJAdviceMethods("main").isEmpty());
  }

  @Test
  public void beanWhosePostProcessorIsGoneIsCreatedAgain() throws Exception {
    String tracked = "<bean id='tracked' class='" + Tracked.class.getName() + "'/>";
    start(beans(tracked + holder("main", "x")));
    Object main = context.getBean("main");
    ((AbstractBeanFactory) factory()).getBeanPostProcessors().remove(context.getBean("tracked"));

    write("beans.xml", beans(tracked + holder("main", "y")));

    // A new main instance is expected instead of reconfiguring the old one.
    assertNotSame(main, lookup("main"));
  }

  @Test
  public void classesOfAReloadableBeanClassSourceAreReloadedBeans() throws Exception {
    compile("reload.Made", settable("Made", "this.value = value;"));
    compile("reload.Maker", "package reload; public class Maker { public static Made make() { return new Made(); } }");
    start(beans("<bean id='made' class='reload.Maker' factory-method='make'><property name='value' value='m'/></bean>")
        .replace("<context:annotation-config/>", ""));
    Object made = context.getBean("made");
    // make() returns Made while the definition names Maker, so the source is what reports Made as
    // a reloadable bean class.
    final Collection<Class<?>> classes = Collections.<Class<?>>singleton(made.getClass());
    JrReloadableBeanClassSource source = new JrReloadableBeanClassSource() {
      public Collection<Class<?>> jrGetReloadableBeanClasses() {
        return classes;
      }
    };
    ((JrBeanFactory) factory()).addSpringReloadableBeanClassSource(source);

    compile("reload.Made", settable("Made", "this.value = value + '!';"));
    lookup("made");

    // The instance made before the change now runs the new setter.
    assertEquals("m!", ClassReloadTest.field(made, "value"));
  }
}
