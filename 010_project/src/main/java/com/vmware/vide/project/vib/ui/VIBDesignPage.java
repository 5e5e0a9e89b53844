/*
 * Shows a VIB file's XML as a tree-and-details design page rooted at one property. The constructor
 * capitalizes the tab title and keeps the file info and the root property. After the base form is
 * built, the tree's content provider is replaced by one that turns a VIBProperty input into its
 * XML node and marks the root's node non-removable. setSelection expands and selects the nodes
 * leading to a property whose node names start with the root's.
 */
package com.vmware.vide.project.vib.ui;

import com.vmware.vide.project.vib.VIBFileInfo;
import com.vmware.vide.project.vib.VIBProperty;
import com.vmware.vide.vxmleditor.model.XMLDataModel;
import com.vmware.vide.vxmleditor.model.XMLNode;
import com.vmware.vide.vxmleditor.model.XMLTreeContentProvider;
import com.vmware.vide.vxmleditor.multipageeditor.XMLDesignPage;

import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.forms.IManagedForm;

public class VIBDesignPage extends XMLDesignPage {

   private VIBFileInfo vibinfo;
   private VIBProperty rootproperty;

   public VIBDesignPage (VIBEditor editor, String id, VIBFileInfo info,
         VIBProperty root, String tabtitle, String pagetitle,
         String treeblocktitle, String treeblockdesc,
         String detailspagetitle, Map<String, String> descs) {
      super(editor, id,
            VIBOverviewPage.capitalizeFirstCharOnly(tabtitle), pagetitle,
            treeblocktitle,
            treeblockdesc, detailspagetitle, descs);
      vibinfo = info;
      rootproperty = root;
      isrootremovable = false;
   }

   /**
    * Set to false in the constructor, which makes the content provider lock the root node against
    * removal.
    */
   protected boolean isrootremovable;

   @Override
   protected void createFormContent (IManagedForm mform) {
       // The provider is replaced only after super has created the tree viewer it belongs to.
       super.createFormContent(mform);
       treeblock.getTreeViewer().setContentProvider(
       new VIBTreeContentProvider());
   }

   public class VIBTreeContentProvider extends XMLTreeContentProvider {

      public VIBTreeContentProvider () {
         super ();
      }

      @Override
      public Object [] getElements (Object input) {
        if(input instanceof VIBProperty){
          XMLNode data = vibinfo.findXMLNode ((VIBProperty) input);
          if (data != null && !isrootremovable && input.equals (rootproperty)) {
               data.setRemovable(false);
             }
          if(data != null){
           return new Object[]{data};
          }
        }
         return super.getElements(input);
      }
   }

   /**
    * The tree input is the root property, which VIBTreeContentProvider turns into its XML node.
    */
   public Object getXMLTreeInput () {
      return rootproperty;
   }

   public XMLDataModel getDataModel () {
      return vibinfo.getDataModel ();
   }

   public void firePropertyChange () {
      if (getEditor() instanceof VIBEditor) {
         ((VIBEditor)editor) .firePropertyChange();
      }
   }

   /**
    * A plain prefix test on node-name strings; a null argument yields false.
    */
   public boolean isPrpoeryTagIncluded (String propertynodenames) {
      return propertynodenames != null
            && propertynodenames.startsWith(rootproperty.getNodeNames());
   }

   /**
    * Returns true only when the property lies under the root and getNodes returns at least one
    * node. All returned nodes are expanded, and the last one is selected and revealed, because the
    * second argument is true.
    */
   public boolean setSelection (VIBProperty property) {
      if (property != null && isPrpoeryTagIncluded(property.getNodeNames())) {
         XMLNode nodes[] =
               vibinfo.getNodes(rootproperty, property);
         if (nodes != null && nodes.length > 0) {
            treeblock.getTreeViewer().setExpandedElements(nodes);
            treeblock.getTreeViewer().setSelection(
                  new StructuredSelection(new XMLNode [] { nodes [nodes.length - 1]}),
                  true);
            return true;
         }
         return false;
      }
      return false;
   }
}
