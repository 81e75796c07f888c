/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): a processor that rewrites
 * the bytes of a class as it is loaded.
 */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String classname, byte[] bytecode) throws Exception;
}
