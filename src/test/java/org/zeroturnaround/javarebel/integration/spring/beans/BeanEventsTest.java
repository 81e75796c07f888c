/*
 * Starts a context from one XML bean, rewrites the file with a different property value, and looks
 * the bean up again. The test expects a listener added to the factory and a BeanEventTracker both
 * to receive the bean's class. Both are removed at the end, after the assertions.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.beans.JrBeanFactory;

/**
 * Bean change listeners hear of the classes of the beans a pass changed.
 */
public class BeanEventsTest extends ReloadTestSupport {

  @Test
  public void trackerAndFactoryListenersReceiveTheChangedClasses() throws Exception {
    start(beans("<bean id='main' class='" + XmlReloadTest.Holder.class.getName() + "'><property name='value' value='x'/></bean>"));
    BeanEventTracker tracker = new BeanEventTracker();
    final Set<Class<?>> heard = new HashSet<Class<?>>();
    JrBeanEventListener listener = new JrBeanEventListener() {
      public void beansMayHaveChanged(BeanChangeEvent event) {
        heard.addAll(event.classes);
      }
    };
    ((JrBeanFactory) factory()).jrAddBeanEventListener(listener);

    write("beans.xml", beans("<bean id='main' class='" + XmlReloadTest.Holder.class.getName() + "'><property name='value' value='y'/></bean>"));
    lookup("main");

    assertTrue(heard.contains(XmlReloadTest.Holder.class));
    // The tracker's next event must carry exactly the classes the listener collected.
    assertEquals(heard, tracker.next());
    tracker.remove();
    org.springframework.beans.JrBeanReloader.removeSpringBeanEventListener(listener);
  }
}
