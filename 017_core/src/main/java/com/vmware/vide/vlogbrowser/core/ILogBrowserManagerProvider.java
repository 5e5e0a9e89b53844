package com.vmware.vide.vlogbrowser.core;

/**
 * @see LogBrowserPlugin#getLogBrowserManager()
 */
public interface ILogBrowserManagerProvider {

   /**
    * Return the specific implementation of {@link ILogBrowserManager} 
    * that works in the current mode (headless or not).
    * @return
    */
   public ILogBrowserManager getLogBrowserManager();
}
