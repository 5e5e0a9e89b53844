/*
 * Lets a user run one of five WBEM operations against a class on a chosen CIM host and browse the
 * results in a three-column tree. Each operation is an inner WBEMOperation object stored by its
 * name in an ordered map, and that name is also the text of the operation combo. Listeners, the
 * Execute button and the tree's content provider all find the active operation by looking up the
 * combo text. Execute resolves the class, then the operation builds a background job from its own
 * option values and schedules it. When the job ends, its listener converts the results to tree
 * data and stores them on the operation, and refreshView posts a refresh to the UI thread that
 * re-reads the chosen operation's results and re-enables Execute. The operations must be built
 * before the widgets, and the option checkboxes before the option map that refers to them.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

import com.vmware.vide.cimtools.CIMToolsPlugin;
import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;
import com.vmware.vide.cimtools.core.cimclient.EnumCIMClassNames;
import com.vmware.vide.cimtools.core.cimclient.EnumCIMClasses;
import com.vmware.vide.cimtools.core.cimclient.EnumCIMInstanceNames;
import com.vmware.vide.cimtools.core.cimclient.EnumCIMInstances;
import com.vmware.vide.cimtools.core.cimclient.GetCIMClass;
import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.core.cimcore.CIMInstanceData;
import com.vmware.vide.cimtools.core.cimcore.CIMTreeData;
import com.vmware.vide.cimtools.utils.CIMToolsException;
import com.vmware.vide.cimtools.utils.UtilDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class WBEMOperationView extends ViewPart {

	/**
	 * Identifier used by refreshView to find or open this view, and also passed to the host wizard
	 * and to CIMTreeData when the tree asks for children.
	 */
	public static final String	VIEWID_WBEMOPERATION		= "com.vmware.vide.cimtools.wbemoperationview";
	/**
	 * Key under which openSearchWizard stores the chosen CIMClassData on the class text widget
	 * with setData, so the search listener can pick it up after the dialog closes.
	 */
	public static final String	KEY_CIMCLASSDATA			= "CIMClassData";

	// Labels
	private static final String	LABEL_CIMHOST				= "CIM Host";
	private static final String	LABEL_CIMCLASS				= "CIM Class";
	private static final String	LABEL_WBEM_OPERATION		= "WBEM Operation";
	private static final String	LABEL_DEEP					= "Deep";
	private static final String	LABEL_LOCAL_ONLY			= "Local Only";
	private static final String	LABEL_INCLUDE_QUALIFIERS	= "Include Qualifiers";
	private static final String	LABEL_INCLUDE_CLASS_ORIGIN	= "Include Class Origin";

	// Buttons
	private static final String	BUTTON_CIMHOST				= "  &Add a CIM Host  ";
	private static final String	BUTTON_SEARCH				= "&Search";
	private static final String	BUTTON_EXECUTE				= "    &Execute     ";

	// WBEM operations String
	private static final String	WBEMOP_ENUMCLASSES			= "enumerateClasses";
	/**
	 * Operation names; each is both a key in wbemoperations and an item shown in the operation
	 * combo, so the combo text maps straight back to its operation object.
	 */
	private static final String	WBEMOP_ENUMCLASSNAMES		= "enumerateClassNames";
	private static final String	WBEMOP_ENUMINSTANCES		= "enumerateInstances";
	private static final String	WBEMOP_ENUMINSTANCENAMES	= "enumerateInstanceNames";
	private static final String	WBEMOP_GETCLASS				= "getClass";

	// WBEM operation options String
	private static final String	WBEMOPT_DEEP				= "deep";
	/**
	 * Option keys shared by each operation's options map and by wbemoptions; a checkbox is enabled
	 * for an operation only when that operation's map holds the same key.
	 */
	private static final String	WBEMOPT_LOCALONLY			= "localonly";
	private static final String	WBEMOPT_INCLUDE_QUALIFIERS	= "includequalifiers";
	private static final String	WBEMOPT_INCLUDE_CLASSORIGIN	= "includeclassorigin";

	// WBEM operation options description
	private static final String	WBEMOPT_DEEP_INFO			= "If true, the result contains the specified class and all subclasses";
	private static final String	WBEMOPT_LOCALONLY_INFO		= "If true, only elements defined in,"
																	+ "or overridden in the class are included in the result. If false, all elements of the class definition are returned";
	private static final String	WBEMOPT_INCLUDE_QUALIFIERS_INFO	= "If true, all qualifiers for each class and its elements are present in the result";
	private static final String	WBEMOPT_INCLUDE_CLASSORIGIN_INFO	= "The class origin attribute is the name of the class that first defined the property or method. "
																	+ "If true, the class origin attribute will be present for each property and method on all"
																	+ " returned CIMClasses. If false, the class origin will not be present.";

	// Tooltips
	private static final String	TOOLTIP_ADDCIMHOST			= "Add a new CIM Host";
	private static final String	TOOLTIP_REFRESH				= "Refresh CIM classes in the selected CIM Host";
	private static final String	TOOLTIP_SEARCH				= "Search a CIM class in the selected CIM Host";
	private static final String	TOOLTIP_WBEMOPTEXT			= "Select a WBEM operation to execute";
	private static final String	TOOLTIP_EXECUTE				= "Execute the selected WBEM operation";

	// Variables
	private CIMHost				currentcimhost;
	/**
	 * Class used by Execute; set by the search listener, or looked up again through
	 * currentcimhost.find whenever the typed name differs from this class's name.
	 */
	private CIMClassData		currentcimclass;
	/**
	 * Host resolved from the host combo by refreshCIMHostInfo; it stays null until a known name is
	 * chosen, and both Execute and Search depend on it.
	 */
	private TreeViewer			resultviewer;
	private Tree				resulttree;
	private Combo				cimhostcombo;
	private Combo				wbemopcombo;
	private Text				cimclasstext;
	private Button				cimclassbtn;
	private Button				execbtn;
	private Button				cimhostrefreshbtn;
	private Button				deepbtn;
	private Button				localonlybtn;
	private Button				incqualifiersbtn;
	private Button				incclassoriginbtn;
	/**
	 * Insertion-ordered, so the operation combo lists the five operations in the order
	 * initializeWBEMOperations adds them.
	 */
	private Map<String, WBEMOperation>		wbemoperations;
	/**
	 * Maps each option key to the controls that show it; filled only after the checkboxes exist.
	 */
	private Map<String, Control[]>			wbemoptions;

	/**
	 * The operations must exist before createPartControl, because createInputUI fills the
	 * operation combo from this map's keys.
	 */
	public WBEMOperationView() {
		initializeWBEMOperations();
	}

	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Order matters: createInputUI builds the checkboxes that initializeWBEMOptions stores
		// afterwards, so reversing the two would put null controls into the option map.
		createInputUI(composite);
		createExecuteUI(composite);
		createOutputUI(composite);

		// disable CIM class search button by default
		cimclassbtn.setEnabled(false);

		// initialize the WBEM options controls
		initializeWBEMOptions();
	}

	public void setFocus() {
		resultviewer.getControl().setFocus();
	}

	/**
	 * Called through refreshView on the UI thread; enableexecbtn is true when an operation stores
	 * results, which turns the Execute button back on after the execute listener disabled it.
	 */
	public void refresh(boolean enableexecbtn) {

		// Refresh CIM hostname combo box
		String currenthost = cimhostcombo.getText();
		// setItems clears the combo's text, so the previous host name is saved first and put back
		// when there was one.
		cimhostcombo.setItems(CIMBrowserEngine.getDefault()
				.getAllCIMHostnames());
		if (!currenthost.isEmpty()) {
			cimhostcombo.setText(currenthost);
		}

		// Enable the Execute button
		if (enableexecbtn) {
			execbtn.setEnabled(true);
		}

		// Refresh viewer
		resultviewer.refresh();
	}

	private void initializeWBEMOperations() {
		wbemoperations = new LinkedHashMap<String, WBEMOperation>();

		wbemoperations.put(WBEMOP_ENUMCLASSES, new EnumClassOperation());
		wbemoperations.put(WBEMOP_ENUMCLASSNAMES, new EnumClassNamesOperation());
		wbemoperations.put(WBEMOP_ENUMINSTANCES, new EnumInstancesOperation());
		wbemoperations.put(WBEMOP_ENUMINSTANCENAMES,
				new EnumInstanceNamesOperation());
		wbemoperations.put(WBEMOP_GETCLASS, new GetClassOperation());
	}

	/**
	 * Each array holds one checkbox; updateUIOptionsOfWBEMOperation loops over the arrays, so
	 * extra controls added for an option would be enabled and disabled together.
	 */
	private void initializeWBEMOptions() {
		wbemoptions = new LinkedHashMap<String, Control[]>();

		wbemoptions.put(WBEMOPT_DEEP, new Control[] { deepbtn });
		wbemoptions.put(WBEMOPT_LOCALONLY, new Control[] { localonlybtn });
		wbemoptions.put(WBEMOPT_INCLUDE_QUALIFIERS,
				new Control[] { incqualifiersbtn });
		wbemoptions.put(WBEMOPT_INCLUDE_CLASSORIGIN,
				new Control[] { incclassoriginbtn });
	}

	private void createInputUI(Composite parent) {
		Composite inputcomposite = new Composite(parent, SWT.NONE);
		// Four columns. The first row holds the host label, host combo, add button and refresh
		// button. The second holds the class label, class text and a search button spanning two
		// cells. The third holds the operation label and a combo spanning three cells.
		inputcomposite.setLayout(new GridLayout(4, false));
		inputcomposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Create label of CIM host name
		Label cimhostlabel = new Label(inputcomposite, SWT.READ_ONLY);
		cimhostlabel.setText(LABEL_CIMHOST);
		cimhostlabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false,
				false));

		// Create CIM host name combo list
		cimhostcombo = new Combo(inputcomposite, SWT.BORDER | SWT.READ_ONLY);
		cimhostcombo.setData("name", "CIMHostList");
		cimhostcombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
		cimhostcombo.setItems(CIMBrowserEngine.getDefault()
				.getAllCIMHostnames());
		// Both selection and text changes resolve the host again, so currentcimhost and the search
		// and refresh buttons follow whatever the combo shows.
		cimhostcombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refreshCIMHostInfo();
			}
		});
		// refresh the CIM host info
		cimhostcombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				refreshCIMHostInfo();
			}
		});

		// Create a new button for opening the wizard
		Button cimhostbtn = new Button(inputcomposite, SWT.PUSH);
		cimhostbtn.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));
		cimhostbtn.setText(BUTTON_CIMHOST);
		cimhostbtn.setToolTipText(TOOLTIP_ADDCIMHOST);
		// WizardDialog blocks until it is closed, so the Execute button state is recomputed only
		// after the wizard has finished.
		cimhostbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openAddCIMHostWizard();
				// refresh the Execute button
				refreshExecuteButton();
			}
		});

		// Create refresh button
		cimhostrefreshbtn = new Button(inputcomposite, SWT.PUSH);
		cimhostrefreshbtn.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false,
				false));
		cimhostrefreshbtn.setImage(CIMToolsPlugin.getDefault().getImage(
				"refresh.png"));
		cimhostrefreshbtn.setToolTipText(TOOLTIP_REFRESH);
		// Stays disabled until refreshCIMHostInfo resolves a host.
		cimhostrefreshbtn.setEnabled(false);
		cimhostrefreshbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				restoreSelectedCIMHostInfo();
			}
		});

		// Create label of CIM class name
		Label cimclasslabel = new Label(inputcomposite, SWT.READ_ONLY);
		cimclasslabel.setText(LABEL_CIMCLASS);
		cimclasslabel.setData("name", "ClassNameLabel");
		cimclasslabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false,
				false));

		// Create text field for CIM class name
		cimclasstext = new Text(inputcomposite, SWT.BORDER);
		cimclasstext.setData("name", "ClassNameList");
		cimclasstext.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
		cimclasstext.setText("");
		// Typing a class name only updates the Execute button; the class itself is looked up when
		// Execute is pressed.
		cimclasstext.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// refresh the Execute button
				refreshExecuteButton();
			}
		});

		// Create search button
		cimclassbtn = new Button(inputcomposite, SWT.PUSH);
		cimclassbtn.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false,
				false, 2, 1));
		cimclassbtn.setText(BUTTON_SEARCH);
		cimclassbtn.setToolTipText(TOOLTIP_SEARCH);
		cimclassbtn.addSelectionListener(getSearchSelectionListener(cimclasstext));

		// Create label of WBEM operation
		Label wbemoplabel = new Label(inputcomposite, SWT.READ_ONLY);
		wbemoplabel.setText(LABEL_WBEM_OPERATION);
		wbemoplabel.setData("name", "WBEMOperationLabel");
		wbemoplabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));

		// Create WBEM operation combo list
		wbemopcombo = new Combo(inputcomposite, SWT.BORDER | SWT.READ_ONLY);
		wbemopcombo.setData("name", "WBEMOperationList");
		wbemopcombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// Items come from the map's keys in insertion order, which is why the map has to be filled
		// in the constructor.
		wbemopcombo.setItems(wbemoperations.keySet().toArray(
				new String[wbemoperations.size()]));
		wbemopcombo.setToolTipText(TOOLTIP_WBEMOPTEXT);
		// Choosing an operation loads its stored option values into the checkboxes and enables
		// only the ones it supports.
		wbemopcombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateUIOptionsOfWBEMOperation();
				// refresh the Execute button
				refreshExecuteButton();
			}
		});

		// empty composite for layout
		Composite emptycomposite = new Composite(inputcomposite, SWT.NONE);
		// This empty cell takes the first column of the row, so the options composite that spans
		// the next two columns starts under the combos.
		emptycomposite.setLayout(new GridLayout(1, false));
		emptycomposite.setLayoutData(new GridData());

		// composite for options
		Composite optioncomposite = new Composite(inputcomposite, SWT.NONE);
		optioncomposite.setLayout(new GridLayout(1, false));
		optioncomposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		createCheckOptionUI(optioncomposite);
	}

	/**
	 * Four checkboxes in one row. Each listener writes its checked state into the options map of
	 * the operation currently shown in the combo, so every operation keeps its own settings across
	 * switches; with no operation chosen the click is not stored.
	 */
	private void createCheckOptionUI(Composite parent) {
		Composite optioncomposite = new Composite(parent, SWT.NONE);
		optioncomposite.setLayout(new GridLayout(4, false));
		optioncomposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Create the check box of deep
		deepbtn = new Button(optioncomposite, SWT.CHECK);
		deepbtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		deepbtn.setText(LABEL_DEEP);
		deepbtn.setToolTipText(WBEMOPT_DEEP_INFO);
		deepbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WBEMOperation op = wbemoperations.get(wbemopcombo.getText());
				if (op != null) {
					op.options.put(WBEMOPT_DEEP, deepbtn.getSelection());
				}
			}
		});

		// Create the check box of local only
		localonlybtn = new Button(optioncomposite, SWT.CHECK);
		localonlybtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		localonlybtn.setText(LABEL_LOCAL_ONLY);
		localonlybtn.setToolTipText(WBEMOPT_LOCALONLY_INFO);
		localonlybtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WBEMOperation op = wbemoperations.get(wbemopcombo.getText());
				if (op != null) {
					op.options.put(WBEMOPT_LOCALONLY,
							localonlybtn.getSelection());
				}
			}
		});

		// Create the check box of include qualifiers
		incqualifiersbtn = new Button(optioncomposite, SWT.CHECK);
		incqualifiersbtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		incqualifiersbtn.setText(LABEL_INCLUDE_QUALIFIERS);
		incqualifiersbtn.setToolTipText(WBEMOPT_INCLUDE_QUALIFIERS_INFO);
		incqualifiersbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WBEMOperation op = wbemoperations.get(wbemopcombo.getText());
				if (op != null) {
					op.options.put(WBEMOPT_INCLUDE_QUALIFIERS,
							incqualifiersbtn.getSelection());
				}
			}
		});

		// Create the check box of class origin
		incclassoriginbtn = new Button(optioncomposite, SWT.CHECK);
		incclassoriginbtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		incclassoriginbtn.setText(LABEL_INCLUDE_CLASS_ORIGIN);
		incclassoriginbtn.setToolTipText(WBEMOPT_INCLUDE_CLASSORIGIN_INFO);
		incclassoriginbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				WBEMOperation op = wbemoperations.get(wbemopcombo.getText());
				if (op != null) {
					op.options.put(WBEMOPT_INCLUDE_CLASSORIGIN,
							incclassoriginbtn.getSelection());
				}
			}
		});
	}

	private void createExecuteUI(Composite parent) {
		Composite execcomposite = new Composite(parent, SWT.NONE);
		execcomposite.setLayout(new GridLayout(1, false));
		execcomposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// Create execute button
		execbtn = new Button(execcomposite, SWT.NONE);
		execbtn.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));
		execbtn.setText(BUTTON_EXECUTE);
		execbtn.setToolTipText(TOOLTIP_EXECUTE);
		execbtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// op is null when no operation has been chosen; every branch below then returns
				// without showing anything.
				WBEMOperation op = wbemoperations.get(wbemopcombo.getText());
				String classname = cimclasstext.getText();

				// A null or empty class name is reported as an error row instead of running
				// anything.
				if (classname != null && !classname.isEmpty()) {
					// Refresh the CIMClassData data
					if (currentcimclass == null
							|| !classname.equals(currentcimclass
									.getCIMClassName())) {
						// A class picked by the search wizard is reused while the text still shows
						// its name; otherwise the name is looked up on the current host, and with
						// no host the class becomes null.
						currentcimclass = currentcimhost == null ? null
								: currentcimhost.find(classname);
					}

					// The error replaces the operation's results and is shown through the same
					// asynchronous refresh as real results.
					if (currentcimclass == null) {
						// CIM class not found
						if (op != null) {
							op.setWBEMOperationError("CIM class not found");
						}
						return;
					}

					if (op != null) {
						// Disabled until the operation stores results or an error;
						// setWBEMOperationResults refreshes with enableexecbtn true, which enables
						// the button again.
						execbtn.setEnabled(false);
						op.execute(currentcimhost, currentcimclass);
					}
				} else if (op != null) {
					op.setWBEMOperationError("No class name specified");
				}
			}
		});
	}

	private void createOutputUI(Composite parent) {
		Composite outputcomposite = new Composite(parent, SWT.NONE);
		outputcomposite.setLayout(new GridLayout(1, false));
		outputcomposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create sub composite for layout
		Composite treecomposite = new Composite(outputcomposite, SWT.NONE);
		treecomposite.setLayout(new GridLayout());
		treecomposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create tree for output
		resulttree = new Tree(treecomposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		resulttree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Three columns; the label provider asks CIMTreeData for the text and image of column
		// index 0, 1 or 2.
		TreeColumn colname = new TreeColumn(resulttree, SWT.LEFT);
		colname.setAlignment(SWT.LEFT);
		colname.setText("Information");
		colname.setWidth(400);

		TreeColumn coltype = new TreeColumn(resulttree, SWT.RIGHT);
		coltype.setAlignment(SWT.LEFT);
		coltype.setText("Type");
		coltype.setWidth(60);

		TreeColumn colvalue = new TreeColumn(resulttree, SWT.RIGHT);
		colvalue.setAlignment(SWT.LEFT);
		colvalue.setText("Value");
		colvalue.setWidth(200);

		resulttree.setHeaderVisible(true);
		resulttree.setLinesVisible(true);

		// Create the tree viewer
		resultviewer = new TreeViewer(resulttree);
		resultviewer.setLabelProvider(new ITableLabelProvider() {

			public Image getColumnImage(Object element, int colindex) {
				if (element instanceof CIMTreeData) {
					return ((CIMTreeData) element).getColumnImage(colindex);
				}
				return null;
			}

			// Elements that are not CIMTreeData show their toString in the first column only; the
			// Type and Value columns stay empty for them.
			public String getColumnText(Object element, int colindex) {
				if (element instanceof CIMTreeData) {
					return ((CIMTreeData) element).getColumnText(colindex);
				}
				return (element != null && colindex == 0) ? element.toString()
						: null;
			}

			public void addListener(ILabelProviderListener listener) {
				// Do nothing
			}

			public void dispose() {
				// Do nothing
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
				// Do nothing
			}
		});
		resultviewer.setContentProvider(new ITreeContentProvider() {

			// The viewer's input is the view itself and is not used. The root items are the stored
			// results of the operation currently chosen in the combo, so after a refresh,
			// switching operations shows that operation's earlier results.
			public Object[] getElements(Object obj) {
				WBEMOperation op = wbemoperations.get(wbemopcombo.getText());
				return op == null ? new Object[0] : op.getChildren();
			}

			// Children are delegated: an operation returns its stored results, CIMTreeData is
			// asked with this view's id and 2, and anything else is a leaf.
			public Object[] getChildren(Object element) {
				if (element instanceof WBEMOperation) {
					return ((WBEMOperation) element).getChildren();
				}
				if (element instanceof CIMTreeData) {
					return ((CIMTreeData) element).getChildren(
							WBEMOperationView.VIEWID_WBEMOPERATION, 2);
				}
				return new Object[0];
			}

			public Object getParent(Object element) {
				if (element instanceof CIMTreeData) {
					return ((CIMTreeData) element).getParent();
				}
				return null;
			}

			// Only CIMTreeData can show an expand arrow; the check passes this view's id and 0.
			public boolean hasChildren(Object element) {
				if (element instanceof CIMTreeData) {
					return ((CIMTreeData) element).hasChildren(
							WBEMOperationView.VIEWID_WBEMOPERATION, 0);
				}
				return false;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}
		});

		// Add double click listener for the viewer
		resultviewer.addDoubleClickListener(new IDoubleClickListener() {

			// The dialog opens only for a double click on exactly one CIMTreeData row; a selection
			// of several rows, or of other kinds of element, does nothing.
			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();

				Object[] selitems = null;
				if (selection instanceof IStructuredSelection) {
					selitems = ((IStructuredSelection) selection).toArray();
				}

				// open a dialog for the selected item
				if (selitems != null && selitems.length == 1
						&& selitems[0] instanceof CIMTreeData) {
					CIMTreeData treedata = (CIMTreeData) selitems[0];
					UtilDialog.openDialog("WBEM Operation",
											treedata.getText(),
											SWT.ICON_INFORMATION, null,
											treedata.getCIMInfo());
				}
			}
		});

		// Add input to the viewer
		resultviewer.setInput(this);
	}
	
	/**
	 * Built as a factory so the listener captures the text field. After the modal wizard closes,
	 * it takes whatever CIMClassData is attached to the field, which may be one left from an
	 * earlier search if this one was cancelled, and then recomputes the Execute button.
	 */
	private SelectionListener getSearchSelectionListener(final Text text) {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				openSearchWizard(text);

				Object cls = text.getData(KEY_CIMCLASSDATA);
				if (cls != null && cls instanceof CIMClassData) {
					currentcimclass = (CIMClassData) cls;
				}

				refreshExecuteButton();
			}
		};
	}

	/**
	 * Runs on every selection and text change of the host combo. An empty name only disables the
	 * search button and leaves currentcimhost and the refresh button as they were; otherwise both
	 * buttons follow whether CIMBrowserEngine knows the host.
	 */
	private void refreshCIMHostInfo() {
		String cimhostname = cimhostcombo.getText();

		if (cimhostname == null || cimhostname.isEmpty()) {
			// disable the search button
			cimclassbtn.setEnabled(false);
			return;
		}

		currentcimhost = CIMBrowserEngine.getDefault().findCIMHost(cimhostname);
		cimclassbtn.setEnabled(currentcimhost != null);
		cimhostrefreshbtn.setEnabled(currentcimhost != null);
	}

	/**
	 * Enabled only when a host is resolved, a class name is typed and an operation is chosen;
	 * whether the class exists is checked only when Execute runs.
	 */
	private void refreshExecuteButton() {
		execbtn.setEnabled(currentcimhost != null
				&& !cimclasstext.getText().isEmpty()
				&& !wbemopcombo.getText().isEmpty());
	}

	/**
	 * AddHostWizard receives this view's id; the dialog blocks until it is closed.
	 */
	private void openAddCIMHostWizard() {
		// add the CIM Host
		AddHostWizard wizard = new AddHostWizard(VIEWID_WBEMOPERATION);
		wizard.init(getSite().getWorkbenchWindow().getWorkbench(), null);

		WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
		dialog.open();
	}

	/**
	 * Does nothing without a host or text field. The typed text is handed to the wizard. On OK,
	 * the chosen class's name replaces the text, which also fires the field's modify listener, and
	 * the class object is attached under KEY_CIMCLASSDATA. Cancelling leaves both unchanged.
	 */
	private void openSearchWizard(Text text) {
		// open the search wizard to select CIM class
		if (text == null || currentcimhost == null) {
			return;
		}

		SearchClassWizard wizard = new SearchClassWizard(currentcimhost,
				text.getText());
		wizard.init(getSite().getWorkbenchWindow().getWorkbench(), null);
		WizardDialog dialog = new WizardDialog(getSite().getShell(), wizard);
		if (dialog.open() == WizardDialog.OK) {
			CIMClassData classdata = wizard.getSelectedCIMClass();
			if (classdata != null) {
				text.setText(classdata.getCIMClassName());
				text.setData(KEY_CIMCLASSDATA, classdata);
			}
		}
	}

	/**
	 * For each option key, its controls are enabled when the chosen operation's map contains that
	 * key, and the checkbox is set to the stored value. For example, choosing enumerateClassNames,
	 * whose map holds only deep, enables Deep with its stored true and disables the other three,
	 * which keep whatever check state they had.
	 */
	private void updateUIOptionsOfWBEMOperation() {
		WBEMOperation op = wbemoperations.get(wbemopcombo.getText());
		if (op == null) {
			return;
		}

		for (String option : wbemoptions.keySet()) {
			boolean enabled = op.options.containsKey(option);
			Control[] controls = wbemoptions.get(option);
			Button checkbox = null;
			for (Control control : controls) {
				if (control != null && !control.isDisposed()) {
					control.setEnabled(enabled);
					if (control instanceof Button) {
						checkbox = (Button) control;
					}
				}
			}

			if (enabled) {
				Object value = op.options.get(option);
				if (value instanceof Boolean && checkbox != null) {
					checkbox.setSelection(((Boolean) value).booleanValue());
				}
			}
		}
	}

	/**
	 * Reloads the selected host's data through restoreAll; a CIMToolsException is shown in a
	 * dialog instead of being passed on.
	 */
	private void restoreSelectedCIMHostInfo() {
		if (currentcimhost == null) {
			return;
		}

		// restore all CIMData in the selected CIM Host
		try {
			currentcimhost.restoreAll();
		} catch (CIMToolsException e) {
			UtilDialog.openDialog(e);
		}
	}

	/* **** internal class to define WBEM operation object **** */
	private abstract class WBEMOperation {

		/**
		 * Each operation object keeps its name, its option values and the results of its last run,
		 * and these survive switching between operations in the combo.
		 */
		public String wbemoptype;
		/**
		 * The keys present here decide which checkboxes are enabled; the values are Booleans read
		 * by getBooleanOptionValue.
		 */
		protected Map<String,Object> options;

		// WBEM operation execution result
		private Object[] wbemopresults;

		public WBEMOperation(String type) {
			wbemoptype = type;
			options = new HashMap<String, Object>();
		}

		public Object[] getChildren() {
			return wbemopresults;
		}

		/**
		 * Fallback for an operation that does not override execute: it reports the operation as
		 * unsupported through the error path.
		 */
		public void execute(CIMHost cimhost, CIMClassData cimclass) {
			setWBEMOperationError(wbemoptype + " is not supported yet ");
		}

		/**
		 * Returns false for a missing key, a null value or a non-Boolean value, so an option the
		 * operation lacks reads as unchecked.
		 */
		public boolean getBooleanOptionValue(String key) {
			if (options.containsKey(key)) {
				Object value = options.get(key);
				if (value != null && value instanceof Boolean) {
					return ((Boolean) value).booleanValue();
				}
			}
			return false;
		}

		/**
		 * Stores the results and asks the view to refresh without opening it, which also enables
		 * Execute again. It is reached from the execute listener and from job listeners.
		 * refreshView only posts the work to the UI thread and returns at once, and any exception
		 * it throws is printed to standard error rather than passed up.
		 */
		public void setWBEMOperationResults(Object[] results) {
			wbemopresults = results;
			try {
				WBEMOperationView.refreshView(false, true);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}

		/**
		 * Shows the exception's message as a single error row.
		 */
		public void setWBEMOperationError(Exception e) {
			setWBEMOperationError(e.getMessage());
		}

		/**
		 * Errors and warnings replace the whole result list with one row built by CIMTreeData.
		 */
		public void setWBEMOperationError(String errormsg) {
			setWBEMOperationResults(new CIMTreeData[] { CIMTreeData
					.getErrorMesgTreeData(errormsg) });
		}

		public void setWBEMOperationWarning(String warningmsg) {
			setWBEMOperationResults(new CIMTreeData[] { CIMTreeData
					.getWraningMsgTreeData(warningmsg) });
		}

		/**
		 * Messages shared by the operations: the first is for a missing host or class, and the
		 * other two are for a call that succeeds but returns nothing.
		 */
		protected static final String ERROR_INSUFFICIENT_INFO = "Insufficient information for WBEM operation";
		protected static final String WARNING_NO_CIMCLASS = "CIM Class not found";
		protected static final String WARNING_NO_CIMINSTANCE = "CIM instance not found";

		/**
		 * Uses the CIM class passed in, or currentcimclass when none is given. Instances that fail
		 * isValid are dropped.
		 */
		protected final Object[] convertCIMInstances(List<CIMInstance> results) {
			return convertCIMInstances(results, currentcimclass);
		}

		/**
		 * The returned array keeps the order of the results list with invalid entries removed; an
		 * empty list gives an empty array.
		 */
		protected final Object[] convertCIMInstances(List<CIMInstance> results,
				CIMClassData cimclass) {
			List<CIMInstanceData> instances = new ArrayList<CIMInstanceData>();
			for (CIMInstance inst : results) {
				// the given CIM class serves both as the parent and as the
				// CIM class of each instance
				CIMInstanceData instdata = new CIMInstanceData(cimclass,
						cimclass, inst);
				if (instdata.isValid()) {
					instances.add(instdata);
				}
			}
			return instances.toArray();
		}

		/**
		 * The one-argument forms read the view's currentcimhost at call time; the job listeners
		 * instead pass the host captured when Execute ran.
		 */
		protected final Object[] convertCIMClasses(List<CIMClass> results) {
			return convertCIMClasses(results, currentcimhost);
		}

		/**
		 * Wraps each class through CIMClassData.createCIMClassData for the given host and keeps
		 * only the valid ones; for example, five classes of which one is invalid give four tree
		 * rows.
		 */
		protected final Object[] convertCIMClasses(List<CIMClass> results,
				CIMHost cimhost) {
			List<CIMClassData> classes = new ArrayList<CIMClassData>();
			for (CIMClass cimclass : results) {
				CIMClassData classdata = CIMClassData.createCIMClassData(
						cimhost, cimclass);
				if (classdata.isValid()) {
					classes.add(classdata);
				}
			}
			return classes.toArray();
		}

		protected final Object[] convertCIMClassObjectPath(
				List<CIMObjectPath> results) {
			return convertCIMClassObjectPath(results, currentcimhost);
		}

		/**
		 * enumerateClassNames yields only object paths, so each one is wrapped in a bare CIMClass
		 * that carries just the path, with null for every other part and false for both flags,
		 * before the same conversion as convertCIMClasses.
		 */
		protected final Object[] convertCIMClassObjectPath(
				List<CIMObjectPath> results, CIMHost cimhost) {
			List<CIMClassData> classes = new ArrayList<CIMClassData>();
			CIMClass cimclass = null;

			for (CIMObjectPath objectpath : results) {
				cimclass = new CIMClass(objectpath, null, null, null, null,
						false, false);

				CIMClassData classdata = CIMClassData.createCIMClassData(
						cimhost, cimclass);
				if (classdata.isValid()) {
					classes.add(classdata);
				}
			}
			return classes.toArray();
		}

	}

	/* **** WBEM operation implementation: enumerateClasses **** */
	private class EnumClassOperation extends WBEMOperation {
		/**
		 * Default option values; all four keys are present, so all four checkboxes are enabled for
		 * this operation.
		 */
		public EnumClassOperation() {
			super(WBEMOperationView.WBEMOP_ENUMCLASSES);
			options.put(WBEMOPT_DEEP, true);
			options.put(WBEMOPT_LOCALONLY, false);
			options.put(WBEMOPT_INCLUDE_QUALIFIERS, true);
			options.put(WBEMOPT_INCLUDE_CLASSORIGIN, false);
		}

		/**
		 * Option values are read now, so toggling a checkbox after pressing Execute does not
		 * change the running job. The listener is registered before schedule so the done event
		 * cannot be missed, and its outcome lands in this operation's results as converted
		 * classes, a warning for an empty list, or the job's exception.
		 */
		public void execute(final CIMHost cimhost, final CIMClassData cimclass) {
			if (cimhost == null || cimclass == null) {
				setWBEMOperationError(ERROR_INSUFFICIENT_INFO);
				return;
			}

			EnumCIMClasses job = new EnumCIMClasses(cimhost,
					cimclass.getObjectPath(), getBooleanOptionValue(WBEMOPT_DEEP),
					getBooleanOptionValue(WBEMOPT_LOCALONLY),
					getBooleanOptionValue(WBEMOPT_INCLUDE_QUALIFIERS),
					getBooleanOptionValue(WBEMOPT_INCLUDE_CLASSORIGIN), false);

			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					try {
						if (event.getJob() instanceof EnumCIMClasses) {
							EnumCIMClasses resultjob = (EnumCIMClasses) event.getJob();
							// A failed job result is reported with the exception the job recorded,
							// and any exception while handling the result also becomes an error
							// row.
							if (event.getResult().isOK()) {
								List<CIMClass> results = resultjob.getWBEMResult();
								if (results.size() > 0) {
									setWBEMOperationResults(convertCIMClasses(results, cimhost));
								} else {
									setWBEMOperationWarning(WARNING_NO_CIMCLASS);
								}
							} else {
								setWBEMOperationError(resultjob.getException());
							}
						}
					} catch (Exception e) {
						setWBEMOperationError(e);
					}
				}
			});

			job.schedule();
		}
	}

	/* **** WBEM operation implementation: enumerateClassNames **** */
	private class EnumClassNamesOperation extends WBEMOperation {
		/**
		 * Only deep is added here, so only the Deep checkbox is enabled for this operation.
		 */
		public EnumClassNamesOperation() {
			super(WBEMOperationView.WBEMOP_ENUMCLASSNAMES);
			options.put(WBEMOPT_DEEP, true);
		}

		public void execute(final CIMHost cimhost, final CIMClassData cimclass) {
			if (cimhost == null || cimclass == null) {
				setWBEMOperationError(ERROR_INSUFFICIENT_INFO);
				return;
			}

			EnumCIMClassNames job = new EnumCIMClassNames(cimhost,
					cimclass.getObjectPath(), getBooleanOptionValue(WBEMOPT_DEEP));

			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					try {
						if (event.getJob() instanceof EnumCIMClassNames) {
							EnumCIMClassNames resultjob = (EnumCIMClassNames) event
									.getJob();
							if (event.getResult().isOK()) {
								// Class names come back as object paths, hence the path conversion
								// below.
								List<CIMObjectPath> results = resultjob.getWBEMResult();
								if (results.size() > 0) {
									setWBEMOperationResults(convertCIMClassObjectPath(results, cimhost));
								} else {
									setWBEMOperationWarning(WARNING_NO_CIMCLASS);
								}
							} else {
								setWBEMOperationError(resultjob.getException());
							}
						}
					} catch (Exception e) {
						setWBEMOperationError(e);
					}
				}
			});

			job.schedule();
		}
	}

	/* **** WBEM operation implementation: getClass **** */
	private class GetClassOperation extends WBEMOperation {

		/**
		 * Defaults for getClass; all four keys are present, with class origin set to true.
		 */
		public GetClassOperation() {
			super(WBEMOperationView.WBEMOP_GETCLASS);
			options.put(WBEMOPT_DEEP, true);
			options.put(WBEMOPT_LOCALONLY, false);
			options.put(WBEMOPT_INCLUDE_QUALIFIERS, true);
			options.put(WBEMOPT_INCLUDE_CLASSORIGIN, true);
		}

		/**
		 * The job returns a single CIMClassData rather than a list, so a null result, not an empty
		 * list, produces the not-found warning.
		 */
		public void execute(CIMHost cimhost, CIMClassData cimclass) {
			if (cimhost == null || cimclass == null) {
				setWBEMOperationError(ERROR_INSUFFICIENT_INFO);
				return;
			}

			GetCIMClass job = new GetCIMClass(cimhost, cimclass.getObjectPath(),
					getBooleanOptionValue(WBEMOPT_DEEP),
					getBooleanOptionValue(WBEMOPT_INCLUDE_QUALIFIERS),
					getBooleanOptionValue(WBEMOPT_INCLUDE_CLASSORIGIN));

			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					try {
						if (event.getJob() instanceof GetCIMClass) {
							GetCIMClass resultjob = (GetCIMClass) event.getJob();
							if (event.getResult().isOK()) {
								CIMClassData result = resultjob.getWBEMResult();
								if (result != null) {
									setWBEMOperationResults(new Object[] { result });
								} else {
									setWBEMOperationWarning(WARNING_NO_CIMCLASS);
								}
							} else {
								setWBEMOperationError(resultjob.getException());
							}
						}
					} catch (Exception e) {
						setWBEMOperationError(e);
					}
				}
			});

			job.schedule();
		}
	}

	/* **** WBEM operation implementation: enumerateInstances **** */
	private class EnumInstancesOperation extends WBEMOperation {
		/**
		 * Defaults for enumerateInstances; all four keys are present, so every checkbox is enabled
		 * for it.
		 */
		public EnumInstancesOperation() {
			super(WBEMOperationView.WBEMOP_ENUMINSTANCES);
			options.put(WBEMOPT_DEEP, true);
			options.put(WBEMOPT_LOCALONLY, false);
			options.put(WBEMOPT_INCLUDE_QUALIFIERS, true);
			options.put(WBEMOPT_INCLUDE_CLASSORIGIN, true);
		}

		/**
		 * Instances are converted against the class passed in, captured when Execute ran, not
		 * against whatever currentcimclass holds when the job ends.
		 */
		public void execute(final CIMHost cimhost, final CIMClassData cimclass) {
			if (cimhost == null || cimclass == null) {
				setWBEMOperationError(ERROR_INSUFFICIENT_INFO);
				return;
			}

			EnumCIMInstances job = new EnumCIMInstances(cimhost,
					cimclass.getObjectPath(), getBooleanOptionValue(WBEMOPT_DEEP),
					getBooleanOptionValue(WBEMOPT_LOCALONLY),
					getBooleanOptionValue(WBEMOPT_INCLUDE_CLASSORIGIN), null);

			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					try {
						if (event.getJob() instanceof EnumCIMInstances) {
							EnumCIMInstances resultjob = (EnumCIMInstances) event
									.getJob();
							if (event.getResult().isOK()) {
								List<CIMInstance> results = resultjob.getWBEMResult();
								if (results.size() > 0) {
									setWBEMOperationResults(convertCIMInstances(results, cimclass));
								} else {
									setWBEMOperationWarning(WARNING_NO_CIMINSTANCE);
								}
							} else {
								setWBEMOperationError(resultjob.getException());
							}
						}
					} catch (Exception e) {
						setWBEMOperationError(e);
					}
				}
			});

			job.schedule();
		}
	}

	/* **** WBEM operation implementation: enumerateInstanceNames **** */
	private class EnumInstanceNamesOperation extends WBEMOperation {
		/**
		 * No options are added, so choosing this operation disables all four checkboxes.
		 */
		public EnumInstanceNamesOperation() {
			super(WBEMOperationView.WBEMOP_ENUMINSTANCENAMES);
		}

		/**
		 * Takes only the class path; an empty result gives the instance-not-found warning.
		 */
		public void execute(final CIMHost cimhost, final CIMClassData cimclass) {
			if (cimhost == null || cimclass == null) {
				setWBEMOperationError(ERROR_INSUFFICIENT_INFO);
				return;
			}

			EnumCIMInstanceNames job = new EnumCIMInstanceNames(cimhost,
					cimclass.getObjectPath());

			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					try {
						if (event.getJob() instanceof EnumCIMInstanceNames) {
							EnumCIMInstanceNames resultjob = (EnumCIMInstanceNames) event
									.getJob();
							if (event.getResult().isOK()) {
								List<CIMInstance> results = resultjob.getWBEMResult();
								if (results.size() > 0) {
									setWBEMOperationResults(convertCIMInstances(results, cimclass));
								} else {
									setWBEMOperationWarning(WARNING_NO_CIMINSTANCE);
								}
							} else {
								setWBEMOperationError(resultjob.getException());
							}
						}
					} catch (Exception e) {
						setWBEMOperationError(e);
					}
				}
			});

			job.schedule();
		}
	}

	/**
	 * Public entry that refreshes without re-enabling the Execute button. When openview is true,
	 * it also opens the view if it is not shown yet, then activates and focuses it.
	 */
	public static void refreshView(boolean openview) throws Exception {
		refreshView(openview, false);
	}

	/**
	 * Work is posted with asyncExec, so it runs later on the UI thread and this method returns
	 * immediately from whatever thread calls it; exceptions inside the runnable are printed to
	 * standard error and never reach the caller.
	 */
	private static void refreshView(final boolean openview,
									final boolean enableexecbtn)
			throws Exception {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					IWorkbench wb = PlatformUI.getWorkbench();
					IWorkbenchWindow wbWindow = wb.getActiveWorkbenchWindow();
					IWorkbenchPage page = wbWindow.getActivePage();
					// Without an active page there is nowhere to find or show the view, so nothing
					// happens.
					if (page == null) {
						return;
					}

					// The view is looked up through the active part's page, and it is created only
					// when openview asks for it.
					IViewPart view = page.getActivePart().getSite().getPage()
							.findView(WBEMOperationView.VIEWID_WBEMOPERATION);

					if (view == null && openview) {
						view = page
								.showView(WBEMOperationView.VIEWID_WBEMOPERATION);
					}

					if (view != null) {
						WBEMOperationView wbemview = (WBEMOperationView) view;
						wbemview.refresh(enableexecbtn);
						if (openview) {
							page.activate(wbemview);
							wbemview.setFocus();
						}
					}
				} catch (Exception e) {
					System.err.println(e.getMessage());
				}
			}
		});
	}

}
