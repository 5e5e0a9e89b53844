/*
 * Keeps one lazily created instance that opens the dashboard editor and reads and writes two
 * boolean preferences. open reuses an existing PortalEditor on the active page by opening it
 * again. Otherwise it builds a new ContentProvider, opens the editor, attaches the provider, and
 * asks the provider to update so the first HTML is rendered through the editor's observer.
 * openVMWBPage opens a second editor type that remembers the previously active editor, so its
 * navigate links can return there.
 */
package com.vmware.vide.dashboard;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class PortalManager {

   private static String PORTAL_EDITOR_ID = "com.vmware.vide.dashboard.editor";
   private static String VMWB_PAGE_EDITOR_ID = "com.vmware.vide.dashboard.vmwbpageeditor";
   private static PortalManager INSTANCE = null;

   private PortalEditor portalEditor;
   ContentProvider contentProvider;

   /**
    * The store is read when the instance is constructed, so the activator must already be running.
    */
   private IPreferenceStore store = Activator.getDefault()
         .getPreferenceStore();
   
   private static final String BASE_ID = "com.vmware.vide.dashboard.dashboard.";
   private static final String ENABLED_ID = BASE_ID+"enabled";
   private static final String DISABLE_UPDATE_SITES_ID = BASE_ID +"disableUpdateSites";

   /**
    * Both preferences read as true until a value has been stored.
    */
   public PortalManager() {
      store.setDefault(ENABLED_ID, true);      
      store.setDefault(DISABLE_UPDATE_SITES_ID, true);      
   }

   /**
    * Created on first use; the static preference accessors below also go through here, so any of
    * them can create the instance.
    */
   public static PortalManager getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new PortalManager();
      }
      return INSTANCE;
   }
   
   public boolean shouldOpen() {
      return getEnabledOnStartup();
   }
   
   public PortalEditor open() {
      try {
         IWorkbenchWindow window = PlatformUI.getWorkbench()
               .getActiveWorkbenchWindow();
         IWorkbenchPage page = window.getActivePage();

         // getEditor(false) does not restore editors that have not been instantiated, so only
         // dashboards already created are found.
         for (IEditorReference er : page.getEditorReferences()) {
            if (er.getEditor(false) instanceof PortalEditor) {

               portalEditor = (PortalEditor) er.getEditor(false);

               // Opening with the same input and id brings the existing dashboard forward instead
               // of creating a second one.
               page.openEditor(portalEditor.getEditorInput(), PORTAL_EDITOR_ID);
               return portalEditor;
            }
         }
         
         contentProvider = new ContentProvider();
         IEditorInput input = new PortalEditorInput();
         
         portalEditor = (PortalEditor) page.openEditor(input,
               PORTAL_EDITOR_ID);

         // Must follow openEditor, which has already run init and created the observer the
         // provider now receives; update then triggers the first render.
         portalEditor.setContentProvider(contentProvider);
         contentProvider.update();
         return portalEditor;
      } catch (PartInitException e) {
         e.printStackTrace();
      }

      // Null means the editor could not be created; VMWBPageEditor stores this result as its
      // previous editor.
      return null;
   }   
     
   public static boolean getEnabledOnStartup() {
      return getInstance().store.getBoolean(ENABLED_ID);
   }
   
   public static void setEnabledOnStartup(boolean value) {
      getInstance().store.setValue(ENABLED_ID, value);
   }
   
   public static void setNeedDisableRepositories(boolean value) {
      getInstance().store.setValue(DISABLE_UPDATE_SITES_ID, value);
   }
   
   public static boolean needDisableRepositories() {
      return getInstance().store.getBoolean(DISABLE_UPDATE_SITES_ID);
   }

   public void openVMWBPage(String path) { 
      try {
         IWorkbenchWindow window = PlatformUI.getWorkbench()
               .getActiveWorkbenchWindow();
         IWorkbenchPage page = window.getActivePage();
         // Captured before the new editor opens, so it is the editor that was active when the link
         // was followed.
         IEditorPart editor = page.getActiveEditor();
         IEditorInput input = new PortalEditorInput();
         VMWBPageEditor vmwbEditor = (VMWBPageEditor) page.openEditor(input,
               VMWB_PAGE_EDITOR_ID);
         vmwbEditor.setOldEditor(editor);
         vmwbEditor.show(path);
      } catch (PartInitException e) {
         e.printStackTrace();
      }
   }
}
