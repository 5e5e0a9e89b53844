package com.vmware.vide.logging.bundle;

import java.io.File;

/**
 * Listener used to get notified when a log bundle has been created
 *  
 */
public interface ILogBundleReadyListener {
   /**
    * Method is invoked when a log bundle has been created.
    *
    * @param bundle the log bundle file
    */
   public void onReady(File bundle);
}
