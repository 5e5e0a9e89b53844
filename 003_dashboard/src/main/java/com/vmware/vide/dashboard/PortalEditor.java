/*
 * Hosts a browser-based dashboard page inside a workbench editor. init stores the site, builds an
 * Observer and sets the title image. createPartControl then creates the DynamicBrowser with
 * placeholder HTML and intercepts its navigation. setContentProvider must run after init, because
 * it hands the provider the observer created there. When the provider notifies, the observer
 * re-renders the provider's HTML on the UI thread. Clicks on vide: links and intro-style URLs are
 * handled locally and their navigation cancelled, while other URLs go to the browser's own page
 * handler.
 */
package com.vmware.vide.dashboard;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class PortalEditor extends EditorPart {

   DynamicBrowser browser;
   private IEditorSite partSite;
   private ContentProvider contentProvider;
   private Observer observer;

   public PortalEditor() {
   }

   @Override
   public void dispose() {
      // Relies on setContentProvider having been called before the part closes, since nothing else
      // sets contentProvider.
      contentProvider.dispose();
      super.dispose();
   }

   @Override
   public void doSave(IProgressMonitor monitor) {
   }

   @Override
   public void doSaveAs() {
   }

   @Override
   public void init(IEditorSite site, IEditorInput input)
         throws PartInitException {
      partSite = site;
      setInput(input);

      // The observer has to exist before setContentProvider passes it on; PortalManager calls that
      // only after openEditor has returned an initialized part.
      createObserver();

      Image vmwbImage = Activator.getWMVBImage();
      if (vmwbImage != null) {
         setTitleImage(vmwbImage);
      }
   }

   @Override
   public IEditorSite getSite() {
      return partSite;
   }

   @Override
   public boolean isDirty() {
      return false;
   }

   @Override
   public boolean isSaveAsAllowed() {
      return false;
   }

   @Override
   public void createPartControl(Composite parent) {
      browser = new DynamicBrowser(parent);
      browser.setText("<html><body>Loading...</body></html>");
      browser.addLocationListener(new LocationListener() {

         public void changing(LocationEvent event) {
            String uri = event.location;
            // vide: links go to the content provider first; if it declines, the URL falls through
            // to the checks below.
            if (uri.startsWith("vide:")) {
               if (contentProvider.handleClick(event.location)) {
                  event.doit = false;
                  return;
               }
            }

            // vide?cmd=Maximize
            int pos = uri.indexOf("org.eclipse.ui.intro/vide?");
            if (pos >= 0) {
               // 26 is the length of "org.eclipse.ui.intro/vide?", so arg starts right after the
               // question mark.
               String arg = uri.substring(pos + 26);
               String[] args = arg.split("&");
               String cmd = args[0].substring(4);
               String id = null;

               if (args.length > 1) {
                  id = args[1].substring(3);
               }

               browser.doLocalCommand(cmd, id);
               event.doit = false;
               return;
            }

            // Navigate requests are swallowed here with no further action.
            if (uri.indexOf("org.eclipse.ui.intro/navigate?") >= 0) {
               event.doit = false;
               return;
            }

            if (uri.indexOf("org.eclipse.ui.intro/showHelp") >= 0) {
               PlatformUI.getWorkbench().getHelpSystem().displayHelp();
               event.doit = false;
               return;
            }

            // Anything not matched above is left to DynamicBrowser to decide.
            browser.onChangingPage(event);
         }

         public void changed(LocationEvent event) {

         }
      });
   }

   @Override
   public void setFocus() {
   }

   public void setContentProvider(ContentProvider provider) {
      contentProvider = provider;
      contentProvider.setObserver(observer);
   }

   private void createObserver() {
      observer = new Observer() {

         public void update(Observable o, Object arg) {
            Display.getDefault().asyncExec(new Runnable() {

               public void run() {
                  // This runs later on the UI thread, so the editor may have closed in the
                  // meantime; the disposal check keeps the update from touching a dead widget.
                  if (browser.myBrowser.isDisposed()) {
                     return;
                  }

                  String content = contentProvider.toHtml();

                  // Null or empty HTML keeps the current page, such as the Loading placeholder.
                  if (content != null && !content.isEmpty()) {
                     browser.setText(content);
                  }

               }
            });

         }
      };
   }

   /**
    * Searches the page's editors for its own reference, because setPartState takes a reference
    * rather than the part itself.
    */
   public void maximize() {
      IWorkbenchPage page = getSite().getPage();
      for (IEditorReference er : page.getEditorReferences()) {
         if (er.getEditor(false) == this) {
            page.setPartState(er, IWorkbenchPage.STATE_MAXIMIZED);
            break;
         }
      }
   }  

}
