/*
 * Stand-in for JoinFaces' post processor of this name (see README, "Layout"), which no
 * served release holds: registers a "view" scope and gives the annotated definitions that carry a
 * CDI scope annotation the matching Spring scope.
 */
package org.joinfaces.annotations;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.SimpleThreadScope;
import org.springframework.core.type.AnnotationMetadata;

public class JsfCdiToSpringBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    beanFactory.registerScope("view", new SimpleThreadScope());
    for (String name : beanFactory.getBeanDefinitionNames()) {
      BeanDefinition definition = beanFactory.getBeanDefinition(name);
      if (definition instanceof AnnotatedBeanDefinition) {
        AnnotationMetadata metadata = ((AnnotatedBeanDefinition) definition).getMetadata();
        if (metadata.hasAnnotation("javax.enterprise.context.RequestScoped")) {
          definition.setScope("request");
        } else if (metadata.hasAnnotation("javax.enterprise.context.SessionScoped")) {
          definition.setScope("session");
        }
      }
    }
  }
}
