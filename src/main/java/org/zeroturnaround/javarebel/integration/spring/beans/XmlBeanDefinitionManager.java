package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrDefaultListableBeanFactoryUtil;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Keeps the bean definition XML files a factory has loaded, with the files they import, and reads
 * them again when they change. While a file is read, the bean names Spring generates for it are
 * kept stable across its reloads.
 */
public class XmlBeanDefinitionManager {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * How many names have been generated for each class in the current reading of each file.
   */
  private static final Map<XmlBeanDefinitionResource, Map<String, Integer>> generatedCounts =
      Collections.synchronizedMap(new WeakHashMap<XmlBeanDefinitionResource, Map<String, Integer>>());

  private final JrDefaultListableBeanFactory beanFactory;

  public XmlBeanDefinitionManager(JrDefaultListableBeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  /**
   * Reads again each monitored file that changed, or whose imports changed. True when one was read.
   */
  public boolean checkAndReload() {
    // The list is copied under its lock, and each file is read outside it. Reading a file adds
    // newly found files to that list, which would otherwise break the loop.
    List<XmlBeanDefinitionResource> xmls;
    synchronized (beanFactory.getBeanFactoryData().getMonitoredXmls()) {
      xmls = new ArrayList<XmlBeanDefinitionResource>(beanFactory.getBeanFactoryData().getMonitoredXmls());
    }
    boolean reloaded = false;
    for (XmlBeanDefinitionResource xml : xmls) {
      // The |= is not short-circuited, so every file is checked even after one has been read
      // again.
      reloaded |= xml.checkAndReload();
    }
    return reloaded;
  }

  /**
   * True only during a reload pass, for a file inside a jar that was loaded before: reading it
   * again could change nothing.
   */
  public static boolean shouldIgnoreXmlResource(BeanDefinitionReader reader, Resource resource) {
    if (!JrBeanReloader.isReloadingBeanDefinitions()) {
      return false;
    }
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(reader.getRegistry());
    URL url = toURL(resource);
    // A file outside a jar, or one with no URL, is always read.
    if (bf == null || url == null || !(ResourceUtils.isJarURL(url) || ResourceUtils.isVirtualJarURL(url))) {
      return false;
    }
    return find(bf.getBeanFactoryData(), url) != null;
  }

  /**
   * Called as the reader starts on a file: the first time, the file is kept for monitoring, as a
   * top-level file or as an import of the file being read; then it becomes the current file.
   */
  public static void enterXmlResource(BeanDefinitionReader reader, Resource resource) {
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(reader.getRegistry());
    if (bf == null) {
      return;
    }
    JrBeanFactoryData data = bf.getBeanFactoryData();
    URL url = toURL(resource);
    XmlBeanDefinitionResource xml = null;
    // Without a URL the file is not monitored. Null is still pushed, so the matching
    // exitXmlResource has an entry to pop.
    if (url != null) {
      xml = find(data, url);
      if (xml == null) {
        xml = new XmlBeanDefinitionResource(url, reader, resource, ResourceUtil.asResource(url));
        XmlBeanDefinitionResource parent = data.getCurrentResource();
        // A file first met while another file is being read is kept as that file's import, not as
        // a top-level file.
        if (parent != null) {
          parent.addImport(xml);
        } else {
          data.getMonitoredXmls().add(xml);
        }
        log.info("Monitoring bean definitions in {}", url);
      }
      // The counts start over at every reading of the file, so the n-th generated name is counted
      // from zero each time.
      generatedCounts.put(xml, new HashMap<String, Integer>());
    }
    data.pushResource(xml);
  }

  public static void exitXmlResource(BeanDefinitionReader reader, Resource resource) {
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(reader.getRegistry());
    if (bf != null) {
      bf.getBeanFactoryData().popResource();
    }
  }

  /**
   * Called with the name Spring generated for a bean without one. Within a file, the n-th name
   * generated for a class ("a.Foo#0", "a.Foo#1b6d3586" for an inner bean) comes back the same each
   * time the file is read; names made outside any file are recorded as untracked.
   */
  public static String generatedName(BeanDefinition definition, BeanDefinitionRegistry registry, boolean isInnerBean, String generatedName) {
    JrDefaultListableBeanFactory bf = JrDefaultListableBeanFactoryUtil.getBeanFactory(registry);
    if (bf == null || generatedName == null) {
      return generatedName;
    }
    XmlBeanDefinitionResource xml = bf.getBeanFactoryData().getCurrentResource();
    if (xml == null) {
      bf.getBeanFactoryData().addUntrackedGeneratedBeanName(generatedName);
      return generatedName;
    }
    String stem = stem(generatedName);
    List<String> names = xml.getGeneratedNames();
    // The file's name list is the lock for both the list and the file's counts.
    synchronized (names) {
      Map<String, Integer> counts = generatedCounts.get(xml);
      Integer count = counts == null ? null : counts.get(stem);
      // n is how many names with this stem were generated earlier in this reading. Example: the
      // first reading records "a.Foo#0" and "a.Foo#1". In the next reading Spring may generate
      // "a.Foo#2" first; n is then 0, so "a.Foo#0" is returned.
      int n = count == null ? 0 : count.intValue();
      if (counts != null) {
        counts.put(stem, Integer.valueOf(n + 1));
      }
      for (String name : names) {
        // n is decremented only on a matching stem, so the (n+1)-th recorded name with this stem
        // is returned.
        if (stem(name).equals(stem) && n-- == 0) {
          return name;
        }
      }
      // There are more names for this stem than earlier readings recorded, so the new name is kept
      // for the next reading.
      names.add(generatedName);
      return generatedName;
    }
  }

  /**
   * "a.Foo#0" gives "a.Foo".
   */
  private static String stem(String generatedName) {
    int hash = generatedName.lastIndexOf('#');
    // A name without '#' is its own stem.
    return hash == -1 ? generatedName : generatedName.substring(0, hash);
  }

  private static XmlBeanDefinitionResource find(JrBeanFactoryData data, URL url) {
    synchronized (data.getMonitoredXmls()) {
      for (XmlBeanDefinitionResource xml : data.getMonitoredXmls()) {
        XmlBeanDefinitionResource found = xml.getXmlBeanDefinitionIfPresent(url);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The canonical file URL of a file, else the resource's URL, or null when it has none.
   */
  private static URL toURL(Resource resource) {
    try {
      if (resource.isFile()) {
        // The canonical form makes one file reached through different paths give one URL, so find
        // sees it as already monitored.
        File file = resource.getFile().getCanonicalFile();
        return ResourceUtil.makeURL(file);
      }
      return resource.getURL();
    } catch (IOException e) {
      return null;
    }
  }
}
