/*
 * Tracks one Spring XML bean definition resource and the tree of resources it imports, and decides
 * when its definitions must be loaded again through a Spring BeanDefinitionReader. checkAndReload
 * asks this resource and, recursively, each import whether it changed. A resource counts as
 * changed if it is not in a jar, still exists and its monitored file reports a modification, or if
 * scheduleForReloading was called on it. On a change, reload first clears the schedule flags down
 * the import tree, then loads the root's Spring Resource again between MonitorUtil enter and exit
 * calls with a fixed key. getXmlBeanDefinitionIfPresent searches the same tree by URL.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class XmlBeanDefinitionResource {
  
  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");
  
  /**
   * Set by scheduleForReloading and counted as a change by check whatever the file state; only
   * clearScheduleForReloading resets it.
   */
  private boolean scheduleForReloading = false;
  
  private final Resource xmlRes;
  private final MonitoredResource xmlFile;
  /**
   * Computed once in the constructor; a jar or virtual-jar resource is never reported as modified,
   * only as scheduled.
   */
  private final boolean isJarResource;
  private final BeanDefinitionReader bdr;
  /**
   * The getter hands out this live list, so names callers add are held here.
   */
  private final List<String> generatedNames = new ArrayList<String>();
  public List<String> getGeneratedNames() {
    return generatedNames;
  }

  /**
   * Child resources registered through addImport; change checks, flag clearing and URL lookup all
   * recurse into them.
   */
  private final List<XmlBeanDefinitionResource> imports;
  private final URL url;
  /**
   * Stays -1 until setSecurityChainPosition is called; nothing else in this class reads it.
   */
  private int securityChainPosition = -1;
  
  /**
   * ResourceUtil.makeURL converts the file and may throw MalformedURLException before any field is
   * set.
   */
  public XmlBeanDefinitionResource(File file, BeanDefinitionReader bdr, Resource xmlRes, org.zeroturnaround.javarebel.Resource xmlFile) throws MalformedURLException{
    this(ResourceUtil.makeURL(file), bdr, xmlRes, xmlFile);
  }
  public XmlBeanDefinitionResource(URL url, BeanDefinitionReader bdr, Resource xmlRes, org.zeroturnaround.javarebel.Resource xmlFile){
    this.bdr = bdr;
    this.xmlFile = new MonitoredResource(xmlFile);
    this.xmlRes = xmlRes;
    imports = new ArrayList<XmlBeanDefinitionResource>();
    // The jar test uses the monitored resource's own URL, while the url argument serves only the
    // lookup in getXmlBeanDefinitionIfPresent.
    isJarResource = isJarResource(xmlFile.toURL());
    this.url = url;
  }
  
  private synchronized void reload() {
    StopWatch sw = jrLogger.createStopWatch("XmlBeanDefinitionResource.reload");
    try {
      // Cleared, here and in the imports that this load reads again, before loading so a schedule
      // request made during the load is kept for the next check.
      clearScheduleForReloading();
      jrLogger.info("Reloading Spring bean definitions in '{}'.", xmlFile);
      MonitorUtil.enter("XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY");
      try {
        bdr.loadBeanDefinitions(xmlRes);
      } catch (Exception e) {
        // Load errors are logged and swallowed, so checkAndReload still returns true after a
        // failed load.
        jrLogger.error(e);
      }
    } finally {
      MonitorUtil.exit("XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY");
      sw.stop();
      jrLogger.info("End of Reloading Spring bean definitions in '{}'.", xmlFile);
    }
  }
  
  public synchronized boolean checkAndReload() {
    boolean thisChanged = check();
    boolean importsChanged = checkImports();
    if (thisChanged || importsChanged) {
      
      // Returning here skips clearScheduleForReloading, so a scheduled request stays set and is
      // retried on the next call once the file exists again.
      if (!xmlRes.exists()) {
        jrLogger.info("Skip, '{}' is deleted.", xmlFile);
        return false;
      }

      reload();
      return true;
    }
    return false;
  }

  /**
   * Short-circuits: once this import reports a change, its own imports are not asked.
   */
  private boolean checkCurrent() {
    return check() || checkImports();
  }

  private boolean checkImports() {
    boolean check = false;
    if (!imports.isEmpty()) {
      // Loops over a copy of the list, and |= keeps visiting the remaining imports after one
      // reports a change.
      for(XmlBeanDefinitionResource res : new ArrayList<XmlBeanDefinitionResource>(imports)){
        check |= res.checkCurrent();
      }
    }
    return check;
  }
  
  private boolean check() {
    // Example: an edited file outside a jar gives true; a file inside a jar gives false unless
    // scheduled.
    return (!isJarResource && xmlRes.exists() && xmlFile.modified()) || scheduleForReloading;
  }
  
  public void addImport(XmlBeanDefinitionResource imp) {
    imports.add(imp);
  }
  
  public synchronized void scheduleForReloading() {
    scheduleForReloading = true;
  }

  /**
   * Recurses through every import, matching the tree that a reload of the root reads again.
   */
  private synchronized void clearScheduleForReloading() {
    scheduleForReloading = false;
    for (XmlBeanDefinitionResource res : new ArrayList<XmlBeanDefinitionResource>(imports)) {
      res.clearScheduleForReloading();
    }
  }
  
  @Override
  public String toString() {
    return xmlRes.getFilename();
  }
  
  public int getSecurityChainPosition() {
    return securityChainPosition;
  }
  
  public void setSecurityChainPosition(int securityChainPosition) {
    this.securityChainPosition = securityChainPosition;
  }
  
  public XmlBeanDefinitionResource getXmlBeanDefinitionIfPresent(File file) throws MalformedURLException {
    return getXmlBeanDefinitionIfPresent(ResourceUtil.makeURL(file));
  }
  
  /**
   * Depth-first search returning the first resource whose URL equals the argument, this one before
   * its imports; null if none matches.
   */
  public XmlBeanDefinitionResource getXmlBeanDefinitionIfPresent(URL url) {
    if (url == null) {
      return null;
    }
    if (url.equals(this.url)) {
      return this;
    }
    for (Iterator<XmlBeanDefinitionResource> it = imports.iterator(); it.hasNext(); ) {
        XmlBeanDefinitionResource other = it.next();
        XmlBeanDefinitionResource candidate = other.getXmlBeanDefinitionIfPresent(url);
        if (candidate != null) {
          return candidate;
        }
      }
    return null;
  }

  
  /**
   * True for both plain jar URLs and virtual-jar URLs as ResourceUtils classifies them.
   */
  private boolean isJarResource(URL xmlFile) {
    return ResourceUtils.isJarURL(xmlFile) || ResourceUtils.isVirtualJarURL(xmlFile);
  }

}
