/*
 * Writes a properties file and starts a context whose beans read it through one of Spring's
 * property mechanisms. It then rewrites the file and checks after lookup that the beans see the
 * new value. The mechanisms covered are a PropertiesFactoryBean reference,
 * PropertyPlaceholderConfigurer, context:property-placeholder, a configurer added in code before
 * refresh, and context:property-override. Target is the shared bean: text takes XML values,
 * properties receives a Properties object, and word is filled by @Value.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;

/**
 * Properties files changed while the context runs.
 */
public class PropertiesReloadTest extends ReloadTestSupport {

  public static class Target {
    String text;
    Properties properties;

    @Value("${word}")
    String word;

    public void setText(String text) {
      this.text = text;
    }

    public void setProperties(Properties properties) {
      this.properties = properties;
    }
  }

  /**
   * Rewrites app.properties with word=one on each call and returns its file URI for use as a
   * location.
   */
  private String location() throws Exception {
    return write("app.properties", "word=one").toURI().toString();
  }

  @Test
  public void propertiesFactoryBeanLoadsTheChangedFileIntoTheObjectItHandedOut() throws Exception {
    start(beans("<bean id='props' class='" + PropertiesFactoryBean.class.getName() + "'><property name='location' value='" + location() + "'/></bean>"
        + "<bean id='target' class='" + Target.class.getName() + "'><property name='properties' ref='props'/></bean>"));
    // Keeps the object handed out at start, so the assertion shows the changed file is loaded into
    // that same object.
    Properties held = ((Target) context.getBean("target")).properties;

    write("app.properties", "word=two");
    lookup("target");

    assertEquals("two", held.getProperty("word"));
  }

  @Test
  public void placeholderConfigurerValuesFollowTheChangedFile() throws Exception {
    placeholdersFollowTheChangedFile("<bean class='" + PropertyPlaceholderConfigurer.class.getName() + "'><property name='location' value='" + location() + "'/></bean>");
  }

  @Test
  public void contextPropertyPlaceholderValuesFollowTheChangedFile() throws Exception {
    placeholdersFollowTheChangedFile("<context:property-placeholder location='" + location() + "'/>");
  }

  private void placeholdersFollowTheChangedFile(String configurer) throws Exception {
    start(beans(configurer + "<bean id='target' class='" + Target.class.getName() + "'><property name='text' value='${word}'/></bean>"));
    Target target = (Target) context.getBean("target");
    assertEquals("one", target.text);

    write("app.properties", "word=two");
    lookup("target");

    assertEquals("two", target.text);
    assertEquals("two", target.word);
  }

  @Test
  public void aConfigurerAddedByTheProgramRunsAgainOverTheReadXml() throws Exception {
    write("beans.xml", beans("<bean id='target' class='" + Target.class.getName() + "'><property name='text' value='${word}'/></bean>"));
    PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
    configurer.setLocation(new FileSystemResource(write("word.properties", "word=one")));
    // refresh is false so the configurer can be added before the single refresh; there is no
    // parent context.
    context = new FileSystemXmlApplicationContext(new String[] {"file:" + tmp.getRoot() + "/beans.xml"}, false, null);
    context.addBeanFactoryPostProcessor(configurer);
    context.refresh();

    write("word.properties", "word=two");
    lookup("target");

    // Asserts on a second lookup after the one that follows the write.
    assertEquals("two", ((Target) lookup("target")).text);
  }

  @Test
  public void propertyOverrideFileChangesTheBean() throws Exception {
    // The override key has the form beanName.property, so target.text overrides the XML value
    // zero.
    String over = write("over.properties", "target.text=one").toURI().toString();
    start(beans("<context:property-override location='" + over + "'/><bean id='target' class='" + Target.class.getName() + "'><property name='text' value='zero'/></bean>"));

    write("over.properties", "target.text=two");
    lookup("target");

    assertEquals("two", ((Target) lookup("target")).text);
  }
}
