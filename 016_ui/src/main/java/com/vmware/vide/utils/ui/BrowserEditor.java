package com.vmware.vide.utils.ui;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opens a URL in a workbench browser editor.
 */
public class BrowserEditor {

   /**
    * Opens url in a browser editor with the given browser id, name and tooltip. Returns the
    * browser, or null when it could not be opened (the error is logged).
    */
   public static IWebBrowser open(String url, String browserId, String name, String tooltip) {
      int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.LOCATION_BAR
            | IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.STATUS;
      try {
         IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport()
               .createBrowser(style, browserId, name, tooltip);
         // about:blank is no java.net.URL: the browser opens on a blank page without one
         browser.openURL("about:blank".equals(url) ? null : new URL(url));
         return browser;
      } catch (Exception e) {
         Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
               "Unable to open " + url, e));
         return null;
      }
   }

   private BrowserEditor() {
   }
}
