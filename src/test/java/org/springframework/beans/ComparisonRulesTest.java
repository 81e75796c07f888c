/*
 * Tests, on Spring's own definition classes, the rules that decide whether a bean definition
 * changed. One test drives BeanConstructorCompareUtil with constructor argument lists and recorded
 * constructor signatures. Another drives the attribute-ignoring comparison of JrBeanReloader, and
 * the last drives FactoryBeanCompareUtil. The helpers build definitions of Two with string
 * arguments and, where needed, an inner Two under a chosen name.
 */
package org.springframework.beans;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanConstructorCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.FactoryBeanCompareUtil;

/**
 * The rules by which a reload pass tells changed bean definitions from unchanged ones.
 */
public class ComparisonRulesTest {

  public static class Two {
    @Autowired
    public Two(String text) {
    }
  }

  /**
   * Each argument is added as a generic, unindexed constructor argument wrapped in a
   * TypedStringValue.
   */
  static GenericBeanDefinition definition(Class<?> type, String... arguments) {
    GenericBeanDefinition definition = new GenericBeanDefinition();
    definition.setBeanClassName(type.getName());
    for (String argument : arguments) {
      definition.getConstructorArgumentValues().addGenericArgumentValue(new TypedStringValue(argument));
    }
    return definition;
  }

  /**
   * Builds a Two with the constructor argument "x" and a property "inner" that holds an inner Two
   * under the given name, with the given value as its "text" property.
   */
  static GenericBeanDefinition withInner(String innerName, String innerValue) {
    GenericBeanDefinition inner = definition(Two.class);
    inner.getPropertyValues().add("text", innerValue);
    GenericBeanDefinition outer = definition(Two.class, "x");
    outer.getPropertyValues().add("inner", new BeanDefinitionHolder(inner, innerName));
    return outer;
  }

  @Test
  public void constructorsChangeWithTheirArgumentsOrTheConstructorUsed() {
    DefaultListableBeanFactory bf = new DefaultListableBeanFactory();
    bf.addBeanPostProcessor(new AutowiredAnnotationBeanPostProcessor());
    bf.registerBeanDefinition("two", definition(Two.class, "1"));
    // The cast holds only if DefaultListableBeanFactory implements JrDefaultListableBeanFactory
    // when the test runs; this factory, holding "two", is passed to every comparison.
    JrDefaultListableBeanFactory factory = (JrDefaultListableBeanFactory) bf;

    assertFalse(BeanConstructorCompareUtil.hasConstructorSignatureChanged("two", definition(Two.class, "1"), definition(Two.class, "1"), factory));
    // The same count with a different value, "1" against "2", is a change, and so is adding a
    // second argument.
    assertTrue(BeanConstructorCompareUtil.hasConstructorSignatureChanged("two", definition(Two.class, "1"), definition(Two.class, "2"), factory));
    assertTrue(BeanConstructorCompareUtil.hasConstructorSignatureChanged("two", definition(Two.class, "1"), definition(Two.class, "1", "2"), factory));
    // Position matters: the value "1" at index 1 and the value "1" at index 0 count as changed.
    GenericBeanDefinition atOne = definition(Two.class);
    atOne.getConstructorArgumentValues().addIndexedArgumentValue(1, "1");
    GenericBeanDefinition atZero = definition(Two.class);
    atZero.getConstructorArgumentValues().addIndexedArgumentValue(0, "1");
    assertTrue(BeanConstructorCompareUtil.hasConstructorSignatureChanged("two", atOne, atZero, factory));

    // With the arguments unchanged, a recorded signature that matches Two's String constructor
    // means no change, while a recorded Integer signature means a change.
    GenericBeanDefinition used = definition(Two.class, "1");
    ((JrBeanDefinition) used).setUsedConstructorSignature("public " + Two.class.getName() + "(java.lang.String)");
    assertFalse(BeanConstructorCompareUtil.hasConstructorSignatureChanged("two", definition(Two.class, "1"), used, factory));
    ((JrBeanDefinition) used).setUsedConstructorSignature("public " + Two.class.getName() + "(java.lang.Integer)");
    assertTrue(BeanConstructorCompareUtil.hasConstructorSignatureChanged("two", definition(Two.class, "1"), used, factory));
  }

  @Test
  public void generatedNamesAndProxyClassSuffixesAreIgnoredOnlyWhileComparing() {
    // Inner names that differ only after '#' compare equal when attributes are ignored, yet equals
    // still tells them apart. A different inner value makes even the ignoring comparison differ.
    assertTrue(JrBeanReloader.compareBeanDefinitionIgnoringAttributes(withInner("a.Two#1", "t"), withInner("a.Two#2", "t")));
    assertFalse(withInner("a.Two#1", "t").equals(withInner("a.Two#2", "t")));
    assertFalse(JrBeanReloader.compareBeanDefinitionIgnoringAttributes(withInner("a.Two#1", "t"), withInner("a.Two#1", "u")));

    // A CGLIB proxy suffix on the class name is ignored.
    GenericBeanDefinition proxied = definition(Two.class, "x");
    proxied.setBeanClassName(Two.class.getName() + "$$EnhancerBySpringCGLIB$$1f");
    assertTrue(JrBeanReloader.compareBeanDefinitionIgnoringAttributes(proxied, definition(Two.class, "x")));

    // A target type given as a Class or as its name compares equal, and the extra
    // "corsConfigurations" property does not count.
    GenericBeanDefinition typed = definition(Two.class);
    typed.getPropertyValues().add("text", new TypedStringValue("1", String.class));
    GenericBeanDefinition named = definition(Two.class);
    named.getPropertyValues().add("text", new TypedStringValue("1", "java.lang.String"));
    named.getPropertyValues().add("corsConfigurations", "ignored");
    assertTrue(JrBeanReloader.compareBeanDefinitionIgnoringAttributes(typed, named));
  }

  @Test
  public void definitionsDifferingOnlyByAnEquivalentInnerSingletonAreEqual() {
    // An inner bean that differs only in its generated name is equal here, but one whose property
    // value differs is not.
    assertTrue(FactoryBeanCompareUtil.isFactoryBeansEquals(withInner("a.Two#1", "t"), withInner("a.Two#2", "t")));
    assertFalse(FactoryBeanCompareUtil.isFactoryBeansEquals(withInner("a.Two#1", "t"), withInner("a.Two#2", "u")));
  }
}
