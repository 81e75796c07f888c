/*
 * Changes bean definition XML under a running context and checks what reloading does. Changed
 * property values reconfigure the existing singleton, and new beans are created and autowired into
 * collections already filled. A changed class or constructor argument builds a new instance and
 * destroys the old one afterwards. Generated names of anonymous beans and unchanged inner beans
 * survive, and a changed factory bean is rebuilt together with its product. The nested classes
 * serve as the beans, and bean and value build their XML.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;
import org.springframework.beans.JrBeanDefinition;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Changes to bean definition XML files while the context runs.
 */
public class XmlReloadTest extends ReloadTestSupport {

  /**
   * sets counts the setValue calls, so a test can tell whether a property was applied again.
   */
  public static class Holder {
    String value;
    Object inner;
    int sets;

    public void setValue(String value) {
      this.value = value;
      sets++;
    }

    public void setInner(Object inner) {
      this.inner = inner;
    }
  }

  /**
   * Only counts setValue calls and drops the value, so a test can show that an unchanged
   * definition is not set a second time.
   */
  public static class Other {
    int sets;

    public void setValue(String value) {
      sets++;
    }
  }

  public interface Part {
  }

  public static class PartA implements Part {
  }

  /**
   * PartB extends PartA, so type lookups for both Part and PartA find it.
   */
  public static class PartB extends PartA {
  }

  public static class Assembly {
    /**
     * required=false lets the context start without any Part bean; when there are parts, Spring
     * fills the list with every bean of type Part.
     */
    @Autowired(required = false)
    List<Part> parts;
  }

  public static class Engine {
    /**
     * Static, so its entries outlive a single test; the test that reads it clears it first.
     */
    static final List<String> events = new ArrayList<String>();
    final String model;

    public Engine(String model) {
      this.model = model;
      events.add("new " + this);
    }

    public void stop() {
      events.add("stop " + this);
    }

    public String toString() {
      return getClass().getSimpleName() + " " + model;
    }
  }

  public static class Turbo extends Engine {
    public Turbo(String model) {
      super(model);
    }
  }

  /**
   * The context name yields the Holder this factory makes, while '&' plus the name yields the
   * factory itself.
   */
  public static class PartFactory implements FactoryBean<Holder> {
    String tag;

    public void setTag(String tag) {
      this.tag = tag;
    }

    public Holder getObject() {
      Holder holder = new Holder();
      holder.setValue(tag);
      return holder;
    }

    public Class<?> getObjectType() {
      return Holder.class;
    }
  }

  /**
   * A null id gives an anonymous bean, which Spring names after its class plus '#0', '#1' and so
   * on.
   */
  static String bean(String id, Class<?> type, String body) {
    return "<bean " + (id == null ? "" : "id='" + id + "' ") + "class='" + type.getName() + "'>" + body + "</bean>";
  }

  static String value(String name, String value) {
    return "<property name='" + name + "' value='" + value + "'/>";
  }

  @Test
  public void changedValueReconfiguresTheSameSingletonInPlace() throws Exception {
    write("other.xml", beans(bean("imported", Holder.class, value("value", "a"))));
    String untouched = bean("untouched", Other.class, value("value", "u"));
    // untouched has the same XML text in both versions, to show that an unchanged definition is
    // not applied again.
    start(beans("<import resource='other.xml'/>" + bean("main", Holder.class, value("value", "x")) + untouched));
    final Holder main = (Holder) context.getBean("main");
    Holder imported = (Holder) context.getBean("imported");

    write("beans.xml", beans("<import resource='other.xml'/>" + bean("main", Holder.class, value("value", "y")) + untouched));
    // other.xml is reached only through the import, so this checks that imported files are watched
    // too.
    write("other.xml", beans(bean("imported", Holder.class, value("value", "b"))));
    String printed = printed(new Step() {
      public void run() throws Exception {
        // The same instance comes back after the check interval: the bean is reconfigured in
        // place, not replaced.
        assertSame(main, lookup("main"));
      }
    });

    assertEquals("y", main.value);
    assertEquals("b", imported.value);
    // A count of 1 means the unchanged bean was configured only at start.
    assertEquals(1, ((Other) context.getBean("untouched")).sets);
    assertTrue(printed, printed.contains("Reconfiguring reprocessed bean 'main'"));
  }

  @Test
  public void newBeanIsCreatedAndWiredIntoFieldsOfItsSupertypes() throws Exception {
    String assembly = bean("assembly", Assembly.class, "") + bean("a", PartA.class, "");
    start(beans(assembly));
    Assembly bean = (Assembly) context.getBean("assembly");
    assertEquals(1, bean.parts.size());

    write("beans.xml", beans(assembly + bean("b", PartB.class, "")));
    String printed = printed(new Step() {
      public void run() throws Exception {
        lookup("assembly");
      }
    });

    assertTrue(printed, printed.contains("Adding bean 'b'"));
    // b, a PartB and so a Part, is appended to the list of the existing Assembly, second after a,
    // without a new Assembly being built.
    assertEquals(2, bean.parts.size());
    assertSame(context.getBean("b"), bean.parts.get(1));
  }

