/*
 * Checks three settings the test JVM runs with, each through a context started by
 * ReloadTestSupport. A bean of an ignored type keeps its old property after its XML changes. Log
 * lines carry a prefix made from the bean factory's identity hash. Autowiring an outside object
 * first picks up bean definitions added to the XML since the context started.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The settings the test JVM runs with (plugin/pom.xml): java.util.Date in
 * rebel.spring.ignore_beans, rebel.spring.log_bean_factory_prefix and rebel.spring_reload_autowire
 * on.
 */
public class SettingsTest extends ReloadTestSupport {

  public static class Client {
    @Autowired
    XmlReloadTest.PartA part;
  }

  @Test
  public void beansOfIgnoredTypesAreNotReconfigured() throws Exception {
    start(beans("<bean id='date' class='java.util.Date'><property name='time' value='1'/></bean>"));
    write("beans.xml", beans("<bean id='date' class='java.util.Date'><property name='time' value='2'/></bean>"));
    // A one-element array lets the anonymous Step hand the looked-up bean back, since it can only
    // read final locals.
    final Date[] date = new Date[1];
    String printed = printed(new Step() {
      public void run() throws Exception {
        date[0] = (Date) lookup("date");
      }
    });

    // A time of 1 shows the value 2 written into the XML was never applied to the bean.
    assertEquals(1, date[0].getTime());
    assertTrue(printed, printed.contains("Skipping reconfiguring bean 'date' [java.util.Date]"));
  }

  @Test
  public void logLinesCarryTheFactoryPrefix() throws Exception {
    // The log level is raised so that the info line gets printed; the finally block clears it so
    // later tests run at the default level.
    System.setProperty("rebel.log.level", "info");
    String printed;
    try {
      printed = printed(new Step() {
        public void run() throws Exception {
          start(beans(""));
        }
      });
    } finally {
      System.clearProperty("rebel.log.level");
    }
    // The factory's identity hash in hex is the same value that Object.toString prints after the
    // '@'.
    String prefix = "DefaultListableBeanFactory@" + Integer.toHexString(System.identityHashCode(factory())) + ": ";
    assertTrue(printed, printed.contains("INFO " + prefix + "Spring initialization finished"));
  }

  @Test
  public void autowireBeanFirstBringsTheDefinitionsUpToDate() throws Exception {
    start(beans(""));
    write("beans.xml", beans("<bean id='part' class='" + XmlReloadTest.PartA.class.getName() + "'/>"));
    // Waits past the check interval without calling getBean, so autowireBean is the first call
    // that can notice the changed file.
    Thread.sleep(120);
    Client client = new Client();

    context.getAutowireCapableBeanFactory().autowireBean(client);

    assertSame(context.getBean("part"), client.part);
  }
}
