package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.JrBeanDefinition;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.util.ObjectUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Compare constructors used for bean initialization.
 * 
 */
@SuppressWarnings("deprecation")
public class BeanConstructorCompareUtil {

  private static final Logger LOG = LoggerFactory.getLogger("Spring");
  /**
   * Evaluated once at class load. NoClassDefFoundError is caught as well, since loading can fail
   * on linkage, not only on absence.
   */
  private static final boolean HAS_AUTOWIRED_CLASS = tryLoadAutowiredClass();

  private static boolean tryLoadAutowiredClass() {
    try {
      Class.forName("org.springframework.beans.factory.annotation.Autowired");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    } catch (NoClassDefFoundError e) {
      return false;
    }
  }

  /**
   * <p>
   * Checks whether given bean definitions will result in initialization of the
   * bean using different constructor. If this is the case we should trigger
   * reinitialization of the whole bean.
   * </p>
   * <p>
   * If the <code>constructor-args</code> are different we don't need to check
   * any further and just return <code>true</code>.
   * </p>
   * <p>
   * Otherwise the constructors the bean factory's post processors would now
   * determine for autowiring are compared with the constructor signature used
   * by the latest bean registration. If none of them matches it, we return
   * <code>true</code>.
   * </p>
   * 
   * @param beanName
   *          name of the bean for which we want to know whether constructor
   *          signature has changed
   * @param def
   *          The newly loaded bean definition
   * @param oldDef
   *          The previous version of bean definition
   * @param beanFactory
   *          the bean factory owning the definitions
   * @return <code>true</code> if it is necessary to reinitialize the bean
   *         whose bean definition changed
   */
  public static boolean hasConstructorSignatureChanged(String beanName, BeanDefinition def, BeanDefinition oldDef, JrDefaultListableBeanFactory beanFactory) {
    // Argument values are checked first because a difference there decides the result without
    // loading any class.
    if (!equalConstructorArgumentValues(def.getConstructorArgumentValues(),
        oldDef.getConstructorArgumentValues(), beanFactory)) {
      LOG.trace("Bean constructor Argument Values have changed");
      return true;
    }

    if (shouldTryToCompareConstructors(def, oldDef)) {
      String usedConstructorSignature = ((JrBeanDefinition) oldDef).getUsedConstructorSignature();
      // With no recorded signature there is nothing to compare against, so the bean is treated as
      // unchanged.
      if (usedConstructorSignature == null) {
        return false;
      }

      List<Constructor<?>> constructorsForAutowiring = getConstructorsForAutowiring(beanName, def, beanFactory);

      // Empty when no post processor picked constructors or the lookup failed; both count as
      // unchanged.
      if (constructorsForAutowiring.isEmpty()) {
        return false;
      }

      LOG.trace("usedConstructorSignature: " + usedConstructorSignature);
      LOG.trace("constructorsForAutowiring: " + constructorsForAutowiring);

      // signatures of different bean classes cannot be compared meaningfully
      if (!def.getBeanClassName().equals(oldDef.getBeanClassName())) {
        LOG.debug("Bean classes do not match, skip comparing constructor signatures. '{}' != '{}'",
                  oldDef.getBeanClassName(), def.getBeanClassName());
        return false;
      }

      // Only the first candidate's class name is checked against the recorded signature.
      Constructor<?> someCtor = constructorsForAutowiring.get(0);
      String ctorSig = someCtor.toString();
      String classNameFromAutowiredSignature = extractClassNameFromConstructorSignature(ctorSig);
      String classNameFromUsedSignature = extractClassNameFromConstructorSignature(usedConstructorSignature);

      if (!classNameFromAutowiredSignature.equals(classNameFromUsedSignature)) {
        LOG.debug("Name of bean class does not match autowired constructor signature. '{}' != '{}'",
                  classNameFromUsedSignature, classNameFromAutowiredSignature);
        return false;
      }

      for (Constructor<?> constructor : constructorsForAutowiring) {
        String candidateSignature = constructor.toString();
        // Constructor.toString includes modifiers, the qualified class name and the parameter
        // types, so a change of visibility alone also counts as a different signature.
        if (candidateSignature.equals(usedConstructorSignature)) {
          LOG.trace("Matching constructor signature found: \'{}\'", candidateSignature);
          return false;
        }
      }
      LOG.trace("No matching constructor found");
      return true;
    }
    return false;
  }