  @Test
  public void beanWithChangedClassOrConstructorIsCreatedAgainAndTheOldOneDestroyedAfter() throws Exception {
    Engine.events.clear();
    start(beans("<bean id='engine' class='" + Engine.class.getName() + "' destroy-method='stop'><constructor-arg value='v8'/></bean>"));
    Engine first = (Engine) context.getBean("engine");
    // The definition records the constructor that built the bean, here Engine(String).
    String signature = ((JrBeanDefinition) factory().getBeanDefinition("engine")).getUsedConstructorSignature();
    assertTrue(signature, signature.contains(Engine.class.getName() + "(java.lang.String)"));

    write("beans.xml", beans("<bean id='engine' class='" + Turbo.class.getName() + "' destroy-method='stop'><constructor-arg value='v8'/></bean>"));
    // Only the class changes, from Engine to Turbo, and that alone brings a new instance.
    Engine second = (Engine) lookup("engine");
    // Only the constructor argument changes, from v8 to v12, and that too brings a new instance.
    write("beans.xml", beans("<bean id='engine' class='" + Turbo.class.getName() + "' destroy-method='stop'><constructor-arg value='v12'/></bean>"));
    Engine third = (Engine) lookup("engine");

    assertNotSame(first, second);
    assertEquals("Turbo v12", third.toString());
    // Each new engine is constructed before the old one is stopped: Turbo v8 comes before stop
    // Engine v8, and Turbo v12 before stop Turbo v8.
    assertEquals("[new Engine v8, new Turbo v8, stop Engine v8, new Turbo v12, stop Turbo v8]", Engine.events.toString());
  }

  @Test
  public void generatedNamesAndUnchangedInnerBeansSurviveAReload() throws Exception {
    String anonymous = bean(null, PartA.class, "");
    start(beans(anonymous + bean("outer", Holder.class, value("value", "x") + "<property name='inner'>" + bean(null, PartB.class, "") + "</property>")));
    Holder outer = (Holder) context.getBean("outer");
    Object inner = outer.inner;

    write("beans.xml", beans(anonymous + bean("outer", Holder.class, value("value", "y") + "<property name='inner'>" + bean(null, PartB.class, "") + "</property>")));
    lookup("outer");

    assertEquals("y", outer.value);
    // The inner bean's definition is unchanged, so the same instance stays even though outer was
    // reconfigured.
    assertSame(inner, outer.inner);
    // getBeansOfType(PartA) also finds PartB beans; once their entries are cut from the text, the
    // anonymous PartA must still be named #0 rather than #1.
    assertEquals("[" + PartA.class.getName() + "#0]", context.getBeansOfType(PartA.class, false, false).keySet().toString().replace(", " + PartB.class.getName(), ""));
  }

  @Test
  public void anonymousBeanAfterAnImportFromAJarKeepsItsGeneratedName() throws Exception {
    File jar = new File(tmp.getRoot(), "lib.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new ZipEntry("lib.xml"));
    out.write(beans(bean("fromJar", PartA.class, "")).getBytes("UTF-8"));
    out.close();
    // The anonymous Other comes after an import read through a jar: URL.
    String body = "<import resource='jar:" + jar.toURI() + "!/lib.xml'/>" + bean(null, Other.class, "");
    start(beans(body + bean("main", Holder.class, value("value", "x"))));

    write("beans.xml", beans(body + bean("main", Holder.class, value("value", "y"))));
    lookup("main");

    // A single Other#0 shows the anonymous bean kept its name and was not registered again as #1.
    assertEquals("[" + Other.class.getName() + "#0]", context.getBeansOfType(Other.class).keySet().toString());
  }

  @Test
  public void anonymousBeanAddedBeforeAnotherOneKeepsTheOthersGeneratedName() throws Exception {
    start(beans(bean(null, Holder.class, "")));

    // A new anonymous Other now comes first, yet the Holder must keep the name Holder#0.
    write("beans.xml", beans(bean(null, Other.class, "") + bean(null, Holder.class, "")));
    lookup(Holder.class.getName() + "#0");

    assertEquals("[" + Holder.class.getName() + "#0]", context.getBeansOfType(Holder.class).keySet().toString());
    assertEquals("[" + Other.class.getName() + "#0]", context.getBeansOfType(Other.class).keySet().toString());
  }

  @Test
  public void changedFactoryBeanIsCreatedAgainWithItsProduct() throws Exception {
    start(beans(bean("made", PartFactory.class, value("tag", "1"))));
    // '&made' is the factory itself, and 'made' is the Holder it produced.
    Object factoryBean = context.getBean("&made");
    Holder product = (Holder) context.getBean("made");

    write("beans.xml", beans(bean("made", PartFactory.class, value("tag", "2"))));
    Holder reloaded = (Holder) lookup("made");

    assertNotSame(factoryBean, context.getBean("&made"));
    assertNotSame(product, reloaded);
    assertEquals("2", reloaded.value);
    // No made#1 means the rebuilt factory bean took over the old name instead of being registered
    // beside it.
    assertFalse(context.containsBean("made#1"));
  }
}
