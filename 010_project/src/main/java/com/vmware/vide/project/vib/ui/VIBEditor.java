package com.vmware.vide.project.vib.ui;

import com.vmware.vide.project.vib.VIBFileInfo;
import com.vmware.vide.project.vib.VIBFileManager;
import com.vmware.vide.vxmleditor.editors.XMLEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * 
 * VIB editor
 * 
 */
public class VIBEditor extends FormEditor {
   private static final String TITLE_EDITOR = "VIB File Editor";

   private VIBFileManager vibmanager;
   private List<XMLEditor> editors = new ArrayList<XMLEditor>();

   public VIBFileManager getVIBFileManager() {
      return vibmanager;
   }

   protected void addPages() {
      try {
         // The overview tab index is stored on the page so the manager can switch back to it.
         int index = addPage(vibmanager.getVIBOverviewPage());
         vibmanager.getVIBOverviewPage().setIndex(index);
         // For each VIB file, pages are added in a fixed order: custom pages, then design pages,
         // then the text editor. The recorded tab indices depend on this order.
         for (VIBFileInfo vibinfo : vibmanager.getAllVIBInfo()) {
            // Add all custom pages.
            IFormPage[] pages = (vibinfo.getSpecificPages());
            for (IFormPage formPage : pages) {
               addPage(formPage);
            }

            // Add all defined design pages.
            VIBDesignPage[] designPages = vibinfo.getDesignPages();
            if (designPages != null) {
               for (VIBDesignPage page : designPages) {
                  index = addPage(page);
                  page.setIndex(index);
               }
            }

            // Add the VIB text editor.
            XMLEditor textpage = vibinfo.getTextPage();
            if (textpage != null) {
               // Text pages are kept so getAdapter can fall back to the first one when no nested
               // editor is active.
               editors.add(textpage);
               // The text page is a nested editor, so it needs its own input on the VIB file. Its
               // tab is labelled with the file name.
               index = addPage(textpage, new FileEditorInput(vibinfo.getVIBFile()));
               setPageText(index, vibinfo.getFilename());
               vibinfo.setTextPageIndex(index);
            }
         }
      } catch (PartInitException e) {
         // A failure stops adding further pages. Pages already added stay in place.
         ErrorDialog.openError(getSite().getShell(), TITLE_EDITOR, e.getMessage(), e
               .getStatus());
      }
   }

   /** Initializes the editor part with a site and input. */
   public void init(IEditorSite site, IEditorInput input) throws PartInitException {
      if (input instanceof IFileEditorInput) {
         IFileEditorInput finput = (IFileEditorInput) input;
         if (finput.exists()) { // Check the existence of the file.
            // The manager must exist before super.init, because the base init calls setInput,
            // which this class overrides to forward the input to the manager.
            vibmanager = VIBFileManager.getVIBFileManager(this, finput);
            super.init(site, input);
            IFile file = finput.getFile();
            if (file != null) {
               setPartName(file.getProject().getName() + " vib");
            }
         } else {
            throw new PartInitException("The editor input file does not exist.");
         }
      } else {
         throw new PartInitException("Unsupported editor input type.");
      }
   }

   protected void setInput(IEditorInput input) {
      super.setInput(input);
      vibmanager.setInput(input);
   }

   /**
    * Called when page change, so that the information can be refreshed in target pages.
    * 
    * @param newpageindex
    *           index of the newly selected page.
    */
   protected void pageChange(int newpageindex) {
      // The manager sees the new index before the base class switches pages.
      vibmanager.pageChange(newpageindex);
      super.pageChange(newpageindex);
   }

   /** Saves content through the VIB file manager. */
   public void doSave(final IProgressMonitor monitor) {
      vibmanager.doSave(monitor);
   }

   /** Saves content in place through the VIB file manager. */
   public void doSaveAs() {
      vibmanager.doSave(new NullProgressMonitor());
   }

   /** This editor does not support Save As. */
   public boolean isSaveAsAllowed() {
      return false;
   }

   /**
    * Only the dirty state is announced, so the editor tab picks up changes made on any page.
    */
   public void firePropertyChange() {
      firePropertyChange(IEditorPart.PROP_DIRTY);
   }

   /**
    * @see org.eclipse.ui.forms.editor.FormEditor#getAdapter(java.lang.Class)
    */
   @SuppressWarnings("rawtypes")
   public Object getAdapter(Class adapterType) {
      // Outline requests go to a nested XMLEditor. A null active editor falls back to the first
      // text page. Any other active page gives no outline.
      if (IContentOutlinePage.class.equals(adapterType)) {
         // try to currently active editor first
         IEditorPart editorPart = getActiveEditor();
         // if none is active, return the first available xml editor
         if (editorPart == null && !editors.isEmpty()) {
            editorPart = editors.get(0);
         }

         if (editorPart instanceof XMLEditor) {
            XMLEditor editor = (XMLEditor) editorPart;
            return editor.getAdapter(adapterType);
         }

         return null;
      }

      return super.getAdapter(adapterType);
   }
}