  /**
   * Given a constructor signature, extracts the class name part from it. As an
   * example, the class name found in the constructor surrounded by exclamation
   * marks here: !foo.bar.BazQuux!(java.lang.String, int) is the class name we
   * want to obtain
   * 
   * @param constructorSignature
   *          constructor signature string which looks
   *          like this: "public foo.bar.BazQuux(java.lang.String, int)"
   * @return the extracted class name
   */
  private static String extractClassNameFromConstructorSignature(String constructorSignature) {
    // Example: for "public foo.bar.BazQuux(java.lang.String,int)", '(' is at 22 and the last space
    // before it is at 6, so the substring from 7 to 22 gives "foo.bar.BazQuux". Without '(' the
    // whole string is used; without a space the start is 0.
    int endOfClassName = constructorSignature.indexOf('(');
    endOfClassName = endOfClassName != -1 ? endOfClassName : constructorSignature.length();
    int startOfClassName = constructorSignature.lastIndexOf(' ', endOfClassName) + 1;
    return constructorSignature.substring(startOfClassName, endOfClassName);
  }

  private static boolean equalConstructorArgumentValues(ConstructorArgumentValues values1,
                                                        ConstructorArgumentValues values2,
                                                        JrDefaultListableBeanFactory beanFactory) {
    // Covers both the same instance and both null.
    if (values1 == values2) {
      return true;
    } else if (values1 == null || values2 == null) {
      LOG.trace("ConstructorArgumentValues values are not equal as one of them is null");
      return false;
    }

    List<ConstructorArgumentValues.ValueHolder> generic1;
    List<ConstructorArgumentValues.ValueHolder> generic2;

    generic1 = values1.getGenericArgumentValues();
    generic2 = values2.getGenericArgumentValues();

    if (generic1.size() != generic2.size()) {
      LOG.trace("ConstructorArgumentValues values are not equal as there are a different number of generic argument values");
      return false;
    }

    int genericArgumentValueDebugIndex = 0;
    // Sizes are already equal, so both iterators end together. Generic values are matched by
    // position.
    for (Iterator<ConstructorArgumentValues.ValueHolder> iter1 = generic1.iterator(),
             iter2 = generic2.iterator(); iter1.hasNext() && iter2.hasNext(); ) {
      ConstructorArgumentValues.ValueHolder holder1 = iter1.next();
      ConstructorArgumentValues.ValueHolder holder2 = iter2.next();
      if (!equalValueHolders(holder1, holder2, beanFactory)) {
        LOG.trace("ConstructorArgumentValues values are not equal as generic argument #{} differs {} {}",
            new Object[] { genericArgumentValueDebugIndex,
            MiscUtil.identityToString(holder1.getValue()),
            MiscUtil.identityToString(holder2.getValue()) });
        return false;
      }
      ++genericArgumentValueDebugIndex;
    }

    Map<Integer, ConstructorArgumentValues.ValueHolder> indexed1 = values1.getIndexedArgumentValues();
    Map<Integer, ConstructorArgumentValues.ValueHolder> indexed2 = values2.getIndexedArgumentValues();

    if (indexed1.size() != indexed2.size()) {
      LOG.trace("ConstructorArgumentValues values are not equal as there are a different number of indexed argument values");
      return false;
    }

    // Indexed values are matched by index key. A key missing from indexed2 gives a null holder,
    // which equalValueHolders treats as unequal.
    for (Map.Entry<Integer, ConstructorArgumentValues.ValueHolder> entry : indexed1.entrySet()) {
      Integer key = entry.getKey();
      ConstructorArgumentValues.ValueHolder holder1 = entry.getValue();
      ConstructorArgumentValues.ValueHolder holder2 = indexed2.get(key);

      if (!equalValueHolders(holder1, holder2, beanFactory)) {
        LOG.trace("ConstructorArgumentValues values are not equal as indexed argument #{} differs {} {}",
            new Object[] { key,
            MiscUtil.identityToString(holder1.getValue()),
            MiscUtil.identityToString(holder2 == null ? null : holder2.getValue()) });
        return false;
      }
    }
    return true;
  }

