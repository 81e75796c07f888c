/*
 * Holds the post processors registered for one bean factory and runs them again over changed bean
 * definitions. Processors run in registration order, and each gets the factory and the same map of
 * changed definitions.
 */
package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class JrBeanFactoryPostProcessorRegistry {

    private static final Logger log = LoggerFactory.getLogger("Spring");

    private final ConfigurableListableBeanFactory factory;
    private final List<JrBeanFactoryPostProcessor> postProcessors = Collections.synchronizedList(new ArrayList<JrBeanFactoryPostProcessor>());

    public JrBeanFactoryPostProcessorRegistry(ConfigurableListableBeanFactory factory) {
        this.factory = factory;
    }

    /**
     * Duplicates are not checked, so a processor registered twice runs twice on each rerun.
     */
    public void registerPostProcessor(JrBeanFactoryPostProcessor postProcessor) {
        log.info("Registered post processors {} to factory {}", postProcessor, MiscUtil.identityToString(factory));
        postProcessors.add(postProcessor);
    }

    public void rerunPostProcessors(Map<String, BeanDefinition> changedBeanDefinitions)  {
        // Iterates over a copy, so a processor that registers another during the rerun cannot
        // break the loop. The new one runs from the next rerun onward.
        for (JrBeanFactoryPostProcessor postProcessor : new ArrayList<JrBeanFactoryPostProcessor>(postProcessors)) {
            try {
                log.info("Re-running post processors {} for factory {}", postProcessor, MiscUtil.identityToString(factory));
                postProcessor.jrPostProcessBeanFactory(factory, changedBeanDefinitions);
            } catch (Exception e) {
                // A failing processor is logged, and the rest still run.
                log.error(e);
            }
        }
    }
}
