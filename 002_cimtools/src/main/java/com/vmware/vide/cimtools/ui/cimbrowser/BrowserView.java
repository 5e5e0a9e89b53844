package com.vmware.vide.cimtools.ui.cimbrowser;

import com.vmware.vide.cimtools.CIMToolsPlugin;
import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;
import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.core.cimcore.CIMInstanceData;
import com.vmware.vide.cimtools.core.cimcore.CIMTreeData;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view that shows a main tree above a sub tree, split by a draggable sash. One class
 * serves several views: viewid picks which hosts the engine returns and is passed to every node
 * query, so the same host can show different content in each view.
 */
public class BrowserView extends ViewPart
{
    // View IDs
    public static final String VIEWID_INHERITANCE = "com.vmware.vide.cimtools.inheritanceview";
    public static final String VIEWID_SCHEMA = "com.vmware.vide.cimtools.schemaview";
    public static final String VIEWID_INSTANCE = "com.vmware.vide.cimtools.instanceview";

    public static final int TREETYPE_MAINTREE = 1;
    public static final int TREETYPE_SUBTREE = 2;

    // Dialogs
    private static final String DLG_FINDCIMCLASS_NOHOST = "No CIM host found: unable to search CIM Class";
    private static final String DLG_FINDCIMCLASS_NOCLASS = "Fail to find the CIM Class";

    // Menus
    protected static final int MENUIDX_ADDHOST = 0;
    /**
     * Each MENUIDX_ value is a row index into MENUS. Adding, removing or reordering a row shifts
     * every later index, so constants and rows must change together.
     */
    protected static final int MENUIDX_REMOVEHOST = 1;
    protected static final int MENUIDX_ADDCIMCLASS = 2;
    protected static final int MENUIDX_GETCIMINSTANCE = 3;
    protected static final int MENUIDX_SCHEMAVIEW = 4;
    protected static final int MENUIDX_INSTANCEVIEW = 5;
    protected static final int MENUIDX_FIND = 6;
    protected static final int MENUIDX_EXPAND = 7;
    protected static final int MENUIDX_COLLAPSE = 8;
    protected static final int MENUIDX_RESTORE = 9;
    protected static final int MENUIDX_CLEAR = 10;

    // Menu Text / Image file name
    protected static final String[][] MENUS = {
            {"Add new Host", "addhost.png"},
            {"Remove Host", "removehost.png"},
            {"Add CIM Class", "addcimclass.png"},
            {"Get Instances", "getinstance.png"},
            {"Add in Associations (Schema)", "schemaview.png"},
            {"Add in Associations (Instance)", "instanceview.png"},
            {"Search", "search.png"},
            {"Expand All", "expandall.png"},
            {"Collapse All", "collapseall.png"},
            {"Restore", "refresh.png"},
            {"Clear", "clear.png"}};

    protected String viewid;

    protected TreeViewer mainviewer;
    protected TreeViewer subviewer;
    protected Tree maintree;
    protected Tree subtable;
    protected ArrayList<TreeAction> mainviewmenus;
    protected ArrayList<TreeAction> subviewmenus;

    protected TreeColumn colname;
    protected TreeColumn coltype;
    protected TreeColumn colvalue;

    protected CIMTreeData doubleclickeditem;
    protected boolean haselement;

