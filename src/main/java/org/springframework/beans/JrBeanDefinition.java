package org.springframework.beans;

/**
 * Javarebel-specific additions to Spring's BeanDefinition.
 */
public interface JrBeanDefinition {

    /**
     * Check if this bean definition is scanned.
     *
     * @return true if scanned
     */
    public boolean isScanned();

    /**
     * Set whether or not this bean definition is scanned.
     *
     * @param scanned true if scanned
     */
    public void setScanned(boolean scanned);

    /**
     * Set constructor arguments signature for reloadable beans.
     */
    public void setUsedConstructorSignature(String constructorSignature);

    /**
     * Get constructor arguments signature for reloadable beans.
     */
    public String getUsedConstructorSignature();

    /**
     * No modifier, but interface methods are public anyway, so implementors must declare it
     * public.
     */
    void clearResolvedConstructorArguments();
}
