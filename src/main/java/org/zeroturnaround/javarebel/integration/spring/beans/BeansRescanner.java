/*
 * Reruns component scanning on a reloadable Spring bean factory. checkRescan reports whether the
 * factory's scanned-class manager is dirty, and rescan runs the registered component scanners
 * against the factory. A per-factory flag guards rescan, so an overlapping call skips the work
 * instead of scanning twice.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.core.annotation.JrScannerManager;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class BeansRescanner extends JrScannerManager {

  private static final Logger LOG = LoggerFactory.getLogger("Spring");

  /**
   * Returns true only when the scanned-class manager reports dirty; otherwise it logs the manager
   * at info level and returns false.
   */
  public static boolean checkRescan(JrDefaultListableBeanFactory bf) {
    JrBeanFactoryData bfd = bf.getBeanFactoryData();

    if (!bfd.getScannedClassManager().isDirty()) {
      LOG.info("Skipped with {}", bfd.getScannedClassManager());
      return false;
    }

    return true;
  }

  public static void rescan(JrDefaultListableBeanFactory bf) {
    AtomicBoolean scanInProgress = bf.getBeanFactoryData().getScanInProgress();

    // compareAndSet lets one caller per factory in, and a concurrent or reentrant call falls to
    // the skip branch without waiting. The finally block clears the flag even when scanning
    // throws; without it, every later rescan of this factory would be skipped.
    if (scanInProgress.compareAndSet(false, true)) {
      LOG.trace("Starting to scan annotations <{}>", MiscUtil.identityToString(bf));
      try {
        doRescan(bf);
      } finally {
        scanInProgress.set(false);
        LOG.trace("Finished scanning annotations <{}>", MiscUtil.identityToString(bf));
      }
    } else {
      LOG.trace("Skipped scan <{}>", MiscUtil.identityToString(bf));
    }
  }

  private static void doRescan(JrDefaultListableBeanFactory bf) {
    StopWatch sw = LOG.createStopWatch("BeansRescanner.doRescan");
    isScanning.set(Boolean.TRUE);
    try {
      // The scanners are copied to an array before the loop, so scanners added during the pass are
      // not visited in it. The catch sits outside the loop: an exception from one scanner is
      // logged and ends the whole pass, while an Error is rethrown.
      Object[] scanners = bf.getBeanFactoryData().getComponentScanners().toArray();
      for (Object scanner : scanners) {
        ((JrComponentScanner) scanner).scan(bf);
      }
    } catch (Throwable e) {
      if (e instanceof Error) throw (Error) e;
      LOG.error(e);
    } finally {
      isScanning.set(Boolean.FALSE);
      sw.stop();
    }
  }
}