    /**
     * Constructor
     * 
     * @param viewid
     *            ID of this View
     */
    public BrowserView(String viewid)
    {
        this.viewid = viewid;
    }

    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    @Override
    public void createPartControl(Composite parent)
    {
        // Order matters. createUI builds mainviewer, and initializeMenus fills both action lists.
        // hookMenuAndAction returns early on a null viewer or null list, and its closing
        // refreshMenus walks both lists through menuEnabled.
        createUI(parent);
        initializeMenus();
        hookMenuAndAction(mainviewer, getMenus(TREETYPE_MAINTREE));
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
    public void setFocus()
    {
        mainviewer.getControl().setFocus();
    }

    /**
     * Refresh both Tree Viewers of this View
     */
    public void refresh()
    {
        mainviewer.refresh();
        subviewer.refresh();
    }

    /**
     * Get the top level elements of the Main Tree or the Sub Tree of current View
     * 
     * @param type
     *            Tree type: TREETYPE_MAINTREE or TREETYPE_SUBTREE
     * @return Top level elements of the specified tree
     */
    private Object[] getViewElements(int type)
    {
        Object[] elements = new Object[0];
        if (type == TREETYPE_MAINTREE)
        {
            elements = CIMBrowserEngine.getAllHostsInView(viewid);
            // Side effect: haselement is only updated when the main tree's content provider asks
            // for its root elements. refreshMenus reads it for Expand and Collapse, so it is only
            // as current as the last main tree refresh.
            haselement = elements.length > 0;
        }
        else
        {
            // The sub tree shows the children of the last double-clicked class or instance, and
            // stays empty until there is one.
            if (doubleclickeditem != null)
            {
                elements = doubleclickeditem.getSubTreeChildren();
            }
        }
        return elements;
    }

    /**
     * Set the selections in the Main Tree
     * 
     * @param elements
     *            Elements that will be selected and expanded in the Main Tree
     */
    private void setSelections(Object[] elements)
    {
        if (elements == null || elements.length == 0)
        {
            return;
        }
        ArrayList<Object> selections = new ArrayList<Object>();
        for (Object element: elements)
        {
            // Elements that are already expanded are selected as they are. A class whose tree
            // objects exist also has those objects expanded.
            if (mainviewer.getExpandedState(element))
            {
                selections.add(element);
            }
            if (element instanceof CIMClassData)
            {
                CIMClassData data = (CIMClassData)element;
                ArrayList<CIMTreeData> treeobjs = data.getAllTreeObjects();
                if (treeobjs != null && treeobjs.size() > 0)
                {
                    // Expand all tree objects of the element
                    mainviewer.setExpandedElements(treeobjs.toArray());
                    mainviewer.refresh();
                    selections.add(element);
                }
            }
        }
        // true reveals the selection by scrolling it into view.
        mainviewer.setSelection(new StructuredSelection(selections.toArray()), true);
    }

    /**
     * Convert treeviewer's ISelection to a object array
     * 
     * @param selection
     *            treeviewer's ISelection to be converted
     * @return Object array from the specified tree selection
     */
    protected Object[] getSelectedElements(ISelection selection)
    {
        // Never returns null: a selection that is not structured gives an empty array.
        if (selection instanceof IStructuredSelection)
        {
            return ((IStructuredSelection)selection).toArray();
        }
        return new Object[0];
    }

    /**
     * Get current selected items on the Main Tree
     * 
     * @return Current selection on the MainTree
     */
    private CIMTreeData[] getSelectedItems()
    {
        ArrayList<CIMTreeData> items = new ArrayList<CIMTreeData>();
        Object[] elements = getSelectedElements(mainviewer.getSelection());
        for (Object element: elements)
        {
            if (element instanceof CIMTreeData)
            {
                items.add((CIMTreeData)element);
            }
        }
        return items.toArray(new CIMTreeData[items.size()]);
    }

    /**
     * Get current selected CIMClasses from the Main Tree
     * 
     * @return An array of CIMClassData from current selection
     */
    private CIMClassData[] getSelectedClassItems()
    {
        ArrayList<CIMClassData> items = new ArrayList<CIMClassData>();
        Object[] elements = getSelectedElements(mainviewer.getSelection());
        for (Object element: elements)
        {
            if (element instanceof CIMClassData)
            {
                items.add((CIMClassData)element);
            }
        }
        return items.toArray(new CIMClassData[items.size()]);
    }

    /**
     * Create the main UI
     * 
     * @param parent
     *            Parent Composite
     */
    private void createUI(Composite parent)
    {
        Composite container = new Composite(parent, SWT.FILL);
        container.setLayout(new FormLayout());

        // Create a sash to split up the Main Tree and the Sub Tree
        final Sash sash = new Sash(container, SWT.HORIZONTAL);
        FormData data = new FormData();
        // The sash starts at 70% of the container height.
        data.top = new FormAttachment(70, 0);
        data.right = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        sash.setLayoutData(data);
        sash.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                ((FormData)sash.getLayoutData()).top = new FormAttachment(0, event.y);
                sash.getParent().layout();
            }
        });

        // Create the Main Tree
        Composite treecomposite = createMainTree(container);
        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        // The main tree fills from the top edge down to the sash, and the sub tree fills from the
        // sash down to the bottom edge.
        data.bottom = new FormAttachment(sash, 0);
        treecomposite.setLayoutData(data);

        // Create the Sub Tree
        Composite tablecomposite = createSubTable(container);
        data = new FormData();
        data.bottom = new FormAttachment(100, 0);
        data.left = new FormAttachment(0, 0);
        data.top = new FormAttachment(sash, 0);
        data.right = new FormAttachment(100, 0);
        tablecomposite.setLayoutData(data);
    }

    /**
     * Create the Main Tree
     * 
     * @param parent
     *            Parent Composite
     * @return Composite of the Main Tree
     */
    private Composite createMainTree(Composite parent)
    {
        Composite treecomposite = new Composite(parent, SWT.NONE);
        treecomposite.setLayout(new GridLayout());
        treecomposite.setLayoutData(new GridData(SWT.FILL));

        maintree = new Tree(treecomposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        maintree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        mainviewer = new TreeViewer(maintree);
        mainviewer.setContentProvider(getContentProvider(TREETYPE_MAINTREE));
        mainviewer.setLabelProvider(getLabelProvider());
        // The input is only a placeholder. The content provider ignores it and asks the engine for
        // elements by viewid.
        mainviewer.setInput(this);

        // Add Double Click Action
        mainviewer.addDoubleClickListener(new IDoubleClickListener()
        {
            @Override
            public void doubleClick(DoubleClickEvent event)
            {
                Object[] selitems = getSelectedElements(event.getSelection());
                // Only the first selected element counts. Classes and instances fill the sub tree;
                // anything else clears it and hides its headers.
                if (selitems.length > 0 &&
                        (selitems[0] instanceof CIMClassData || selitems[0] instanceof CIMInstanceData))
                {
                    doubleclickeditem = (CIMTreeData)selitems[0];
                    enableSubTree(true);
                }
                else
                {
                    doubleclickeditem = null;
                    enableSubTree(false);
                }
            }
        });

        // Add the Selection Change listener to refresh the Menus
        mainviewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Menu enablement follows the main tree selection.
                refreshMenus();
            }
        });
        return treecomposite;
    }

    /**
     * Create the Sub Tree
     * 
     * @param parent
     *            Parent Composite
     * @return Composite of the Sub Tree
     */
    private Composite createSubTable(Composite parent)
    {
        Composite tablecomposite = new Composite(parent, SWT.NONE);
        tablecomposite.setLayout(new GridLayout());
        tablecomposite.setLayoutData(new GridData(SWT.FILL));

        // Unlike the main tree, the sub tree allows only single selection.
        subtable = new Tree(tablecomposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        subtable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        colname = new TreeColumn(subtable, SWT.LEFT);
        colname.setAlignment(SWT.LEFT);
        colname.setText("Information");
        colname.setWidth(200);

        coltype = new TreeColumn(subtable, SWT.RIGHT);
        // The column style says right, but the next line sets the alignment to left, which is what
        // the column uses.
        coltype.setAlignment(SWT.LEFT);
        coltype.setText("Type");
        coltype.setWidth(60);

        colvalue = new TreeColumn(subtable, SWT.RIGHT);
        colvalue.setAlignment(SWT.LEFT);
        colvalue.setText("Value");
        colvalue.setWidth(200);

        subviewer = new TreeViewer(subtable);
        subviewer.setContentProvider(getContentProvider(TREETYPE_SUBTREE));
        subviewer.setLabelProvider(getTableLabelProvider());
        subviewer.setInput(this);
        // subviewer must exist before this call because enableSubTree refreshes it. The sub tree
        // starts with headers and lines hidden.
        enableSubTree(false);

        return tablecomposite;
    }

    /**
     * Enable or disable the Sub Tree
     * 
     * @param enabled
     *            Whether the headers and lines of the Sub Tree are shown
     */
    private void enableSubTree(boolean enabled)
    {
        // Only changes how the sub tree looks and refreshes it. What it shows still comes from
        // doubleclickeditem.
        subtable.setHeaderVisible(enabled);
        subtable.setLinesVisible(enabled);
        subviewer.refresh();
    }

    /**
     * Get the Content Provider of the specified tree
     * 
     * @param type
     *            Tree type: TREETYPE_MAINTREE or TREETYPE_SUBTREE
     * @return Content Provider of the tree
     */
    protected ITreeContentProvider getContentProvider(int type)
    {
        return new TreeContentProvider(type);
    }

    /**
     * Get the Label Provider of the Main Tree
     * 
     * @return Label Provider of the Main Tree
     */
    protected ILabelProvider getLabelProvider()
    {
        return new TreeLabelProvider();
    }

    /**
     * Get the Label Provider of the Sub Tree
     * 
     * @return Label Provider of the Sub Tree
     */
    protected ITableLabelProvider getTableLabelProvider()
    {
        return new TableLabelProvider();
    }

    /**
     * A concrete Tree Content Provider
     */
    private class TreeContentProvider implements ITreeContentProvider
    {
        /**
         * The tree type goes to every CIMTreeData query, so the same node can list different
         * children in the main tree and the sub tree.
         */
        int treetype;

        public TreeContentProvider(int type)
        {
            treetype = type;
        }

        @Override
        public Object[] getElements(Object obj)
        {
            return getViewElements(treetype);
        }

        @Override
        public Object[] getChildren(Object element)
        {
            if (element instanceof CIMTreeData)
            {
                return ((CIMTreeData)element).getChildren(viewid, treetype);
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element)
        {
            if (element instanceof CIMTreeData)
            {
                return ((CIMTreeData)element).getParent();
            }
            return null;
        }

        @Override
        public boolean hasChildren(Object element)
        {
            if (element instanceof CIMTreeData)
            {
                return ((CIMTreeData)element).hasChildren(viewid, treetype);
            }
            return false;
        }

        @Override
        public void dispose()
        {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }

    /**
     * Tree View Label Provider
     */
    private class TreeLabelProvider implements ILabelProvider
    {
        @Override
        public Image getImage(Object element)
        {
            if (element instanceof CIMTreeData)
            {
                return ((CIMTreeData)element).getImage();
            }
            return null;
        }

        @Override
        public String getText(Object element)
        {
            if (element instanceof CIMTreeData)
            {
                return ((CIMTreeData)element).getText();
            }
            // Elements that are not tree data fall back to toString.
            return element.toString();
        }

        @Override
        public void addListener(ILabelProviderListener listener)
        {
        }

        @Override
        public void dispose()
        {
        }

        @Override
        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener)
        {
        }
    }

    /**
     * Table Viewer Label Provider
     */
    private class TableLabelProvider implements ITableLabelProvider
    {
        @Override
        public Image getColumnImage(Object element, int colindex)
        {
            if (element instanceof CIMTreeData)
            {
                return ((CIMTreeData)element).getColumnImage(colindex);
            }
            return null;
        }

        @Override
        public String getColumnText(Object element, int colindex)
        {
            if (element instanceof CIMTreeData)
            {
                return ((CIMTreeData)element).getColumnText(colindex);
            }
            // Unknown elements get no text in any column.
            return null;
        }

        @Override
        public void addListener(ILabelProviderListener listener)
        {
        }

        @Override
        public void dispose()
        {
        }

        @Override
        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener)
        {
        }
    }

    /**
     * Initialize the menus for current View
     */
    private void initializeMenus()
    {
        mainviewmenus = new ArrayList<TreeAction>();
        subviewmenus = new ArrayList<TreeAction>();

        for (int i = 0; i < MENUS.length; i++)
        {
            String[] menu = MENUS[i];
            // Subclasses can override isMenuValid to drop menus per view. Both lists get the same
            // entries, so each main tree action has a sub tree counterpart with the same text.
            if (isMenuValid(viewid, i))
            {
                mainviewmenus.add(new TreeAction(TREETYPE_MAINTREE, menu[0], CIMToolsPlugin.getDefault()
                        .getImageDescriptor(menu[1])));
                subviewmenus.add(new TreeAction(TREETYPE_SUBTREE, menu[0], CIMToolsPlugin.getDefault()
                        .getImageDescriptor(menu[1])));
            }
        }
    }

    /**
     * Check whether the menu is valid for current View
     * 
     * @param viewid
     *            ID of current View
     * @param menuindex
     *            Menu index
     * @return Whether the menu is valid for current View
     */
    protected boolean isMenuValid(String viewid, int menuindex)
    {
        return true;
    }

    /**
     * Get the menu list of specified Tree Viewer
     * 
     * @param treetype
     *            Tree type: TREETYPE_MAINTREE or TREETYPE_SUBTREE
     * @return Menu list for the specified Tree Viewer
     */
    private ArrayList<TreeAction> getMenus(int treetype)
    {
        // Tables currently do not have any customized menus
        if (treetype == TREETYPE_MAINTREE)
        {
            return mainviewmenus;
        }
        return new ArrayList<TreeAction>();
    }

    /**
     * Get the type of current menu, which is defined in MENUIDX_...
     * 
     * @param menutext
     *            Menu text
     * @return Menu type
     */
    private int getMenuType(String menutext)
    {
        for (int i = 0; i < MENUS.length; i++)
        {
            if (MENUS[i][0].equals(menutext))
            {
                return i;
            }
        }
        // -1 means the text is not in MENUS. Callers must check for it before indexing anything
        // with the result.
        return -1;
    }

    /**
     * Add hook and actions to the menu manager
     * 
     * @param viewer
     *            Tree Viewer to which the menus will display
     * @param menus
     *            Menus that will be displayed on the tree viewer
     */
    private void hookMenuAndAction(TreeViewer viewer, final ArrayList<TreeAction> menus)
    {
        if (viewer == null || menus == null || menus.size() == 0)
        {
            return;
        }

        // Add all the menus to the ActionBar
        IActionBars bars = getViewSite().getActionBars();
        for (TreeAction menu: menus)
        {
            // The same Action objects go into the toolbar, the view menu and the popup, so one
            // setEnabled call updates all three.
            bars.getToolBarManager().add(menu);
            bars.getMenuManager().add(menu);
        }

        // Menu Manager is used to add custom menus to the Pop-up Menu
        MenuManager classmenuMgr = new MenuManager("#PopupMenu");
        // The popup is emptied every time it opens. The listener adds the actions back and
        // refreshes their enablement so they match the current selection.
        classmenuMgr.setRemoveAllWhenShown(true);
        classmenuMgr.addMenuListener(new IMenuListener()
        {
            @Override
            public void menuAboutToShow(IMenuManager manager)
            {
                for (TreeAction menu: menus)
                {
                    manager.add(menu);
                }
                refreshMenus();
            }
        });
        Menu classviewermenu = classmenuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(classviewermenu);
        // Registering the context menu lets other workbench contributions add entries to this
        // popup.
        getSite().registerContextMenu(classmenuMgr, viewer);
        refreshMenus();
    }

    /**
     * Get the menu defined by the menu type
     * 
     * @param treetype
     *            Tree type: TREETYPE_MAINTREE or TREETYPE_SUBTREE
     * @param menutype
     *            Menu index, one of MENUIDX_...
     * @return Menu defined by the menu type
     */
    private TreeAction getMenuAction(int treetype, int menutype)
    {
        // Any tree type other than TREETYPE_MAINTREE uses the sub tree list.
        ArrayList<TreeAction> viewmenus = treetype == TREETYPE_MAINTREE ? mainviewmenus : subviewmenus;
        for (TreeAction viewmenu: viewmenus)
        {
            // Actions are matched to MENUS rows by display text, so menu texts must stay unique.
            // If two rows shared a text, the later row could never be found.
            if (viewmenu.getText().equals(MENUS[menutype][0]))
            {
                return viewmenu;
            }
        }
        return null;
    }

    /**
     * Enable / Disable a menu for the specified Tree Viewer
     * 
     * @param treetype
     *            Tree type: TREETYPE_MAINTREE or TREETYPE_SUBTREE
     * @param menutype
     *            Menu index, one of MENUIDX_...
     * @param enabled
     *            Whether the menu is enabled
     */
    private void menuEnabled(int treetype, int menutype, boolean enabled)
    {
        TreeAction menu = getMenuAction(treetype, menutype);
        // A menu that isMenuValid filtered out is skipped without any message.
        if (menu != null)
        {
            menu.setEnabled(enabled);
        }
    }

    /**
     * Enable / disable a menu for both Tree Viewers
     * 
     * @param menutype
     *            Menu index, one of MENUIDX_...
     * @param enabled
     *            Whether the menu is enabled
     */
    private void menuEnabled(int menutype, boolean enabled)
    {
        menuEnabled(TREETYPE_MAINTREE, menutype, enabled);
        menuEnabled(TREETYPE_SUBTREE, menutype, enabled);
    }

    /**
     * En/Disable the menus based on current selection
     */
    private void refreshMenus()
    {
        CIMTreeData[] selitems = getSelectedItems();
        // hosts starts true, so an empty selection counts as all hosts. Every rule below also
        // checks the selection count for that reason.
        boolean hosts = true;
        for (CIMTreeData sel: selitems)
        {
            if (!(sel instanceof CIMHost))
            {
                hosts = false;
            }
        }
        menuEnabled(MENUIDX_REMOVEHOST, selitems.length > 0 && hosts);
        menuEnabled(MENUIDX_ADDCIMCLASS, selitems.length == 1 && hosts);
        // Get Instances needs exactly one selected class. The two association menus only look at
        // the first selected element: a selection of [class, host] enables them, and the handlers
        // then keep only the classes.
        menuEnabled(MENUIDX_GETCIMINSTANCE, selitems.length == 1 && selitems[0] instanceof CIMClassData);
        menuEnabled(MENUIDX_SCHEMAVIEW, selitems.length > 0 && selitems[0] instanceof CIMClassData);
        menuEnabled(MENUIDX_INSTANCEVIEW, selitems.length > 0 && selitems[0] instanceof CIMClassData);
        // Expand and Collapse depend only on whether the view has any host, not on the selection.
        menuEnabled(MENUIDX_COLLAPSE, haselement);
        menuEnabled(MENUIDX_EXPAND, haselement);
        // Find is enabled for any single selection, but execFindMenu only finds a host from a host
        // or a class. Selecting an instance therefore leads to the no-host dialog.
        menuEnabled(MENUIDX_FIND, selitems.length == 1);
        menuEnabled(MENUIDX_RESTORE, selitems.length > 0 && hosts);
        menuEnabled(MENUIDX_CLEAR, selitems.length > 0 && hosts);
    }

    /**
     * The Tree Action
     */
    private class TreeAction extends Action
    {
        public TreeAction(int type, String text, ImageDescriptor image)
        {
            setText(text);
            setToolTipText(text);
            if (image != null)
            {
                setImageDescriptor(image);
            }
        }

        @Override
        public void run()
        {
            // Dispatch goes by the action's text rather than a stored index, so it depends on
            // MENUS text and MENUIDX order staying in step. Text missing from MENUS gives -1 and
            // the action does nothing.
            int menutype = getMenuType(getText());
            if (menutype == -1)
            {
                return;
            }
            try
            {
                switch (menutype)
                {
                    case MENUIDX_ADDHOST:
                        execAddHostMenu();
                        break;
                    case MENUIDX_REMOVEHOST:
                        execRemoveHostMenu();
                        break;
                    case MENUIDX_ADDCIMCLASS:
                        execAddCIMClassMenu();
                        break;
                    case MENUIDX_GETCIMINSTANCE:
                        execGetInstanceMenu();
                        break;
                    case MENUIDX_FIND:
                        execFindMenu();
                        break;
                    case MENUIDX_INSTANCEVIEW:
                        execInstanceViewMenu();
                        break;
                    case MENUIDX_SCHEMAVIEW:
                        execSchemaViewMenu();
                        break;
                    case MENUIDX_CLEAR:
                        execClearMenu();
                        break;
                    case MENUIDX_RESTORE:
                        execRestoreMenu();
                        break;
                    case MENUIDX_EXPAND:
                        execExpand();
                        break;
                    case MENUIDX_COLLAPSE:
                        execCollapse();
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                // Any exception from a menu handler is shown in a dialog built from its message
                // instead of propagating to the workbench.
                UtilDialog.openDialog(CIMToolsException.createCIMBrowserException(e.getMessage(), e));
            }
        }
    }

    /**
     * Execution of the AddHost Menus
     */
    protected void execAddHostMenu()
    {
        // selclassonly is true in every view except the inheritance view.
        boolean selclassonly = !CIMBrowserEngine.isInheritanceView(viewid);
        CIMBrowserWizard wizard = new CIMBrowserWizard(null, viewid, true, selclassonly);
        wizard.init(getSite().getWorkbenchWindow().getWorkbench(), null);
        WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
        dialog.create();
        dialog.open();
    }

    /**
     * Execution of the RemoveHost Menus
     */
    protected void execRemoveHostMenu()
    {
        CIMTreeData[] selitems = getSelectedItems();
        if (selitems.length > 0)
        {
            MessageBox msgbox = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
            msgbox.setMessage("Do you want to remove the CIM host(s) ?\n");
            msgbox.setText("CIM Browser");
            // Nothing is removed unless the user confirms. Selected items that are not hosts are
            // skipped.
            if (msgbox.open() == SWT.OK)
            {
                for (CIMTreeData item: selitems)
                {
                    if (item instanceof CIMHost)
                    {
                        CIMBrowserEngine.removeHostInView(viewid, (CIMHost)item);
                    }
                }
                // Only the main tree is refreshed here; the sub tree keeps its current content.
                mainviewer.refresh();
            }
        }
    }

    /**
     * Execution of the AddClass Menu
     */
    protected void execAddCIMClassMenu()
    {
        CIMTreeData[] selitems = getSelectedItems();
        if (selitems.length == 1 && selitems[0] instanceof CIMHost)
        {
            CIMHost host = (CIMHost)selitems[0];
            boolean selclassonly = !CIMBrowserEngine.isInheritanceView(viewid);
            CIMBrowserWizard wizard = new CIMBrowserWizard(host, viewid, false, selclassonly);
            wizard.init(getSite().getWorkbenchWindow().getWorkbench(), null);
            WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
            dialog.create();
            dialog.open();
        }
    }

    /**
     * Execution of the GetInstance Menu
     */
    protected void execGetInstanceMenu()
    {
        CIMTreeData[] selitems = getSelectedItems();
        if (selitems.length == 1 && selitems[0] instanceof CIMClassData)
        {
            // Does the same as double-clicking a class: the class becomes the sub tree source.
            doubleclickeditem = (CIMClassData)selitems[0];
            enableSubTree(true);
        }
        else
        {
            enableSubTree(false);
        }
    }

    /**
     * Execution of the Find Menu
     */
    protected void execFindMenu()
    {
        CIMTreeData[] selitems = getSelectedItems();
        CIMHost host = null;
        if (selitems.length > 0)
        {
            if (selitems[0] instanceof CIMHost)
            {
                host = (CIMHost)selitems[0];
            }
            else if (selitems[0] instanceof CIMClassData)
            {
                host = ((CIMClassData)selitems[0]).getCIMHost();
            }
        }

        if (host != null)
        {
            SearchClassWizard wizard = new SearchClassWizard(host, "");
            wizard.init(getSite().getWorkbenchWindow().getWorkbench(), null);
            WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
            // Cancel does nothing. OK without a chosen class shows the not-found dialog.
            if (dialog.open() == Window.OK)
            {
                CIMClassData classdata = wizard.getSelectedCIMClass();
                if (classdata != null)
                {
                    setSelections(new Object[] {classdata});
                }
                else
                {
                    UtilDialog.openDialog(CIMToolsException.createCIMBrowserException(DLG_FINDCIMCLASS_NOCLASS, null));
                }
            }
        }
        else
        {
            UtilDialog.openDialog(CIMToolsException.createCIMBrowserException(DLG_FINDCIMCLASS_NOHOST, null));
        }
    }

    /**
     * Execution of the Instance View Menu
     */
    protected void execInstanceViewMenu()
    {
        CIMClassData[] selitems = getSelectedClassItems();
        if (selitems.length > 0)
        {
            try
            {
                // CIMToolsException is shown as it is. Any other exception is wrapped using its
                // localized message.
                CIMBrowserEngine.addCIMClassesInInstanceView(selitems);
            }
            catch (CIMToolsException e)
            {
                UtilDialog.openDialog(e);
            }
            catch (Exception e)
            {
                UtilDialog.openDialog(CIMToolsException.createCIMBrowserException(e.getLocalizedMessage(), e));
            }
        }
    }

    /**
     * Execution of the Schema View Menu
     */
    protected void execSchemaViewMenu()
    {
        CIMClassData[] selitems = getSelectedClassItems();
        if (selitems.length > 0)
        {
            try
            {
                CIMBrowserEngine.addCIMClassesInSchemaView(selitems);
            }
            catch (CIMToolsException e)
            {
                UtilDialog.openDialog(e);
            }
            catch (Exception e)
            {
                UtilDialog.openDialog(CIMToolsException.createCIMBrowserException(e.getLocalizedMessage(), e));
            }
        }
    }

    /**
     * Execution of the Clear Menu
     */
    protected void execClearMenu()
    {
        CIMTreeData[] selitems = getSelectedItems();
        if (selitems.length > 0)
        {
            for (CIMTreeData selitem: selitems)
            {
                if (selitem instanceof CIMHost)
                {
                    ((CIMHost)selitem).removeAllClasses(viewid);
                }
            }
        }
        // Both trees are refreshed even when no host was selected.
        mainviewer.refresh();
        subviewer.refresh();
    }

    /**
     * Execution of the Restore Menu
     */
    protected void execRestoreMenu()
    {
        // The try wraps the whole loop, so a failure on one host skips restoring the hosts after
        // it.
        try
        {
            CIMTreeData[] selitems = getSelectedItems();
            if (selitems.length > 0)
            {
                for (CIMTreeData selitem: selitems)
                {
                    if (selitem instanceof CIMHost)
                    {
                        ((CIMHost)selitem).restoreAll();
                    }
                }
            }
        }
        catch (CIMToolsException e)
        {
            UtilDialog.openDialog(e);
        }
        // Runs whether or not the restore failed, so the trees show whatever state the hosts
        // reached.
        refresh();
    }

    /**
     * Execution of the Collapse Menu
     */
    protected void execCollapse()
    {
        // With no selection the whole tree is collapsed; otherwise only the selected items are.
        TreeItem[] treeitems = maintree.getSelection();
        if (treeitems.length == 0)
        {
            mainviewer.collapseAll();
        }
        else
        {
            for (TreeItem item: treeitems)
            {
                item.setExpanded(false);
            }
        }
    }

    /**
     * Execution of the Expand Menu
     */
    protected void execExpand()
    {
        // With no selection the whole tree is expanded; otherwise every subtree under each
        // selected item is.
        TreeItem[] treeitems = maintree.getSelection();
        if (treeitems.length == 0)
        {
            mainviewer.expandAll();
        }
        else
        {
            for (TreeItem item: treeitems)
            {
                expandAllSubTrees(item);
            }
        }
    }

    /**
     * Expand all subtrees from the specified tree item
     * 
     * @param treeitem
     *            Tree item from which all subtrees will be expanded
     */
    private void expandAllSubTrees(TreeItem treeitem)
    {
        // Refresh and expand the node before reading its items, so that its child items exist for
        // the loop below. Recursion depth equals the depth of the subtree.
        mainviewer.refresh(treeitem.getData());
        mainviewer.setExpandedState(treeitem.getData(), true);
        for (TreeItem item: treeitem.getItems())
        {
            expandAllSubTrees(item);
        }
    }

    /**
     * Refresh a View and continue auto expanding of Tree Views if needed
     * 
     * @param viewid
     *            ID of the View
     * @param openview
     *            Whether the View should be opened
     * @param elements
     *            Elements that will be selected and expanded in the MainTree
     * @throws Exception
     *             Unable to open or refresh the View
     */
    public static void refreshView(final String viewid, final boolean openview,
            final Object[] elements) throws Exception
    {
        // asyncExec runs this later on the UI thread, so callers on other threads can use it. The
        // method returns before the refresh happens, and errors inside never reach the caller.
        PlatformUI.getWorkbench().getDisplay().asyncExec(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            IWorkbench wb = PlatformUI.getWorkbench();
                            IWorkbenchWindow wbWindow = wb.getActiveWorkbenchWindow();
                            IWorkbenchPage page = wbWindow == null ? null : wbWindow.getActivePage();
                            // No active page means nothing is refreshed or opened.
                            if (page == null)
                            {
                                return;
                            }
                            IViewPart view = page.findView(viewid);
                            // A view that is not open is only opened when openview is true;
                            // otherwise nothing happens.
                            if (view == null && openview)
                            {
                                view = page.showView(viewid);
                            }

                            if (view != null)
                            {
                                // Assumes the view registered under viewid is a BrowserView. A
                                // failed cast ends up in the catch below.
                                BrowserView browserview = (BrowserView)view;

                                // Refresh the View
                                browserview.refresh();

                                // Set the selections on the View
                                if (elements != null && elements.length > 0)
                                {
                                    // setSelections is private but reachable here because this
                                    // code is inside BrowserView.
                                    browserview.setSelections(elements);
                                }

                                // Activate the View
                                if (openview)
                                {
                                    // The view is only brought to the front when it was asked to
                                    // open.
                                    page.activate(browserview);
                                    browserview.setFocus();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Failures here are only printed to standard output; the user sees no
                            // dialog.
                            System.out.println(e.getMessage());
                        }
                    }
                });
    }
}