  private static boolean equalValueHolders(ConstructorArgumentValues.ValueHolder holder1,
                                           ConstructorArgumentValues.ValueHolder holder2,
                                           JrDefaultListableBeanFactory beanFactory) {
    if (holder1 == holder2) {
      return true;
    } else if (holder1 == null || holder2 == null) {
      return false;
    }

    Object value1 = holder1.getValue();
    Object value2 = holder2.getValue();

    // if the values are of type TypedStringValue, let's
    // compare them quite liberally by taking into account
    // the possibility that placeholders resolve to the same value
    if (value1 instanceof TypedStringValue &&
        value2 instanceof TypedStringValue) {
      // Only a failed string comparison ends the check here; a match skips the plain equals below
      // but not the declared type check.
      if (!equalTypedStringValues((TypedStringValue) value1, (TypedStringValue) value2, beanFactory)) {
        return false;
      }
    }

    // Equal bean holders decide equality before plain equals and the declared type are looked at.
    if (JrBeanReloader.equalBeanHolders(value1, value2)) {
      return true;
    }

    if (!(value1 instanceof TypedStringValue && value2 instanceof TypedStringValue) && !ObjectUtils.nullSafeEquals(value1, value2)) {
      return false;
    }

    // The declared type string of the holder must also match.
    if (!ObjectUtils.nullSafeEquals(holder1.getType(), holder2.getType())) {
      return false;
    }

    return true;
  }

  /**
   * Compares TypedStringValues. Tries to deal with situations where placeholder values could be
   * resolved to new classes.
   *
   * @param stringValue1 first value
   * @param stringValue2 second value
   * @param beanFactory factory used to resolve placeholders
   *
   */
  private static boolean equalTypedStringValues(
      TypedStringValue stringValue1,
      TypedStringValue stringValue2, JrDefaultListableBeanFactory beanFactory) {
    if (!ObjectUtils.nullSafeEquals(stringValue1.getValue(), stringValue2.getValue())) {
      // to deal with the possibly changed classnames in placeholder values,
      // we are resolving the placeholders and seeing whether they resolve
      // to the same value

      // let's only take it into account if we have placeholder values present
      if (stringValue1.getValue() == null || stringValue2.getValue() == null ||
          stringValue1.getValue().indexOf('$') != -1 || stringValue2.getValue().indexOf('$') != -1) {
        String resolved1 = beanFactory.resolveEmbeddedValue(stringValue1.getValue());
        String resolved2 = beanFactory.resolveEmbeddedValue(stringValue2.getValue());
        LOG.trace("detected changed constructor argument");
        LOG.trace("raw values: '{}', '{}'", stringValue1.getValue(), stringValue2.getValue());
        LOG.trace("resolved values: '{}', '{}'", resolved1, resolved2);
        if (!ObjectUtils.nullSafeEquals(resolved1, resolved2)) {
          return false;
        }
      } else {
        return false;
      }
    }

    // the values are regarded as identical when their target types are equal
    Class<?> targetType1 = getTargetType(stringValue1);
    Class<?> targetType2 = getTargetType(stringValue2);
    return ObjectUtils.nullSafeEquals(targetType1, targetType2);
  }

  /**
   * Helper to extract target type from the typed string value
   * @param typedStringValue the value we might extract the type information from
   * @return the class representing the type of the TypedStringValue. <code>null</code> if no
   * type information available
   */
  private static Class<?> getTargetType(TypedStringValue typedStringValue) {
    if (typedStringValue.hasTargetType()) {
      return typedStringValue.getTargetType();
    } else {
      return null;
    }
  }

  private static boolean shouldTryToCompareConstructors(BeanDefinition def, BeanDefinition oldDef) {
    // Constructor comparison needs the Autowired annotation class, both definitions as
    // JrBeanDefinition, and a class name to load.
    return HAS_AUTOWIRED_CLASS
             && oldDef instanceof JrBeanDefinition
             && def instanceof JrBeanDefinition
             && def.getBeanClassName() != null;
  }

  private static List<Constructor<?>> getConstructorsForAutowiring(String beanName, BeanDefinition def, JrDefaultListableBeanFactory beanFactory) {
    StopWatch sw = LOG.createStopWatch("BeanConstructorCompareUtil.getConstructorsWithAutowired");
    try {
      // initialize is false, so loading the class for inspection does not run its static
      // initializers.
      Class<?> beanClass = Class.forName(def.getBeanClassName(), false, beanFactory.getBeanClassLoader());

      // ask the bean factory's post processors which constructors they would
      // determine for this class, the same way Spring does when creating the bean
      Constructor<?>[] ctors = beanFactory.jrDetermineConstructorsFromBeanPostProcessors(beanClass, beanName);
      // A null result means no post processor determined constructors, which is reported as an
      // empty list.
      if (ctors != null) {
        return Arrays.asList(ctors);
      }
    } catch (ClassNotFoundException e) {
      LOG.error("Failed to get constructors used for autowiring", e);
    } catch (BeansException e) {
      LOG.error("Failed to get constructors used for autowiring", e);
    } finally {
      sw.stop();
    }
    return Collections.<Constructor<?>> emptyList();
  }
}
