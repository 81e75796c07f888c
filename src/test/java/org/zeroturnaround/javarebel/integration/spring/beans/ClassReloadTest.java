/*
 * Compiles bean classes from source strings at run time, starts a context on them, then recompiles
 * a class with a different setter body. After a lookup, existing instances must run the new code.
 * The checks cover singletons and their subclasses, live prototypes, and @Bean methods in
 * configuration and component classes. In Base, value shows which setter ran, wired and injected
 * show injection ran again, and inits shows @PostConstruct did not.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Bean classes recompiled while the context runs.
 */
public class ClassReloadTest extends ReloadTestSupport {

  /**
   * setterBody is spliced into setValue, so each compile changes only how value is stored.
   */
  static String base(String setterBody) {
    return "package reload;"
        + "public class Base {"
        + "  public String value; public int inits;"
        + "  @org.springframework.beans.factory.annotation.Autowired public org.springframework.context.ApplicationContext wired;"
        + "  @org.springframework.beans.factory.annotation.Value(\"#{'in' + 'jected'}\") public String injected;"
        + "  public void setValue(String value) { " + setterBody + " }"
        + "  @javax.annotation.PostConstruct public void init() { inits++; }"
        + "}";
  }

  /**
   * Reflection is needed because the bean classes are compiled during the test and are unknown to
   * the test at its own compile time.
   */
  static Object field(Object bean, String name) throws Exception {
    Field field = bean.getClass().getField(name);
    return field.get(bean);
  }

  /**
   * Nulls a field so that a later non-null value proves injection filled it again.
   */
  static void clear(Object bean, String name) throws Exception {
    bean.getClass().getField(name).set(bean, null);
  }

  @Test
  public void singletonsOfAChangedClassAndItsSubclassesAreReconfiguredWithTheNewCode() throws Exception {
    compile("reload.Base", base("this.value = value;"));
    compile("reload.Sub", "package reload; public class Sub extends Base {}");
    start(beans("<bean id='base' class='reload.Base'><property name='value' value='x'/></bean>"
        + "<bean id='sub' class='reload.Sub'><property name='value' value='y'/></bean>"));
    Object base = context.getBean("base");
    Object sub = context.getBean("sub");
    clear(base, "wired");
    clear(base, "injected");
    BeanEventTracker tracker = new BeanEventTracker();

    // value + '!' appends the character, so "x" only becomes "x!" if the property is applied again
    // through the new setter.
    compile("reload.Base", base("this.value = value + '!';"));
    // The reload reconfigures the existing instance instead of replacing it.
    assertSame(base, lookup("base"));

    assertEquals("x!", field(base, "value"));
    // Sub declares nothing, yet its bean also picks up the changed inherited setter.
    assertEquals("y!", field(sub, "value"));
    assertNotNull(field(base, "wired"));
    // The SpEL expression 'in' + 'jected' evaluates to "injected", proving @Value ran again.
    assertEquals("injected", field(base, "injected"));
    // Still 1, so reconfiguring does not call @PostConstruct a second time.
    assertEquals(1, field(base, "inits"));
    assertEquals(true, tracker.next().toString().contains("class reload.Base"));
    tracker.remove();
  }

  @Test
  public void livePrototypeInstancesAreReconfiguredAfterTheirClassChanges() throws Exception {
    compile("reload.Base", base("this.value = value;"));
    start(beans("<bean id='task' class='reload.Base' scope='prototype'><property name='value' value='x'/></bean>"));
    Object held = context.getBean("task");

    compile("reload.Base", base("this.value = value + '?';"));
    lookup("task");

    // The instance the test already held is updated in place, not only newly created prototypes.
    assertEquals("x?", field(held, "value"));
  }

  @Test
  public void beanMethodsOfAChangedConfigurationClassMakeNewBeans() throws Exception {
    beanMethodsFollowTheChangedClass("@org.springframework.context.annotation.Configuration");
  }

  @Test
  public void beanMethodsOfAChangedComponentMakeNewBeans() throws Exception {
    beanMethodsFollowTheChangedClass("@org.springframework.stereotype.Component");
  }

  /**
   * Only Cfg is recompiled. Its bean text must be rebuilt with the new body, while other from the
   * unchanged Other class stays the same instance.
   */
  private void beanMethodsFollowTheChangedClass(String annotation) throws Exception {
    compile("cfg.Cfg", configuration(annotation, "Cfg", "text", "first"));
    compile("cfg.Other", configuration(annotation, "Other", "other", "same"));
    start(beans("<bean id='cfg' class='cfg.Cfg'/><bean id='otherCfg' class='cfg.Other'/>"));
    Object other = context.getBean("other");
    assertEquals("first", context.getBean("text").toString());

    compile("cfg.Cfg", configuration(annotation, "Cfg", "text", "second"));

    assertEquals("second", lookup("text").toString());
    assertSame(other, context.getBean("other"));
  }

  private static String configuration(String annotation, String className, String beanName, String text) {
    return "package cfg; " + annotation + " public class " + className + " {"
        + " @org.springframework.context.annotation.Bean public StringBuilder " + beanName + "() { return new StringBuilder(\"" + text + "\"); } }";
  }
}
