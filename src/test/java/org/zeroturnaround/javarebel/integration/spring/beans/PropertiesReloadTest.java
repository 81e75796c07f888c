package org.zeroturnaround.javarebel.integration.spring.beans;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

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

  private String location() throws Exception {
    return write("app.properties", "word=one").toURI().toString();
  }

  @Test
  public void propertiesFactoryBeanLoadsTheChangedFileIntoTheObjectItHandedOut() throws Exception {
    start(beans("<bean id='props' class='" + PropertiesFactoryBean.class.getName() + "'><property name='location' value='" + location() + "'/></bean>"
        + "<bean id='target' class='" + Target.class.getName() + "'><property name='properties' ref='props'/></bean>"));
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
}
