/*
 * Shows an arbitrary URL in a DynamicBrowser inside a workbench editor, opened through
 * PortalManager.openVMWBPage. The caller runs setOldEditor and then show, which needs the browser
 * that createPartControl built. Navigation handling mirrors PortalEditor, except that every vide:
 * link is blocked outright and navigate links return to the recorded dashboard. The editor also
 * stores a session name and a tab label set from outside.
 */
package com.vmware.vide.dashboard;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class VMWBPageEditor extends EditorPart {

   protected DynamicBrowser browser;
   private IEditorSite partSite;
   private IEditorInput editorInput;
   private IEditorPart oldEditor;
   /**
    * Only stored and returned here.
    */
   protected String sessionName = null;

   public VMWBPageEditor() {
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
      // Kept in a field and returned by the getEditorInput override, since setInput is not called.
      editorInput = input;   
   }
   
   /**
    * Requires the browser created in createPartControl.
    */
   public void show(String url) {
      browser.myBrowser.setUrl(url);
   }

   @Override
   public IEditorSite getSite() {
      return partSite;
   }

   @Override
   public IEditorInput getEditorInput() {
      return editorInput;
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
            // Unlike PortalEditor, no provider is consulted, so vide: links have no effect here.
            if (uri.startsWith("vide:")) {
               event.doit = false;
               return;
            }

            // vide?cmd=Maximize
            int pos = uri.indexOf("org.eclipse.ui.intro/vide?");
            if (pos >= 0) {
               // 26 is the length of "org.eclipse.ui.intro/vide?", the same parsing as in
               // PortalEditor.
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

            if (uri.indexOf("org.eclipse.ui.intro/navigate?") >= 0) {
               // Only a previous dashboard is returned to; any other previous editor, or none,
               // leaves the click cancelled with no other effect.
               if (oldEditor != null
                     && oldEditor instanceof PortalEditor) {
                  PortalEditor vmwbEditor = (PortalEditor) oldEditor;
                  // A closed dashboard leaves a disposed browser, so a fresh one is opened and
                  // kept for later clicks. Otherwise the existing editor is simply activated.
                  if (vmwbEditor.browser.myBrowser.isDisposed()) {
                     oldEditor = PortalManager.getInstance().open();
                  } else {
                     IWorkbenchWindow window = PlatformUI.getWorkbench()
                           .getActiveWorkbenchWindow();
                     IWorkbenchPage page = window.getActivePage();
                     page.activate(oldEditor);
                  }
               }
               event.doit = false;
               return;
            }

            if (uri.indexOf("org.eclipse.ui.intro/showHelp") >= 0) {
               PlatformUI.getWorkbench().getHelpSystem().displayHelp();
               event.doit = false;
               return;
            }

            browser.onChangingPage(event);
         }

         public void changed(LocationEvent event) {

         }
      });
   }

   @Override
   public void setFocus() {
   }

   public void setOldEditor(IEditorPart editor) {
      oldEditor = editor;
   }

   /**
    * Changes the title shown on the editor tab.
    */
   public void setEditorLabel(String name) {
      setPartName(name);
   }

   public void setSessionName(String sessionName) {
      this.sessionName = sessionName;
   }

   public String getSessionName() {
      return sessionName;
   }
}
