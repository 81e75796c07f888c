/*
 * FactoryBean that builds a new Helper on each getObject call, labelled with the configured tag.
 */
package example;

import org.springframework.beans.factory.FactoryBean;

public class HelperFactory implements FactoryBean<Helper> {

  private String tag;

  public void setTag(String tag) {
    this.tag = tag;
  }

  public Helper getObject() {
    return new Helper("made by factory " + tag);
  }

  public Class<?> getObjectType() {
    return Helper.class;
  }
}
