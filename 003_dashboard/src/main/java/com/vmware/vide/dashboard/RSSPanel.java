/*
 * Dashboard panel that lists news items from an RSSContentProvider, passing itself to the provider
 * at init. Its HTML is a header followed by whatever the provider writes for the vide:rss/ prefix.
 * When update is called, the panel re-notifies its own observers with a null argument so the page
 * is redrawn. Clicks are matched against the prefix and either request a refresh or open the item
 * in a workbench browser editor.
 */
package com.vmware.vide.dashboard;

import com.vmware.vide.rse.util.RSSContentProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

public class RSSPanel extends ContentPanel implements Observer {

   private RSSContentProvider rssProvider = new RSSContentProvider();

   @Override
   public boolean init() {
      rssProvider.init(this);

      return super.init();
   }

   public String getHeader() {
      return "News";
   }

   public String getPrefix() {
      return "vide:rss/";
   }

   @Override
   public String getHomeHtml() {
      // On failure the panel shows the exception message and stack trace as text instead of the
      // list.
      String news = "";
      try {
         Writer pw = new StringWriter();

         pw.write("<ul class='panel'>");
         pw.write("<li class='header'>News</li>\n");

         rssProvider.createContent(getPrefix(), pw);

         news = pw.toString();

      } catch (IOException e) {
         news = e.getMessage();
         news += "<br>\n";
         news += Arrays.toString(e.getStackTrace());
      }

      return news;
   }

   @Override
   public String getHtml() {
      return getHomeHtml();
   }

   @Override
   public String getLinkDescription(String link) {
      return "News";
   }

   public boolean handleClick(String location) {

      // The bare prefix is a refresh request, which notifies with an empty string; update notifies
      // with null instead.
      if (location.equals(getPrefix())) {
         setChanged();
         notifyObservers("");
         return true;
      }

      if (!location.startsWith(getPrefix())) {
         return false;
      }

      // Everything after the prefix is taken as an absolute URL, so the prefix followed by an http
      // URL opens that URL.
      String url = location.substring(getPrefix().length());

      // Open the link in a workbench browser editor
      int style = IWorkbenchBrowserSupport.AS_EDITOR
            | IWorkbenchBrowserSupport.LOCATION_BAR
            | IWorkbenchBrowserSupport.STATUS;

      IWebBrowser browser;
      try {
         browser = WorkbenchBrowserSupport.getInstance().createBrowser(style,
               "MyBrowserID", "MyBrowserName", "MyBrowser Tooltip");
         browser.openURL(new URL(url));
         // True tells the caller that the click was handled.
         return true;
      } catch (PartInitException e) {
         e.printStackTrace();
      } catch (MalformedURLException e) {
         e.printStackTrace();
      }
      // A malformed URL or a browser that cannot be created is printed and reported as not
      // handled.
      return false;
   }

   @Override
   public void update(Observable o, Object arg) {
      setChanged();
      notifyObservers(null);
   }
}
