/*
 * Stand-in for the host agent's API (see README, "The stand-in host"): a file or URL whose time
 * stamp can be watched.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {

  URL toURL();

  long lastModified();
}
