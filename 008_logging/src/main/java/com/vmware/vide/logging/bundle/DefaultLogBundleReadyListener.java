package com.vmware.vide.logging.bundle;

import java.io.File;

/**
 * {@link ILogBundleReadyListener} implementation which is used in case no
 * listener is provided when creating log bundles
 *  
 */
public class DefaultLogBundleReadyListener implements ILogBundleReadyListener {
   /**
    * Null until onReady is called, and null when no bundle was produced.
    */
   private File bundle;

   public void onReady(File bundle) {
      this.bundle = bundle;
   }

   public File getBundle() {
      return bundle;
   }

}
