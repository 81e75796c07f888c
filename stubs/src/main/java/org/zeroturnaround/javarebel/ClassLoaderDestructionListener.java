/*
 * Stand-in for the host agent's API (see README, "The stand-in host"). The stand-in keeps these
 * listeners but never destroys a class loader itself.
 */
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader classLoader);
}
