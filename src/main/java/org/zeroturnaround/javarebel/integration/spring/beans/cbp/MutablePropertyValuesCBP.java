/*
 * Adds a filterout method and rewrites the equals calls inside the class's own equals. While
 * JrBeanReloader reports that bean definitions are being compared, list comparisons then ignore
 * property values named removeSemicolonContent or corsConfigurations. Outside that mode, and for
 * any receiver that is not a List, equals behaves as before.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds logic for filtering out some properties
 * during comparation of <code>MutablePropertyValues</code>
 */
public class MutablePropertyValuesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These let the generated source use List, ArrayList, Iterator and PropertyValue by simple
    // name.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");

    // filterout works on a copy, so the caller's list is not modified. Each element is cast to
    // PropertyValue and the input to List. Example: [a, removeSemicolonContent, b] becomes [a, b].
    ctClass.addMethod(CtNewMethod.make(
      "public List filterout(Object input) {" +
      "  List r = new ArrayList((List)input);" +
      "  for (Iterator it = r.iterator(); it.hasNext();) {" +
      "    PropertyValue v = (PropertyValue) it.next();" +
      "    if (\"removeSemicolonContent\".equals(v.getName()) ||" +
      "        \"corsConfigurations\".equals(v.getName())) {" +
      "      it.remove();" +
      "    }" +
      "  }" +
      "  return r;" +
      "}",
    ctClass));

    CtMethod equals = JavassistUtil.getDeclaredMethod(ctClass, "equals");
    // When the class declares no equals, only filterout is added.
    if(equals != null) {
      equals.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if("equals".equals(m.getMethodName())) {
            // Both sides are filtered before comparing, so in comparison mode [x,
            // corsConfigurations] equals [x] gives true. The # form is Javassist syntax for a
            // static call.
            m.replace(
              "if (($0 instanceof List) && org.springframework.beans.JrBeanReloader#isComparingBeanDefinitions()) {" +
              "  $_ = filterout($0).equals(filterout($1));" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "}");
          }
        }
      });
    }
  }

}
