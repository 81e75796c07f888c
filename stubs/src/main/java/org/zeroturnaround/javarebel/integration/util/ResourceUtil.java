/*
 * Stand-in for the host agent's API (see README, "The stand-in host").
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ResourceUtil {

  public static URL makeURL(File file) throws MalformedURLException {
    return file.toURI().toURL();
  }

  /**
   * The host's resource over a URL. Only a file has a time stamp; any other URL reports 0.
   */
  public static Resource asResource(final URL url) {
    return new Resource() {
      public URL toURL() {
        return url;
      }

      public long lastModified() {
        try {
          return ResourceUtils.isFileURL(url) ? ResourceUtils.getFile(url).lastModified() : 0;
        } catch (Exception e) {
          return 0;
        }
      }
    };
  }
}
