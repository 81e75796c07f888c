/*
 * Checks the lifecycle rules of the reloading bean factory through small setups with no
 * application context. The rules covered are which disposable beans a disposer destroys, how
 * queued creation events reach listeners, which non-singleton instances are tracked, and when a
 * factory-method bean is dropped because its configuration class no longer offers the method.
 * Destroy callbacks and listeners record names in the shared log, and each test asserts on its
 * contents.
 */
package org.springframework.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * The rules by which reload passes create, destroy and keep beans.
 */
public class LifecycleRulesTest {

  /**
   * JUnit makes a new test instance for each test method, so each test starts with an empty list.
   */
  final List<String> log = new ArrayList<String>();

  /**
   * Minimal class with a static factory method. It serves as a prototype bean class and as the
   * factory-method target whose configuration class is checked in the removal test.
   */
  public static class Maker {
    public static Maker make() {
      return new Maker();
    }
  }

  /**
   * Declares nothing, so make() is reachable here only through inheritance from Maker.
   */
  public static class InheritingMaker extends Maker {
  }

  /**
   * Logs the name before any throw, so a bean named failing... is still recorded even though its
   * destroy fails. Tests can then check that one failing destroy does not stop the others.
   */
  DisposableBean disposable(final String name) {
    return new DisposableBean() {
      public void destroy() {
        log.add(name);
        if (name.startsWith("failing")) {
          throw new IllegalStateException(name);
        }
      }
    };
  }

  @Test
  public void disposerDestroysHandedOverBeansButNotReusedContainedOnes() {
    // Insertion order is kept, so the key-order assertion at the end is deterministic.
    Map<String, Object> disposableBeans = new LinkedHashMap<String, Object>();
    for (String name : Arrays.asList("outer", "reused", "replaced", "failing")) {
      disposableBeans.put(name, disposable(name));
    }
    // outer contains reused and replaced. failing has no entry, so it is handed over alone.
    Map<String, Set<String>> contained = new HashMap<String, Set<String>>();
    contained.put("outer", new HashSet<String>(Arrays.asList("reused", "replaced")));
    JrBeanDisposer disposer = new JrBeanDisposer();

    disposer.registerToDispose("outer", disposableBeans, contained);
    disposer.registerToDispose("failing", disposableBeans, contained);
    // A new instance is put under replaced before cleanUp, so the old one no longer matches the
    // map. reused keeps its instance and is expected to survive.
    DisposableBean replacement = disposable("new");
    disposableBeans.put("replaced", replacement);
    disposer.cleanUp();
    // The second call must destroy nothing more; the size check of 3 below proves each bean was
    // destroyed only once.
    disposer.cleanUp();

    // Compared as a set because destroy order is not asserted. The expected set holds the old
    // replaced instance's name, not "new", and not reused.
    assertEquals(new HashSet<String>(Arrays.asList("outer", "replaced", "failing")), new HashSet<String>(log));
    assertEquals(3, log.size());
    // Only the entries for the beans handed over by name leave the map; the contained reused and
    // replaced stay.
    assertEquals(Arrays.asList("reused", "replaced"), new ArrayList<String>(disposableBeans.keySet()));
    assertSame(replacement, disposableBeans.get("replaced"));
  }

  @Test
  public void creationEventsWaitForReleaseAndAFailingListenerStopsNoOther() {
    JrBeanCreationListenerGroup group = new JrBeanCreationListenerGroup();
    // This listener throws on every event, so the second listener still receiving both names shows
    // that a failing listener does not block the rest.
    group.addListener(new JrBeanCreationListener() {
      public void onBeanCreate(JrBeanCreationEvent event) {
        throw new IllegalStateException(event.name);
      }
    });
    group.addListener(new JrBeanCreationListener() {
      public void onBeanCreate(JrBeanCreationEvent event) {
        log.add(event.name);
      }
    });

    group.queueEvent(new JrBeanCreationEvent(this, "a", null, null));
    group.queueEvent(new JrBeanCreationEvent(this, "b", null, null));
    // Queued events are held back until releaseEvents is called.
    assertTrue(log.isEmpty());
    group.releaseEvents();

    assertEquals(Arrays.asList("a", "b"), log);
  }

  @Test
  public void onlyLiveNonSingletonInstancesAreKept() {
    // The cast only succeeds when the factory class implements JrDefaultListableBeanFactory at run
    // time, and the test relies on that.
    JrBeanReloader reloader = ((JrDefaultListableBeanFactory) new DefaultListableBeanFactory()).getReloader();
    JrNonSingletonBeanSupport support = new JrNonSingletonBeanSupport(reloader);
    RootBeanDefinition prototype = new RootBeanDefinition(Maker.class);
    prototype.setScope(RootBeanDefinition.SCOPE_PROTOTYPE);
    Maker instance = new Maker();

    support.registerBean("singleton", "s", new RootBeanDefinition(String.class));
    // A definition with default singleton scope is not kept, so no String bean is known.
    assertFalse(support.hasBean(String.class));
    support.registerBean(instance, "p", prototype);

    // Matching is by assignability: the Maker instance answers for Object too.
    assertTrue(support.hasBean(Maker.class) && support.hasBean(Object.class));
    // An instance that is already kept needs no reprocessing.
    assertFalse(support.shouldReprocessBean(instance, "p", prototype));
    assertSame(Maker.class, support.resolveBeanNameToClass("p"));
    // The singleton name was never kept, so no class is resolved for it.
    assertNull(support.resolveBeanNameToClass("s"));
  }

  @Test
  public void beanIsRemovedWhenItsConfigurationClassNoLongerDeclaresOrInheritsItsFactoryMethod() {
    DefaultListableBeanFactory bf = new DefaultListableBeanFactory();
    // kept's configuration class declares make, and inherited's inherits it. removed points at
    // this test class, which has no make. plain has no configuration class attribute at all.
    for (String name : Arrays.asList("kept", "inherited", "removed", "plain")) {
      GenericBeanDefinition definition = new GenericBeanDefinition();
      definition.setBeanClass(Maker.class);
      definition.setFactoryMethodName("make");
      if (!name.equals("plain")) {
        definition.setAttribute(ConfigurationReloaderHolder.CONFIGURATION_CLASS,
            name.equals("kept") ? Maker.class : name.equals("inherited") ? InheritingMaker.class : LifecycleRulesTest.class);
      }
      bf.registerBeanDefinition(name, definition);
    }
    // Creates the singletons so that the check below has instances to remove.
    bf.preInstantiateSingletons();
    JrDefaultListableBeanFactory factory = (JrDefaultListableBeanFactory) bf;

    // Iterates over a copy, since the check is expected to remove beans while the loop runs.
    for (Map.Entry<String, BeanWithDefinition> entry : new HashMap<String, BeanWithDefinition>(factory.jrGetSingletons()).entrySet()) {
      ConfigurationReloaderHolder.getInstance().checkForRemovedBeanConfiguration(factory, entry.getKey(), entry.getValue().getBeanDefinition());
    }

    assertEquals(new HashSet<String>(Arrays.asList("kept", "inherited", "plain")), new HashSet<String>(Arrays.asList(bf.getBeanDefinitionNames())));
    assertFalse(bf.containsSingleton("removed"));
  }
}
