/*
 * Builds a two-page form editor, a design page and an XML text editor, that share one
 * XMLDataModel. The constructor must create the model, the text page and the design page before
 * init, because setInput, which runs during init, reads the model and the text page. Each tab
 * switch synchronises one side from the other. Design edits regenerate the text, and a dirty text
 * editor reloads the model. Saving and adapter lookups are passed to the text editor.
 */
package com.vmware.vide.vxmleditor.multipageeditor;

import com.vmware.vide.vxmleditor.editors.XMLEditor;
import com.vmware.vide.vxmleditor.model.XMLDataModel;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public abstract class XMLPageEditor extends FormEditor {

   private static final String TITLE_EDITOR = "XML Editor";
   private static final String TITLE_TEXTEDITOR = "Source";
   
   XMLDataModel datamodel;
   XMLEditor textpage;
   XMLDesignPage designpage;
   int texteditorindex;
   int designeditorindex;
   public String filePath;
   /**
    * Set by the first pageChange, which does a full load and refresh once the pages exist.
    */
   boolean isinitializepage = false;

   protected abstract File getXSDFile(IEditorInput input);

   /**
    * Runs before init, so getEditorInput returns null here and subclasses get a null input in
    * getXSDFile; the model gets the real input later in setInput.
    */
   public XMLPageEditor() {
      File xsdfile = getXSDFile(getEditorInput());
      textpage = new XMLEditor(xsdfile == null ? null : xsdfile.getAbsolutePath());
      designpage = new XMLDesignPage(this, getTabTitle(), getPageTitle(),
               getXMLTreeBlockTitle(), getXMLTreeBlockDescription(),
               getXMLDatailsBlockTitle(), getXMLNodeDescriptions());
      datamodel = new XMLDataModel(xsdfile);
      datamodel.addModelListener(designpage.getModelListener());
   }

   public XMLDataModel getDataModel() {
      return datamodel;
   }

   protected String getEditorTitle() {
      return TITLE_EDITOR;
   }

   protected String getTabTitle() {
      return XMLDesignPage.DEF_TABTITLE;
   }

   protected String getPageTitle() {
      return XMLDesignPage.DEF_PAGETITLE;
   }

   protected String getXMLTreeBlockTitle() {
      return XMLTreeBlock.DEF_TITLE;
   }

   protected String getXMLTreeBlockDescription() {
      return XMLTreeBlock.DEF_DESCRIPTION;
   }

   protected String getXMLDatailsBlockTitle() {
      return null;
   }

   protected Map<String, String> getXMLNodeDescriptions() {
      return null;
   }

   public String getFileName() {
      return filePath;
   }

   @Override
   protected void addPages() {
      try {
         // The design page is added first; both indexes are stored so doSave and pageChange can
         // tell which page is active.
         designeditorindex = addPage(designpage);
         texteditorindex = addPage(textpage, getEditorInput());
         File file = XMLDataModel.getFile(getEditorInput());
         filePath = (file == null ? null : file.getAbsolutePath());
         // The source tab is labelled with the file name, or with "Source" when the input does not
         // resolve to a file.
         setPageText(texteditorindex, (file == null ? TITLE_TEXTEDITOR : file.getName()));
      } catch (PartInitException e) {
         ErrorDialog.openError(getSite().getShell(), getEditorTitle(), e.getMessage(), e.getStatus());
      }
   }

   @Override
   public void init(IEditorSite site, IEditorInput input) {
      try {
         super.init(site, input);
         File file = XMLDataModel.getFile(input);
         if (file != null) {
            setPartName(file.getName());
         }
      } catch (PartInitException e) {
         e.printStackTrace();
      }
   }

   @Override
   protected void setInput(IEditorInput input) {
      // Every new input re-points the model at the text page and at the schema for that input.
      super.setInput(input);
      datamodel.setInput(textpage, input, getXSDFile(input));
   }

   @Override
   public void doSave(IProgressMonitor progressMonitor) {
      // The model is saved first only when the design page is active; the text editor then saves
      // whenever it exists.
      if (getActivePage() == designeditorindex) {
         datamodel.doSave();
      }
      if (textpage != null) {
         textpage.doSave(progressMonitor);
      }
   }

   @Override
   public void doSaveAs() {
      if (getActivePage() == designeditorindex) {
         datamodel.doSave();
      }
      if (textpage != null) {
         textpage.doSaveAs();
      }
      // Re-points the model at the editor input as it stands after Save As.
      datamodel.setInput(textpage, getEditorInput(), getXSDFile(getEditorInput()));
   }

   @Override
   public Object getAdapter(@SuppressWarnings("rawtypes") Class key) {
      // Every adapter request goes to the text editor while it exists.
      if (textpage != null) {
         return textpage.getAdapter(key);
      }
      return super.getAdapter(key);
   }

   @Override
   public boolean isSaveAsAllowed() {
      return false;
   }

   @Override
   protected void pageChange(int newPageIndex) {
      // On the first switch, the model loads from the text, regenerates its base document and the
      // tree redraws.
      if (!isinitializepage) {
         datamodel.setInput(textpage, getEditorInput(), getXSDFile(getEditorInput()));
         datamodel.updateBaseDocuemnt();
         designpage.refresh();
         isinitializepage = true;
      }

      // Text is regenerated only when the design page or the model reports changes, and the model
      // reloads only when the text editor is dirty, so an unchanged tab switch costs nothing.
      if (newPageIndex == texteditorindex) {
         if (designpage.isDirty() || datamodel.isDataChanged()) {
            datamodel.updateBaseDocuemnt();
         }
      } else if (newPageIndex == designeditorindex) {
         if (textpage.isDirty()) {
            datamodel.setInput(textpage, getEditorInput(), getXSDFile(getEditorInput()));
         }
      }
      super.pageChange(newPageIndex);
   }

   public void firePropertyChange() {
      firePropertyChange(IEditorPart.PROP_DIRTY);
   }

}
