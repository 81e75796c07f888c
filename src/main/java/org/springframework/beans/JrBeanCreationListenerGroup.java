/*
 * Collects bean creation events in a queue and later delivers them, oldest first, to each
 * registered listener in registration order. Events are held until releaseEvents is called. A
 * listener that throws is logged, and the remaining listeners still receive the event.
 */
package org.springframework.beans;

import java.util.LinkedList;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrBeanCreationListenerGroup {

    private static Logger log = LoggerFactory.getLogger("Spring");

    private LinkedList<JrBeanCreationListener> listeners = new LinkedList<JrBeanCreationListener>();
    private LinkedList<JrBeanCreationEvent> queue = new LinkedList<JrBeanCreationEvent>();

    public synchronized boolean addListener(JrBeanCreationListener processor) {
        return listeners.add(processor);
    }

    public synchronized boolean removeListener(JrBeanCreationListener processor) {
        return listeners.remove(processor);
    }

    /**
     * Removes listeners only. Queued events stay and go to whichever listeners are registered when
     * they are released.
     */
    public synchronized void clear() {
        listeners.clear();
    }

    public synchronized void queueEvent(JrBeanCreationEvent event) {
        queue.add(event);
    }

    /**
     * Holds the group lock for the whole drain, so events queued from inside a listener on the
     * same thread are delivered in this same loop.
     */
    public synchronized void releaseEvents() {
        while (!queue.isEmpty()) {
            onCreationEvent(queue.removeFirst());
        }
    }

    private synchronized void onCreationEvent(JrBeanCreationEvent event) {
        for (JrBeanCreationListener listener : listeners) {
            try {
                listener.onBeanCreate(event);
            } catch (Exception e) {
                log.error("Exception occured while processing bean creation event", e);
            }
        }
    }
}
