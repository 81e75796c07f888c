package example;

import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;

/**
 * Set from beans.xml: a plain value, a ${...} placeholder, an inner bean and the Properties of a
 * PropertiesFactoryBean; also an @Value field.
 */
public class Greeter {

  private String message;
  private String greeting;
  private Helper helper;
  private Properties settings;
  /**
   * Counts init calls on this one instance; a value above one means the same object was
   * initialised again.
   */
  private int initCount;

  @Value("${greeting}")
  private String valueGreeting;

  public void setMessage(String message) {
    this.message = message;
  }

  public void setGreeting(String greeting) {
    this.greeting = greeting;
  }

  public void setHelper(Helper helper) {
    this.helper = helper;
  }

  public void setSettings(Properties settings) {
    this.settings = settings;
  }

  @PostConstruct
  public void init() {
    initCount++;
  }

  public String toString() {
    // settings must have been set before this runs, or getProperty is called on null.
    return "message=" + message + " greeting=" + greeting + " @Value greeting=" + valueGreeting
        + " settings.color=" + settings.getProperty("color") + " helper=" + helper + " init runs=" + initCount;
  }
}
