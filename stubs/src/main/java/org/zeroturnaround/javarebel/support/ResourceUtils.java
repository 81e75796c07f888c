/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  public static File getFile(URL url) throws FileNotFoundException {
    if (!isFileURL(url)) {
      throw new FileNotFoundException(url + " is not a file");
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    }
  }

  public static boolean isJarURL(URL url) {
    String protocol = url == null ? null : url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
  }

  /**
   * Entries of jars on virtual file systems, such as vfszip: URLs.
   */
  public static boolean isVirtualJarURL(URL url) {
    String protocol = url == null ? null : url.getProtocol();
    return "vfszip".equals(protocol) || ("vfs".equals(protocol) && url.getPath().contains(".jar/"));
  }
}
