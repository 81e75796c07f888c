/*
 * Stand-in for the host agent's API (see README, "The stand-in host"). The plug-in only imports
 * its name into processors, so the stand-in leaves it empty.
 */
package org.zeroturnaround.javarebel.util;

public class FrameworkVersionDetectors {
}
