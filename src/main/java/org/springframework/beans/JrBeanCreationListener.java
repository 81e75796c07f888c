/*
 * Callback that receives each bean creation event a listener group delivers.
 */
package org.springframework.beans;

public interface JrBeanCreationListener {

    public void onBeanCreate(JrBeanCreationEvent event);
}
