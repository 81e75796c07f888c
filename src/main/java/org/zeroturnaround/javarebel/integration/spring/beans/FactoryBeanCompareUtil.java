/*
 * Decides whether a reloaded bean definition matches the previous one. It first checks whether the
 * two property sets differ only in inner singleton definitions with the same class, constructor
 * arguments and properties. If so, it overwrites the old definition's properties with the new
 * ones, so BeanDefinition.equals no longer sees the difference. If the definitions still differ
 * and info logging is on, both are dumped. Exceptions from migrating or dumping are ignored, so
 * the result then rests on equals alone.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.List;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class FactoryBeanCompareUtil {
  private static final Logger log = LoggerFactory.getLogger("Spring");

  public static boolean isFactoryBeansEquals(BeanDefinition def, BeanDefinition oldDef) {
    // carry over equivalent property values so they don't count as a difference
    try {
      // Changes oldDef in place: afterwards it holds the new definition's property values, which
      // is what lets equals succeed for equivalent inner beans.
      migratePropertyValues(def, oldDef);
    } catch (Throwable e) {
    }

    boolean equal = def.equals(oldDef);
    if (!equal && log.isInfoEnabled()) {
      try {
        dump(def, oldDef);
      } catch (Throwable e) {
      }
    }
    return equal;
  }

  protected static void migratePropertyValues(BeanDefinition def, BeanDefinition oldDef) {
    MutablePropertyValues mvOld = oldDef.getPropertyValues();
    MutablePropertyValues mv = def.getPropertyValues();
    if (isPropertyValuesEquivalent(mvOld, mv)) {
      rewritePropertyValues(mv, mvOld);
    }
  }

  /**
   * True when both sets have the same size and every property that changesSince reports holds a
   * BeanDefinitionHolder on both sides. The inner definitions must also be singletons with equal
   * class name, constructor arguments and property values. For example, two distinct holders for
   * 'dataSource' around matching singleton definitions are tolerated, but a changed plain value or
   * a prototype inner bean returns false.
   */
  private static boolean isPropertyValuesEquivalent(MutablePropertyValues mv1, MutablePropertyValues mv2) {
    if (mv1.size() != mv2.size()) return false;
    PropertyValue[] changes = mv2.changesSince(mv1).getPropertyValues();
    for (PropertyValue change : changes) {
      String name = change.getName();
      Object value1 = mv1.getPropertyValue(name).getValue();
      Object value2 = mv2.getPropertyValue(name).getValue();
      if (value1 instanceof BeanDefinitionHolder && value2 instanceof BeanDefinitionHolder) {
        BeanDefinition innerDef1 = ((BeanDefinitionHolder) value1).getBeanDefinition();
        BeanDefinition innerDef2 = ((BeanDefinitionHolder) value2).getBeanDefinition();
        if (innerDef2.isSingleton() && innerDef1.isSingleton()
            && innerDef2.getBeanClassName().equals(innerDef1.getBeanClassName())
            && innerDef2.getConstructorArgumentValues().equals(innerDef1.getConstructorArgumentValues())
            && innerDef2.getPropertyValues().equals(innerDef1.getPropertyValues())
            ) {
          log.info("Special case, both '{}' properties are BeanDefinitonHolder which points to same singleton bean.", name);
          log.info("Definition {} and {} are considered equivalent.", innerDef1, innerDef2);
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Empties target and refills it from origin. The target object stays the same, so the definition
   * that owns it sees the new values.
   */
  private static void rewritePropertyValues(MutablePropertyValues origin, MutablePropertyValues target) {
    PropertyValue[] pvsOld = target.getPropertyValues();
    for (PropertyValue old : pvsOld) {
      target.removePropertyValue(old);
    }
    PropertyValue[] pvs = origin.getPropertyValues();
    for (PropertyValue pv : pvs) {
      target.addPropertyValue(pv);
    }
  }

  /**
   * Logs the old definition's generic constructor arguments, properties and attributes, then the
   * same for the new one. It ends with the properties in the old set that differ from the new set.
   * Indexed constructor arguments are not logged.
   */
  private static void dump(BeanDefinition def, BeanDefinition oldDef) {
    log.info("Old bean {} {}", MiscUtil.identityToString(oldDef), oldDef);
    ConstructorArgumentValues constructorArgs = oldDef.getConstructorArgumentValues();
    List<ConstructorArgumentValues.ValueHolder> oldArguments = constructorArgs.getGenericArgumentValues();
    for (int i = 0; i < oldArguments.size(); i++) {
      ConstructorArgumentValues.ValueHolder argument = oldArguments.get(i);
      log.info("Argument " + i + " {} = {}", argument.getName(), argument.getValue());
    }
    MutablePropertyValues mv = oldDef.getPropertyValues();
    List<PropertyValue> oldProperties = mv.getPropertyValueList();
    for (int i = 0; i < oldProperties.size(); i++) {
      PropertyValue property = oldProperties.get(i);
      log.info("Property " + i + " {} = {}", property.getName(), property.getValue());
    }
    String[] attributeNames = oldDef.attributeNames();
    for (int i = 0; i < attributeNames.length; i++) {
      log.info("Attribute " + i + " {} = {}", attributeNames[i], oldDef.getAttribute(attributeNames[i]));
    }
    log.info("New bean {} {}", MiscUtil.identityToString(def), def);
    constructorArgs = def.getConstructorArgumentValues();
    List<ConstructorArgumentValues.ValueHolder> newArguments = constructorArgs.getGenericArgumentValues();
    for (int i = 0; i < newArguments.size(); i++) {
      ConstructorArgumentValues.ValueHolder argument = newArguments.get(i);
      log.info("Argument " + i + " {} = {}", argument.getName(), argument.getValue());
    }
    MutablePropertyValues mv2 = def.getPropertyValues();
    List<PropertyValue> newProperties = mv2.getPropertyValueList();
    for (int i = 0; i < newProperties.size(); i++) {
      PropertyValue property = newProperties.get(i);
      log.info("Property " + i + " {} = {}", property.getName(), property.getValue());
    }
    attributeNames = def.attributeNames();
    for (int i = 0; i < attributeNames.length; i++) {
      log.info("Attribute " + i + " {} = {}", attributeNames[i], def.getAttribute(attributeNames[i]));
    }

    if (!mv.equals(mv2)) {
      log.info("Diff of properties: {}", mv.changesSince(mv2));
    }
  }
}
