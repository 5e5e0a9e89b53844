/*
 * Supplies the design tab of the multi-page XML editor, which draws the model as a tree with a
 * details pane through an XMLTreeBlock built in the constructor. The page reaches its model only
 * through the owning XMLPageEditor, so it has no model under any other editor. It keeps its own
 * dirty flag. Tree edits set the flag through setDirty, and the save and text-update model events
 * clear it. Each change is passed to the editor as a dirty-property change.
 */
package com.vmware.vide.vxmleditor.multipageeditor;

import com.vmware.vide.vxmleditor.Activator;
import com.vmware.vide.vxmleditor.model.IXMLDataModelListener;
import com.vmware.vide.vxmleditor.model.XMLDataModel;

import java.util.Map;

import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class XMLDesignPage extends FormPage {

   private static final String ID_PAGE = "xmlschema";
   public static final String DEF_TABTITLE = "Design";
   public static final String DEF_PAGETITLE = "XML Design Page";

   protected XMLTreeBlock treeblock;
   protected FormEditor editor;
   private String pagetitle;
   /**
    * True only between a tree edit on this page and the next save or text-update event from the
    * model.
    */
   private boolean isupdated;

   public XMLDesignPage(FormEditor editor, String id, String tabtitle, String pagetitle,
            String treeblocktitle, String treeblockdescription, String detailspagetitle,
            Map<String, String> descs) {
      super(editor, id, tabtitle);
      this.editor = editor;
      this.pagetitle = pagetitle;
      this.treeblock =
               new XMLTreeBlock(this, treeblocktitle, treeblockdescription, detailspagetitle, descs);
      isupdated = false;
   }

   public XMLDesignPage(FormEditor editor, String tabtitle, String pagetitle, String treeblocktitle,
            String treeblockdescription, String detailspagetitle, Map<String, String> descs) {
      this(editor, ID_PAGE, tabtitle, pagetitle, treeblocktitle, treeblockdescription,
               detailspagetitle, descs);
   }

   public XMLDesignPage(FormEditor editor) {
      this(editor, ID_PAGE, DEF_TABTITLE, DEF_PAGETITLE, XMLTreeBlock.DEF_TITLE,
               XMLTreeBlock.DEF_DESCRIPTION, "Properties",
               null);
   }

   @Override
   protected void createFormContent(IManagedForm managedForm) {
      // Registers the listener again each time the form content is built, on the same model the
      // editor registered this page's listener with.
      getDataModel().addModelListener(getModelListener());
      ScrolledForm form = managedForm.getForm();
      if ((pagetitle != null) && !pagetitle.isEmpty()) {
         form.setText(pagetitle);
      }
      form.setBackgroundImage(Activator.getDefault().getImage("from_background.gif"));
      treeblock.createContent(managedForm);
   }

   public XMLDataModel getDataModel() {
      // Returns null under any other editor, so callers such as the tree block must check before
      // using the model.
      if (editor instanceof XMLPageEditor) {
         return ((XMLPageEditor) editor).getDataModel();
      }
      return null;
   }

   public Object getXMLTreeInput() {
      return getDataModel();
   }

   public void refresh() {
      treeblock.refresh();
   }

   public IXMLDataModelListener getModelListener() {
      // Each call builds a new listener object, so each registration with the model is a separate
      // listener.
      return new IXMLDataModelListener() {

         @Override
         public void modelChanged(int id, Object data) {
            // EVENT_INPUT_SAVED and EVENT_TEXTDOC_UPDATED clear this page's dirty flag and make
            // the editor re-query isDirty. Other ids are ignored.
            if ((id == IXMLDataModelListener.EVENT_INPUT_SAVED)
                  || (id == IXMLDataModelListener.EVENT_TEXTDOC_UPDATED)) {
               isupdated = false;
               firePropertyChange();
            }
         }

      };
   }

   /**
    * Lets the editor fire PROP_DIRTY so the workbench asks again whether the editor is dirty.
    */
   public void firePropertyChange() {
      if (editor instanceof XMLPageEditor) {
         ((XMLPageEditor) editor).firePropertyChange();
      }
   }

   /**
    * Called by the tree block's add and delete actions after they change the model.
    */
   public void setDirty() {
      isupdated = true;
      firePropertyChange();
   }

   /**
    * XMLPageEditor reads this in pageChange to decide whether the text must be regenerated before
    * the source tab is shown.
    */
   public boolean isDirty() {
      return isupdated;
   }

}
