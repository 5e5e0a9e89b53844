/*
 * Builds the master-details block of the design page, with a tree of XML model nodes on the left
 * and a details page for the selected node. A selection forwards to the managed form, which picks
 * an XMLDetailsBlock through the page provider, and records the node's full text. After a
 * text-update event the block rebuilds the tree and uses that text to select the node again. A
 * context menu offers one add action for each schema child element, plus a delete action. Both
 * mark the design page dirty.
 */
package com.vmware.vide.vxmleditor.multipageeditor;

import com.vmware.vide.vxmleditor.Activator;
import com.vmware.vide.vxmleditor.model.IXMLDataModelListener;
import com.vmware.vide.vxmleditor.model.XMLDataModel;
import com.vmware.vide.vxmleditor.model.XMLLabelProvider;
import com.vmware.vide.vxmleditor.model.XMLNode;
import com.vmware.vide.vxmleditor.model.XMLTreeContentProvider;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class XMLTreeBlock extends MasterDetailsBlock {

   public static final String DEF_TITLE = "XML Objects";
   public static final String DEF_DESCRIPTION =
            "The tree contains objects from the model whose details are editable on the right";
   /**
    * Depth to which the tree opens after it is first built.
    */
   public static final int DEF_TREE_EXPAND_LEVEL = 3;

   private final XMLDesignPage page;
   private final String title, description;
   private TreeViewer treeviewer;
   private final Map<String, String> nodedescriptions;
   private final String detailspagetitle;

   /**
    * Full text of the last selected node, which refresh uses to find that node again after the
    * tree is rebuilt; it stays null until a node is selected.
    */
   private String previousnodestring;

   public XMLTreeBlock(XMLDesignPage page, String title, String description,
            String detailspagetitle, Map<String, String> nodedescriptions) {
      this.page = page;
      this.title = title;
      this.description = description;
      this.detailspagetitle = detailspagetitle;
      this.nodedescriptions = nodedescriptions;
   }

   public XMLTreeBlock(XMLDesignPage page) {
      this(page, DEF_TITLE, DEF_DESCRIPTION, "Properties", null);
   }

   /**
    * The content and label providers are set before setInput, so the viewer can expand the data
    * model it is given. Expansion happens only after the section has its client.
    */
   @Override
   protected void createMasterPart(final IManagedForm managedForm, Composite parent) {
      FormToolkit toolkit = managedForm.getToolkit();
      Section section = toolkit.createSection(parent, Section.DESCRIPTION);
      section.setText(title);
      section.setDescription(description);
      section.marginWidth = 10;
      section.marginHeight = 5;
      toolkit.createCompositeSeparator(section);
      Composite client = toolkit.createComposite(section, SWT.WRAP);
      GridLayout layout = new GridLayout(2, false);
      layout.marginWidth = 2;
      layout.marginHeight = 2;
      client.setLayout(layout);
      Tree tree = toolkit.createTree(client, SWT.NULL);
      final SectionPart spart = new SectionPart(section);
      managedForm.addPart(spart);
      GridData griddata = new GridData(GridData.FILL_BOTH);
      griddata.heightHint = 20;
      griddata.widthHint = 100;
      tree.setLayoutData(griddata);
      toolkit.paintBordersFor(client);
      treeviewer = new TreeViewer(tree);
      treeviewer.addSelectionChangedListener(new ISelectionChangedListener() {

         @Override
         public void selectionChanged(SelectionChangedEvent event) {
            // Forwarding the selection to the managed form is what drives the details part to show
            // the page for the new node.
            managedForm.fireSelectionChanged(spart, event.getSelection());
            XMLNode data = getSelection();
            if (data != null) {
               previousnodestring = getSelection().getFullNodeText();
            }
         }

      });
      MenuManager popups = new MenuManager("#PopupMenu");
      // Removing all items before each show makes the menu rebuild every time from the current
      // selection.
      popups.setRemoveAllWhenShown(true);
      popups.addMenuListener(new IMenuListener() {

         @Override
         public void menuAboutToShow(IMenuManager manager) {
            addPopupMenus(manager, getSelection());
         }

      });
      Menu popupmenu = popups.createContextMenu(treeviewer.getControl());
      treeviewer.getControl().setMenu(popupmenu);
      treeviewer.setContentProvider(new XMLTreeContentProvider());
      treeviewer.setLabelProvider(new XMLLabelProvider());
      treeviewer.setInput(page.getXMLTreeInput());
      // Without an XMLPageEditor there is no model, so no listener is added and the tree only
      // refreshes through explicit calls.
      if (getDataModel() != null) {
         getDataModel().addModelListener(getXMLModelListener());
      }
      section.setClient(client);
      treeviewer.expandToLevel(DEF_TREE_EXPAND_LEVEL);
   }

   public TreeViewer getTreeViewer() {
      return treeviewer;
   }

   public XMLDesignPage getDesignPage() {
      return page;
   }

   /**
    * Lets the editor fire its dirty-property change.
    */
   public void firePropertyChange() {
      FormEditor editor = page.getEditor();
      if (editor instanceof XMLPageEditor) {
         ((XMLPageEditor) editor).firePropertyChange();
      }
   }

   public IXMLDataModelListener getXMLModelListener() {
      return new IXMLDataModelListener() {

         @Override
         public void modelChanged(int id, Object data) {
            // Only EVENT_TEXTDOC_UPDATED rebuilds the tree.
            if (id == IXMLDataModelListener.EVENT_TEXTDOC_UPDATED) {
               refresh();
            }
         }

      };
   }

   /**
    * A caller-supplied description keyed by the node's text wins over the schema. For example,
    * with a map of {"host" to "Server name"}, a node whose text is "host" is described as "Server
    * name", and any other node falls back to its schema description. data must not be null.
    */
   public String getDescription(XMLNode data) {
      if ((nodedescriptions != null) && (nodedescriptions.containsKey(data.getText()))) {
         return nodedescriptions.get(data.getText());
      }
      return data.getDescriptionFromSchema();
   }

   /**
    * Does nothing before createMasterPart has built the viewer. After the refresh, the model is
    * asked for nodes matching the remembered text. If it returns three nodes, all three are
    * expanded and childnodes[2] is selected and revealed.
    */
   public void refresh() {
      if (treeviewer == null) {
         return;
      }
      treeviewer.refresh();

      if (previousnodestring != null) {
         XMLNode[] childnodes = getDataModel().getNodes(previousnodestring);
         if ((childnodes != null) && (childnodes.length > 0)) {
            treeviewer.setExpandedElements(childnodes);
            treeviewer.setSelection(new StructuredSelection(new XMLNode[] {
               childnodes[childnodes.length - 1]
            }), true);
         }
      }
   }

   public XMLDataModel getDataModel() {
      return page.getDataModel();
   }

   /**
    * Reads only the first selected item. It returns null when nothing is selected or that item's
    * data is not an XMLNode.
    */
   private XMLNode getSelection() {
      TreeItem[] items = treeviewer.getTree().getSelection();
      if ((items.length > 0) && (items[0].getData() instanceof XMLNode)) {
         return (XMLNode) items[0].getData();
      }
      return null;
   }

   /**
    * A right-click on empty space adds no items. Otherwise there is one Add item for each allowed
    * schema child element, and Delete appears only for a removable node.
    */
   private void addPopupMenus(IMenuManager manager, XMLNode data) {
      if (data == null) {
         return;
      }
      for (Object element : data.getSchemaElements()) {
         manager.add(new AppendAction(data, element));
      }
      if (data.isRemovable()) {
         manager.add(new DeleteAction(data));
      }
   }

   /**
    * The menu label is "Add " followed by the schema element's name, with the icon of the node
    * being added to.
    */
   private class AppendAction extends Action {

      private static final String MENU_ADD = "Add ";

      private final XMLNode data;
      private final Object schemaelement;

      public AppendAction(XMLNode data, Object schemaelement) {
         setText(MENU_ADD + XMLNode.getSchemaName(schemaelement));
         setImageDescriptor(data.getImageDescriptor());
         this.data = data;
         this.schemaelement = schemaelement;
      }

      @Override
      public void run() {
         // Appends, marks the page dirty, then redraws the tree so the new child appears.
         data.appendChildNode(schemaelement);
         page.setDirty();
         treeviewer.refresh();
      }

   }

   private class DeleteAction extends Action {

      private static final String MENU_DELETE = "Delete";

      private final XMLNode data;

      public DeleteAction(XMLNode data) {
         setText(MENU_DELETE);
         this.data = data;
      }

      @Override
      public void run() {
         // A node whose parent is not an XMLNode is left alone, and the page is not marked dirty.
         Object parent = data.getParentData();
         if (parent instanceof XMLNode) {
            ((XMLNode) parent).removeChildNode(data);
            page.setDirty();
            treeviewer.refresh();
         }
      }

   }

   @Override
   protected void registerPages(DetailsPart detailsPart) {
      // A provider is used instead of fixed pages so each node gets a details page built for it.
      detailsPart.setPageProvider(new DetailsPageProvider(this));
   }

   public class DetailsPageProvider implements IDetailsPageProvider {

      private final XMLTreeBlock treeblock;

      public DetailsPageProvider(XMLTreeBlock treeblock) {
         this.treeblock = treeblock;
      }

      @Override
      public Object getPageKey(Object object) {
         return object;
      }

      @Override
      public IDetailsPage getPage(Object key) {
         if (key instanceof XMLNode) {

            XMLNode xmldata = (XMLNode) key;

            XMLDetailsBlock page =
                     new XMLDetailsBlock(treeblock, xmldata, detailspagetitle, treeblock
                              .getDescription(xmldata));

            return page;
         }
         // Selections that are not XMLNode objects get no details page.
         return null;
      }
   }

   @Override
   protected void createToolBarActions(IManagedForm managedForm) {
      // Adds two radio actions that switch the sash between the tree and the details pane.
      // Horizontal starts checked, and each switch reflows the form so the new layout takes
      // effect.
      final ScrolledForm form = managedForm.getForm();

      Action haction = new Action("Horizontal", Action.AS_RADIO_BUTTON) {
         @Override
         public void run() {
            sashForm.setOrientation(SWT.HORIZONTAL);
            form.reflow(true);
         }
      };

      haction.setChecked(true);
      haction.setToolTipText("Horizontal orientation");
      haction.setImageDescriptor(Activator.getDefault().getImageRegistry().getDescriptor(
               "toolbar_horizontal.gif"));
      Action vaction = new Action("Vertical", Action.AS_RADIO_BUTTON) {
         @Override
         public void run() {
            sashForm.setOrientation(SWT.VERTICAL);
            form.reflow(true);
         }
      };

      vaction.setChecked(false);
      vaction.setToolTipText("Vertical orientation");
      vaction.setImageDescriptor(Activator.getDefault().getImageRegistry().getDescriptor(
               "toolbar_vertical.gif"));
      form.getToolBarManager().add(haction);
      form.getToolBarManager().add(vaction);
   }
}
