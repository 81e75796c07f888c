/*
 * Turns a bean definition property value into a string, chosen by its type: a typed string gives
 * its text, a reference gives a prefixed bean name, an inner bean gives its class, and a
 * collection or map gives its elements, each written again by marshalValue. join puts a comma and
 * a space between items, so nested lists and maps come out in the same form at every depth.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanNameReference;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;

/**
 * Writes a property value of a bean definition as a string.
 */
public class PropertyValueMarshallingUtil {

  /**
   * For example a TypedStringValue gives its text, a bean reference "ref:name", a list
   * "[a, ref:b]" and a map "{k=v}".
   */
  public static String marshalValue(Object value) {
    if (value instanceof TypedStringValue) {
      return String.valueOf(((TypedStringValue) value).getValue());
    }
    if (value instanceof RuntimeBeanReference) {
      return "ref:" + ((RuntimeBeanReference) value).getBeanName();
    }
    if (value instanceof RuntimeBeanNameReference) {
      return "idref:" + ((RuntimeBeanNameReference) value).getBeanName();
    }
    // An inner bean gives only its class name, so two inner beans of class a.Foo with different
    // properties both write "bean:a.Foo".
    if (value instanceof BeanDefinitionHolder) {
      BeanDefinitionHolder holder = (BeanDefinitionHolder) value;
      return "bean:" + holder.getBeanDefinition().getBeanClassName();
    }
    if (value instanceof Collection) {
      return "[" + join(((Collection<?>) value).iterator()) + "]";
    }
    // Keys and values are both marshalled, so a map from "k" to a list of the typed strings 1 and
    // 2 writes "{k=[1, 2]}".
    if (value instanceof Map) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        sb.append(sb.length() == 0 ? "" : ", ").append(marshalValue(entry.getKey())).append('=').append(marshalValue(entry.getValue()));
      }
      return "{" + sb + "}";
    }
    // Any other value, null included, goes through String.valueOf, so null writes "null".
    return String.valueOf(value);
  }

  private static String join(Iterator<?> items) {
    StringBuilder sb = new StringBuilder();
    while (items.hasNext()) {
      sb.append(sb.length() == 0 ? "" : ", ").append(marshalValue(items.next()));
    }
    return sb.toString();
  }
}
