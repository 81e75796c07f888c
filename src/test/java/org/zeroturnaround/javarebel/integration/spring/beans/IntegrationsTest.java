/*
 * Checks framework integrations through a running context. They cover Camel route builders created
 * in a reload pass, Spring Security global authentication rerun after a class change, JSF and CDI
 * scope mapping for definitions a pass adds, and an instance held by a request-attributes scope
 * following its class. Each test joins the integration as its framework would, changes the XML or
 * a compiled class, calls lookup, and then checks the framework's own state.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.joinfaces.annotations.JsfCdiToSpringBeanFactoryPostProcessor;
import org.junit.Test;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.EnableGlobalAuthentication;
import org.zeroturnaround.javarebel.spring.web.JrAbstractRequestAttributesScope;

/**
 * The framework integrations, each as its framework or the loading program joins it.
 */
public class IntegrationsTest extends ReloadTestSupport {

  /**
   * The uri property sets both the route source and the route id. The route is built only when
   * Camel calls configure(), so a builder with an unknown scheme fails there.
   */
  public static class Routes extends RouteBuilder {
    String uri;

    public void setUri(String uri) {
      this.uri = uri;
    }

    public void configure() {
      from(uri).routeId(uri).to("log:test");
    }
  }

  @Configuration
  @EnableGlobalAuthentication
  public static class Security {
  }

  /**
   * get ignores the object factory, so the container never makes this bean itself and only the
   * test's own instance is returned. jrGetScopedInstance exposes the same map to the reloader.
   */
  public static class HeldScope implements Scope, JrAbstractRequestAttributesScope {
    final Map<String, Object> held = new HashMap<String, Object>();

    public Object jrGetScopedInstance(String name) {
      return held.get(name);
    }

    public Object get(String name, ObjectFactory<?> objectFactory) {
      return held.get(name);
    }

    public Object remove(String name) {
      return held.remove(name);
    }

    /**
     * Keeps no destruction callbacks.
     */
    public void registerDestructionCallback(String name, Runnable callback) {
    }

    public Object resolveContextualObject(String key) {
      return null;
    }

    public String getConversationId() {
      return null;
    }
  }

  private static String routes(String uri) {
    // The bean has no id, so Spring names it after its class with a #0, #1, ... suffix.
    return "<bean class='" + Routes.class.getName() + "'><property name='uri' value='" + uri + "'/></bean>";
  }

  @Test
  public void routeBuildersCreatedInAPassGoIntoTheCamelContextButAFailingOne() throws Exception {
    start(beans(""));
    DefaultCamelContext camel = new DefaultCamelContext();
    camel.start();
    // Camel is started before the listener joins, so builders created in the pass are added to a
    // live context.
    factory().getReloader().addBeanCreationListener(new CamelRouteBuilderCreationListener(camel));

    write("beans.xml", beans(routes("direct:a") + routes("nosuchscheme:b") + routes("direct:c")));
    lookup(Routes.class.getName() + "#0");

    // Three builders are created, the nosuchscheme one fails, and two routes remain.
    assertEquals(2, camel.getRoutes().size());
    assertEquals("direct://c", camel.getRoute("direct:c").getEndpoint().getEndpointUri());
    camel.stop();
  }

  @Test
  public void globalAuthenticationRunsAgainOnTheSameBuilderAfterItsClassChanges() throws Exception {
    // %s is filled with the user name for each compile; {noop} marks the password as stored
    // unencoded.
    String adapter = "package sec; public class Adapter extends org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter {"
        + " @org.springframework.beans.factory.annotation.Autowired public void registerGlobalAuthentication("
        + AuthenticationManagerBuilder.class.getName() + " auth) throws Exception {"
        + " auth.inMemoryAuthentication().withUser(\"%s\").password(\"{noop}x\").roles(\"USER\"); } }";
    compile("sec.Adapter", String.format(adapter, "alice"));
    start(beans("<bean class='" + Security.class.getName() + "'/><bean id='adapter' class='sec.Adapter'/>"));

    compile("sec.Adapter", String.format(adapter, "bob"));
    lookup("adapter");

    AuthenticationManagerBuilder builder = context.getBean(AuthenticationManagerBuilder.class);
    // The builder bean from the original start now knows bob, so the recompiled method ran again
    // on that same builder.
    assertEquals("bob", builder.getDefaultUserDetailsService().loadUserByUsername("bob").getUsername());
  }

  @Test
  public void jsfScopesAreMappedAgainForDefinitionsAddedInAPass() throws Exception {
    compile("cdi.Req", "package cdi; @org.springframework.stereotype.Component @javax.enterprise.context.RequestScoped public class Req {}");
    String processor = "<bean class='" + JsfCdiToSpringBeanFactoryPostProcessor.class.getName() + "'/>";
    start(beans(processor));
    // Kept to check that the pass does not register a new view scope object.
    Object view = factory().getRegisteredScope("view");

    write("beans.xml", beans(processor + "<context:component-scan base-package='cdi'/>"));
    lookup(JsfCdiToSpringBeanFactoryPostProcessor.class.getName() + "#0");

    // The class added by component scanning in the pass carries @RequestScoped, which must map to
    // Spring's request scope.
    assertEquals("request", factory().getBeanDefinition("req").getScope());
    assertSame(view, factory().getRegisteredScope("view"));
  }

  @Test
  public void anInstanceHeldByARequestScopeIsLinkedAndFollowsItsClass() throws Exception {
    compile("reload.Base", ClassReloadTest.base("this.value = value;"));
    start(beans("<bean id='held' class='reload.Base' scope='held'><property name='value' value='x'/></bean>"));
    HeldScope scope = new HeldScope();
    factory().registerScope("held", scope);
    // Created through the context's class loader so it is the same reload.Base class, but not made
    // by Spring.
    Object instance = context.getClassLoader().loadClass("reload.Base").newInstance();
    scope.held.put("held", instance);

    context.getBean("held");
    // HeldScope never calls the object factory, yet the held instance is expected to receive value
    // x from getBean.
    assertEquals("x", ClassReloadTest.field(instance, "value"));

    compile("reload.Base", ClassReloadTest.base("this.value = value + '!';"));
    lookup("held");

    // The instance held only by the scope is reconfigured with the new setter.
    assertEquals("x!", ClassReloadTest.field(instance, "value"));
  }
}
