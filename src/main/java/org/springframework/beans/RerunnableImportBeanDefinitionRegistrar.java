package org.springframework.beans;

/**
 * A bean definition registrar run again on each reload pass.
 */
public interface RerunnableImportBeanDefinitionRegistrar {

    /**
     * Called once in every reload pass, not just at startup.
     */
    public void rerun();
}
