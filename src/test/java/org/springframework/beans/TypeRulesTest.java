/*
 * Checks three class-selection rules by calling static helpers directly. They cover which type
 * names the bean type filter refuses to reload, which field types count as injected, and which
 * classes count as scanned components. Base and Injected are fixtures whose annotated fields and
 * stereotype drive the last two checks.
 */
package org.springframework.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.JrSingleClassScanUtil;
import org.springframework.stereotype.Service;
import org.zeroturnaround.javarebel.integration.spring.beans.ClassInspectionUtil;

/**
 * The rules by which classes are picked: beans not to reconfigure, injected types, scanned
 * components.
 */
public class TypeRulesTest {

  public static class Base {
    /**
     * Inherited by Injected; its element type TypeRulesTest is expected among Injected's injected
     * types.
     */
    @Autowired
    List<TypeRulesTest> list;
  }

  @Service
  public static class Injected extends Base {
    @Autowired
    Base base;
    @Value("${x}")
    String text;
    @Autowired
    Map<String, Base[]> map;
    /**
     * No injection annotation, so this field adds nothing.
     */
    Base notInjected;
  }

  @Test
  public void ignoredTypesComeFromTheBuiltInListsAndTheSetting() {
    assertFalse(JrBeanTypeFilter.isReloadable("org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices"));
    assertFalse(JrBeanTypeFilter.isReloadable("org.springframework.integration.channel.DirectChannel"));
    assertFalse(JrBeanTypeFilter.isReloadable(java.util.Date.class));
    // Date itself is excluded, but the longer name java.util.Dates is not, so a listed name does
    // not exclude names that merely start with it.
    assertTrue(JrBeanTypeFilter.isReloadable("java.util.Dates"));
    // A null name counts as reloadable.
    assertTrue(JrBeanTypeFilter.isReloadable((String) null));
  }

  @Test
  public void injectedFieldTypesAreTheOwnFieldTypesAndCollectionElementTypes() {
    // String from the @Value field is absent, so only @Autowired fields count. The List field
    // contributes its element type, not List.
    assertEquals(new HashSet<Class<?>>(Arrays.asList(Base.class, TypeRulesTest.class)),
        new HashSet<Class<?>>(ClassInspectionUtil.getAutoWiredFieldTypesIn(Injected.class)));
  }

  @Test
  public void componentsAreClassesAnnotatedWithAStereotype() {
    assertTrue(JrSingleClassScanUtil.isComponent(Injected.class));
    assertFalse(JrSingleClassScanUtil.isComponent(Base.class));
    // The annotation type itself is not a component, even though it carries @Component.
    assertFalse(JrSingleClassScanUtil.isComponent(Service.class));
  }
}
