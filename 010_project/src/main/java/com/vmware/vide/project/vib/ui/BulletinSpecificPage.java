package com.vmware.vide.project.vib.ui;

import com.vmware.vide.project.utils.NullReaderThread;
import com.vmware.vide.project.utils.PatternReaderThread;
import com.vmware.vide.project.vib.BulletinFileInfo;
import com.vmware.vide.project.vib.PropertyManager;
import com.vmware.vide.project.vib.VIBFileInfo;
import com.vmware.vide.project.vib.VIBProperty;
import com.vmware.vide.project.vib.VIBPropertyChangedEvent;
import com.vmware.vide.project.vib.VIBPropertyListener;
import com.vmware.vide.vxmleditor.Activator;
import com.vmware.vide.vxmleditor.Schema;
import com.vmware.vide.vxmleditor.model.XMLNode;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.w3c.dom.Node;

/**
 * This class is to provide the page for user to input bulletin specific information:
 * the bulletin metadata properties and the list of VIB IDs.
 * 
 */
public class BulletinSpecificPage extends FormPage implements IVIBFormPage {

	private static final String PAGE_ID = "com.vmware.vide.project.vib.BulletinSpecificPage";

	private static final String PAGE_TITLE = "Bulletin Input";

	private static final String VIBINFO_SECTION = "Metadata Information";

	/**
	 * This constant is a string prefix added to the VIB ID property which is to be  
	 * filled by DevKit builder. It is displayed in the VIB ID list box, but this information
	 * user is not allowed to edit. Whenever it reads the information from the Bulletin XML
	 * schema file, it converts the information into "UNMODIFABLE" format. So, the property
	 * has two values, literal form inside the schema file and "UNMODIFIABLE" format for the
	 * display in the list box.
	 */
	private static final String UNMODIFIABLE_MARKER = "[";

	/**
	 * The list of VIB package file filter names
	 */
	private static final String[] VIB_FILTER_NAMES = { "VIB Package Fiels (*.vib)", "All Files (*.*)" };

	/**
	 * The list of VIB package file extensions to be selected
	 */
	private static final String[] VIB_EXTS = { "*.vib", "*.*" };

	/**
	 * The VIB related command name used to extract VIB ID information from
	 * the specified VIB package file.
	 */
	private static final String VIBAUTHOR = "vibauthor";

	/**
	 * The VIB auth tool path relative to VIB tool path
	 */
	private static final String BIN_VIBAUTHOR = "bin/vibauthor";

	/**
	 * The pattern to search for vibtool directories
	 */
	private static final String VIBTOOLS_DIR_PATTERN = "vibtools-.*-(\\d+)";

	/**
	 * The path to the list element of VIB ID
	 */
	private static final String VIBLIST_NODE_PATH = "bulletin.vibList";

	/**
	 * The special comment inserted to the existing Bulletin XML file in order
	 * to add VIB ID in the bulletin XML file before executing build process.
	 * The builder will fill VIB ID in place of this special comment text. This comment
	 * is something similar to TAGS in code snippet
	 */
	private static final String BUILDERS_MARKER = " FILLED BY DEVKIT ";

	/**
	 * The node name of VIB ID
	 */
	private static final String VIBID_NODE_NAME = "vibID";

	/**
	 * The directory including VIB tools
	 */
	private static final String VMWARE_DIR = "/opt/vmware";

	/**
	 * The line pattern format to extract VIB ID information from the VIB extraction command's output
	 */
	private static final String VIBID_EXTRACT_PATTERN = "VIB ID:\\s+([^\\s]+)";

	/**
	 * The default vibauth tool command path
	 */
	private static final String DEFAULT_VIBAUTHOR_COMMAND_PATH = "/opt/vmware/vibtools/bin/vibauthor";

	/**
	 * The descriptive text for the import VIB IDs button which is added to list by  
	 * extracting VIB package contents. 
	 */
	private static final String DESC_ADD_BUTTON = 
		"Pops up the file selection dialog to select VIB package file(s). "
		+ "Extracts VIB ID(s) from the selected VIB package file(s) and "
		+ "adds the extracted VIB ID(s) to the list box.";

	/**
	 * The VIB package file selection dialog title
	 */
	private static final String TITLE_VIB_PACKAGE_SELECT_DIALOG = "Select VIB Package File";

	/**
	 * The description text for the VIB ID section title
	 */
	private static final String DESC_VIBIDS = 
		"Specify VIB IDs that address the content or issue solved by this bulletin. "
		+ "\"Add...\" button will assist to fill VIB IDs by extracting VIB IDs from existing VIB package files.";


	/**
	 * The last used filter path used last time. If VIB IDs are to be extracted 
	 * from the same directory, we are going to use this to show filter path for the 
	 * specified directory
	 */
	private String prevFilterPath = "";

	
	
	private List<UIBlock> uiblocks;
	private boolean modified;
	private BulletinFileInfo fileInfo;
	private VIBEditor vibeditor;
	private List<VIBProperty> mainProperties = new ArrayList<VIBProperty>();
	private org.eclipse.swt.widgets.List listVIBID;
	private Button buttonUp;
	private Button buttonDown;
	private Button buttonDelete;
	private VIBPropertyListener propertyListener;
	private Set<VIBProperty> errorSet;

	/**
	 * This constructor is to create the page of Specify Bulletin
	 * 
	 * @param editor
	 * @param fileInfo
	 */
	public BulletinSpecificPage(VIBEditor editor, BulletinFileInfo fileInfo) {
		super(editor, PAGE_ID, PAGE_TITLE);
		uiblocks = new ArrayList<UIBlock>();
		modified = false;
		this.fileInfo = fileInfo;
		vibeditor = editor;

		// Only bulletin properties that are not hyperlink widgets get an input row on this page.
		for (VIBProperty prop : fileInfo.getPropertyManager().getAllProperties()) {
			if (!prop.isHyperlinkWidget() && prop.isBulletin()) {
				mainProperties.add(prop);
			}
		}
	}

	/**
	 * This method aims to find all error Properties and
	 * add them in the errorSet
	 */
	private void findErorOnpage() {
		// Only text-widget properties with an input format are checked. A null value is tested as
		// "", and the whole value must match the format.
		for (VIBProperty property : mainProperties) {
			if (property.isTextWidget() && property.getInputFormat() != null) {
				String propString = property.getPropertyValue();
				if (propString == null) {
					propString = "";
				}
				if (propString.matches(property.getInputFormat())) {
					removeErrorOnPage(property);
				} else {
					addErrorOnPage(property);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#dispose()
	 */
	@Override
	public void dispose() {
		// Detaches the listener added in createVIBIDSection so the manager no longer calls into a
		// disposed page.
		fileInfo.getPropertyManager().removeVIBPropertyListener(propertyListener);
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#isDirty()
	 */
	@Override
	public boolean isDirty() {
		return modified;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		super.doSave(monitor);
		// The dirty flag is cleared only after the superclass save returns.
		modified = false;
	}

	/* (non-Javadoc)
	 * @see com.vmware.vide.project.vib.ui.IVIBFormPage#setDirty(boolean)
	 */
	@Override
	public void setDirty(boolean b) {
		modified = b;
	}

	@Override
	public VIBEditor getVIBEditor() {
		return vibeditor;
	}

	@Override
	public VIBFileInfo getVIBFileInfo() {
		return fileInfo;
	}

	public void refresh() {
		for (UIBlock uiblock : uiblocks) {
			uiblock.refresh(fileInfo);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm mform) {
		super.createFormContent(mform);

		ScrolledForm form = mform.getForm();
		FormToolkit toolkit = mform.getToolkit();
		form.setText(PAGE_TITLE);

		form.setBackgroundImage(Activator.getDefault().getImage("from_background.gif"));

		toolkit.getHyperlinkGroup().setHyperlinkUnderlineMode(HyperlinkSettings.UNDERLINE_HOVER);
		toolkit.decorateFormHeading(form.getForm());

		IMessageManager msgmanager  = mform.getMessageManager();

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 10;
		layout.marginWidth = 6;
		layout.horizontalSpacing = 20;
		form.getBody().setLayout(layout);

		GridData griddata = new GridData(GridData.FILL_BOTH);
		griddata.widthHint = 800;
		griddata.heightHint = 300;
		form.setLayoutData(griddata);

		createMainPropertySection(form, msgmanager, toolkit);
		createVIBIDSection(form, msgmanager, toolkit);
		msgmanager.update();
	}

	/**
	 * Create main property page section
	 *  
	 * @param form
	 * @param mmanager
	 * @param toolkit
	 */
	private void createMainPropertySection(ScrolledForm form, IMessageManager mmanager, FormToolkit toolkit) {
		Section section = toolkit.createSection(form.getBody(), Section.EXPANDED | Section.TWISTIE | Section.TITLE_BAR);
		section.setText(VIBINFO_SECTION);
		Composite parent = toolkit.createComposite(section);
		section.setClient(parent);

		GridData gd = new GridData(GridData.FILL_BOTH);
		section.setLayoutData(gd);

		GridLayout glayout = new GridLayout();
		glayout.horizontalSpacing = 10;
		glayout.numColumns = 3;
		glayout.marginTop = 10;
		parent.setLayout(glayout);
		toolkit.paintBordersFor(parent);

		for (VIBProperty property : mainProperties) {
			uiblocks.add(new UIBlock(this, toolkit, parent, mmanager, property));
		}

		//Collapse and expand again to force the section layout
		section.setExpanded(false);
		section.setExpanded(true);
	}

	/**
	 * Creates the section for specifying VIB IDs for a bulletin. Typically, a bulletin
	 * includes at least one VIB ID, and DevKit provides a convenient way to fill the 
	 * VIB ID information through a VIB package file.<br>
	 * <br> 
	 * Note that there is UNMODIFIABLE VIB ID coming from the contents in the Metadata page. 
	 * The UNMODIFIABLE ID is expected to be filled by the DevKit at the beginning of the build
	 * process, and the filled VIB ID is generated combining vendor, name, and version
	 * which is from the Metadata page input. Even if the user wants to change this VIB ID after
	 * the input from the Metadata page, the user needs to go back to the Metadata page and should
	 * change either vendor, name or version.
	 * 
	 *   
	 * @param form the form used by this page
	 * @param mmanager the message manager
	 * @param toolkit the toolkit used by this page
	 */
	private void createVIBIDSection(ScrolledForm form, IMessageManager mmanager, FormToolkit toolkit) {
		Composite parent = toolkit.createComposite(form.getBody());
		GridData gd = new GridData(GridData.FILL_BOTH);
		parent.setLayoutData(gd);

		GridLayout glayout = new GridLayout();
		glayout.horizontalSpacing = 10;
		glayout.numColumns = 2;
		parent.setLayout(glayout);
		toolkit.paintBordersFor(parent);

		Section section = toolkit.createSection(parent,
			Section.DESCRIPTION | Section.TITLE_BAR | Section.EXPANDED | Section.TWISTIE);
		Composite composite = toolkit.createComposite(section);
		section.setClient(composite);
		section.setText("VIB IDs");
		section.setDescription(DESC_VIBIDS);

		gd = new GridData(GridData.FILL_BOTH);
		section.setLayoutData(gd);

		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.numColumns = 2;
		composite.setLayout(layout);

		listVIBID = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		gd = new GridData(GridData.FILL, SWT.NONE, true, false);
		gd.verticalSpan = 4;
		gd.widthHint = 200;
		// Four rows high, matching the four buttons the list spans.
		gd.heightHint = listVIBID.getItemHeight() * 4;
		listVIBID.setLayoutData(gd);

		listVIBID.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					updateButtons();
				}
			});

		listVIBID.addMouseTrackListener(
			new MouseTrackListener() {
				public void mouseEnter(MouseEvent e) {
				// Do nothing
				}

				public void mouseExit(MouseEvent e) {
					listVIBID.setToolTipText(null);
				}

				public void mouseHover(MouseEvent e) {
					Widget w = e.widget;
					if (w == listVIBID) {
						// Row index is the top visible item plus the hover y divided by the row
						// height, e.g. y=37 with 18-pixel rows and no scrolling gives row 2. A
						// hover below the last item leaves the tooltip unchanged.
						int index = listVIBID.getTopIndex() + e.y / listVIBID.getItemHeight();
						if (index < listVIBID.getItemCount()) {
							String id = listVIBID.getItem(index);
							if (id.startsWith(UNMODIFIABLE_MARKER)) {
								id = "Preserved by the builder for the current VIB. \n" + id;
							}
							listVIBID.setToolTipText(id);
						}
					}
				}
			});

		//Adds VIB ID Button
		Button buttonAdd = createButton(toolkit, composite, "Add...");
		buttonAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String[] ids = importVIBIDs(parent.getShell());

				// The order here is list, buttons, dirty flag, editor notification, and finally
				// the XML rewrite from the updated list. Nothing happens when no new ID was added.
				if (addVIBIDsToList(ids)) {
					updateButtons();

					//Before saving the changes into file, use dirty flag for the dirty indication
					BulletinSpecificPage.this.setDirty(true);
					vibeditor.firePropertyChange();

					updateVIBIDNodes();
				}
			}
		});
		buttonAdd.setToolTipText(DESC_ADD_BUTTON);

		//Removes VIB IDs Button
		buttonDelete = createButton(toolkit, composite, "Delete");
		buttonDelete.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					int[] indexes = listVIBID.getSelectionIndices();

					//Validate the removables
					indexes = validateRemovables(indexes);

					listVIBID.remove(indexes);
					listVIBID.deselectAll();

					updateButtons();

					// Before saving the changes into file, use dirty flag for the dirty indication
					BulletinSpecificPage.this.setDirty(true);
					vibeditor.firePropertyChange();

					updateVIBIDNodes();
				}
			});

		//Moves up VIB IDs Button
		buttonUp = createButton(toolkit, composite, "Up");
		buttonUp.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Runs only when Up is enabled, i.e. with one selected item whose index is
					// above 0, so i - 1 is a valid row.
					int i = listVIBID.getSelectionIndex();
					String prev = listVIBID.getItem(i - 1);
					listVIBID.setItem(i - 1, listVIBID.getItem(i));
					listVIBID.setItem(i, prev);

					listVIBID.deselect(i);
					listVIBID.select(i - 1);

					updateButtons();

					//Before saving the changes into file, use dirty flag for the dirty indication
					BulletinSpecificPage.this.setDirty(true);
					vibeditor.firePropertyChange();

					updateVIBIDNodes();
				}
			});

		//Moves down VIB IDs Button
		buttonDown = createButton(toolkit, composite, "Down");
		buttonDown.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Runs only when Down is enabled, i.e. with one selected item that is not the
					// last, so i + 1 is a valid row.
					int i = listVIBID.getSelectionIndex();
					String next = listVIBID.getItem(i + 1);
					listVIBID.setItem(i + 1, listVIBID.getItem(i));
					listVIBID.setItem(i, next);

					listVIBID.deselect(i);
					listVIBID.select(i + 1);

					updateButtons();

					// Before saving the changes into file, use dirty flag for the dirty indication
					BulletinSpecificPage.this.setDirty(true);
					vibeditor.firePropertyChange();

					updateVIBIDNodes();
				}
			});

		// Items are loaded from the XML before the listener is attached. Later vendor, name or
		// version edits only rewrite the builder entry's text in the list.
		listVIBID.setItems(getVIBIDs());
		updateButtons();

		//Listens to metadata page property change and update the unmodifiable VIB ID in the 
		//list box.
		fileInfo.getPropertyManager().addVIBPropertyListener(propertyListener = new VIBPropertyListener() {
			@Override
			public void changed(VIBPropertyChangedEvent event) {
				updateUnmodifiableVIBID(event.property);
			}
		});
	}

	/**
	 * Utility method to create a convenient button
	 * 
	 * @param toolkit
	 * @param comp
	 * @param label
	 * @return the created button
	 */
	private Button createButton(FormToolkit toolkit, Composite comp, String label) {
		Button button = toolkit.createButton(comp, label, SWT.PUSH);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		button.setLayoutData(gd);
		return button;
	}

	private boolean canUp() {
		if (listVIBID.getSelectionIndex() != 0) {
			return true;
		}
		return false;
	}

	private boolean canDown() {
		if (listVIBID.getSelectionIndex() < listVIBID.getItemCount() - 1) {
			return true;
		}
		return false;
	}

	private boolean canDelete() {
		return canDelete(listVIBID.getSelectionIndex());
	}

	/**
	 * Tells if the selection is deletable. We cannot delete the entry
	 * that DevKit is to insert VIB ID automatically. 
	 * 
	 * @param index the index for the selected item
	 * @return true if deletable. Otherwiese, false.
	 */
	private boolean canDelete(int index) {
		// We cannot delete the entry that DevKit is to insert
		// VIB ID automatically.
		if (listVIBID.getItem(index).startsWith(UNMODIFIABLE_MARKER)) {
			return false;
		}
		return true;
	}

	private void updateButtons() {
		int count = listVIBID.getSelectionCount();
		if (count == 0) {
			buttonUp.setEnabled(false);
			buttonDown.setEnabled(false);
			buttonDelete.setEnabled(false);
		} else if (count == 1) {
			buttonUp.setEnabled(canUp());
			buttonDown.setEnabled(canDown());
			buttonDelete.setEnabled(canDelete());
		} else {
			buttonUp.setEnabled(false);
			buttonDown.setEnabled(false);
			// Delete stays enabled for any multi-selection even if it includes the builder entry.
			// validateRemovables filters that entry out at delete time.
			buttonDelete.setEnabled(true);
		}
	}

	/**
	 * Drops builder-filled entries, so a multi-selection Delete removes only the user entries. The
	 * order of the selection indexes is kept, and an empty result removes nothing.
	 */
	private int[] validateRemovables(int[] indexes) {
		List<Integer> validIndexes = new ArrayList<Integer>();
		for (int index : indexes) {
			if (canDelete(index)) {
				validIndexes.add(new Integer(index));
			}
		}

		int[] indexArray = new int[validIndexes.size()];
		int i = 0;
		for (Integer validIndex : validIndexes) {
			indexArray[i] = validIndex.intValue();
			i++;
		}
		return indexArray;
	}

	private String[] getVIBIDs() {
		List<String> vibIDs = new ArrayList<String>();

		XMLNode node = fileInfo.findXMLNodeByPath(VIBLIST_NODE_PATH);
		if (node != null) {
			XMLNode[] children = node.getChildrenWithComments();
			// A comment whose trimmed text equals the trimmed BUILDERS_MARKER flags only the next
			// element. That element's stored text is ignored and the calculated ID is shown
			// instead. The flag is cleared after one element, and other comments and text nodes
			// are skipped.
			boolean devkitFill = false; // Indicates the input text was issued by DevKit
			for (XMLNode child : children) {
				Node domNode = child.getNode();

				if ((domNode.getNodeType() == Node.COMMENT_NODE) 
					&& BUILDERS_MARKER.trim().equals(domNode.getTextContent().trim())) {
					devkitFill = true;
				}

				if (domNode.getNodeType() == Node.ELEMENT_NODE) {
					if (devkitFill) {
						devkitFill = false;
						vibIDs.add(getUnmodifiableVIBID());
					} else {
						vibIDs.add(domNode.getTextContent());
					}
				}
			}
		}
		return vibIDs.toArray(new String[vibIDs.size()]);
	}

	/**
	 * Show the file selection dialog to import the files
	 * 
	 * @param shell the shell object
	 */
	private String[] importVIBIDs(Shell shell) {
		List<String> vibIDs = new ArrayList<String>();
		FileDialog dlg = new FileDialog(shell, SWT.MULTI);
		dlg.setText(TITLE_VIB_PACKAGE_SELECT_DIALOG);

		//Sets up VIB package filters
		dlg.setFilterExtensions(VIB_EXTS);
		dlg.setFilterNames(VIB_FILTER_NAMES);

		//Sets up previously used directory as a first candidate.
		if (prevFilterPath != null && !prevFilterPath.isEmpty()) {
			dlg.setFilterPath(prevFilterPath);
		} else {
			IPath path = fileInfo.getVIBFile().getLocation();
			dlg.setFilterPath(path.removeLastSegments(1).toOSString());
		}

		String fn = dlg.open();
		if (fn != null) {
			String[] fileNames = dlg.getFileNames();

			String base = dlg.getFilterPath();
			// getFileNames returns bare names relative to the filter path, so a '/' is ensured
			// before joining each name.
			if (base.charAt(base.length() - 1) != '/') {
				base += '/';
			}
			List<String> vibFiles = new ArrayList<String>();
			for (String fileName : fileNames) {
				StringBuilder sb = new StringBuilder(base);
				sb.append(fileName);
				vibFiles.add(sb.toString());
			}

			vibIDs = extractVIBIDs(shell, vibFiles);
			// The directory is remembered only when at least one ID was extracted. Otherwise the
			// next dialog reopens at the earlier location.
			if (vibIDs.size() > 0) {
				prevFilterPath = dlg.getFilterPath();
			}
		}
		return vibIDs.toArray(new String[vibIDs.size()]);
	}

	/**
	 * Extract VIB IDs from the specified VIB package File<br>
	 * <br>
	 * This method is to find vibauthor command path looking for the following caommand directories:
	 * <pre>
	 * <ul>&lt;VMWARE_DIR&gt;/vibtools-&ltVERSION&gt;/bin/vibauth. If multiple files are found under this scheme,
	 * 	return the one that has the largest version number.</ul>
	 * <ul>PATH environment variable including vibauthor.</ul>
	 * <ul>The default path such as /opt/vmware/vibtools/bin/vibauthor</ul>
	 * </ul>
	 * </pre> 
	 * If not found after trying all the above three ways, the user is asked to
	 * specify the path of the vibauthor tool.
	 *   
	 * @param shell
	 * @param vibFiles
	 * @return the extracted VIB IDs from the provided VIB package files.
	 */
	private List<String> extractVIBIDs(Shell shell, List<String> vibFiles) {
		List<String> vibIDs = new ArrayList<String>();

		// Tries to find vibauther to extract VIB information
		String vibCommand = getVIBCommand();
		// When no tool is found, the user may pick one. Only an executable file is accepted;
		// otherwise an error is shown and no IDs are returned.
		if (vibCommand == null) {
			boolean answer = MessageDialog.openQuestion(shell, "Cannot Find Vibauthor Tool", "Do you want to specify a vibauthor tool and proceed ?");

			if (answer) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				dlg.setFilterPath(VMWARE_DIR);
				dlg.setFilterExtensions(new String[] { "*vibauthor*", "*" });

				String fn = dlg.open();
				if (fn != null) {
					File cmd = new File(fn);
					if (cmd.canExecute()) {
						vibCommand = cmd.getAbsolutePath();
					} else {
						MessageDialog.openError(shell, "Bad Executable Error", String.format("[%s] is not executable.", fn));
					}
				}
			}
		}

		if (vibCommand == null) {
			return vibIDs;
		}

		// Extract VIB ID
		Pattern pattern = Pattern.compile(VIBID_EXTRACT_PATTERN);
		for (String vibFile : vibFiles) {
			// Each package is inspected separately with "-i -v", and its stdout is scanned for
			// "VIB ID:" lines.
			ProcessBuilder pb = new ProcessBuilder(vibCommand, "-i", "-v", vibFile);
			try {
				Process proc = pb.start();

				// We need to read stderr and stdout, otherwise it may cause deadlock.
				NullReaderThread nullReader = new NullReaderThread(proc.getErrorStream());
				nullReader.start();

				PatternReaderThread patternReader = new PatternReaderThread(proc.getInputStream(), pattern, false);
				patternReader.start();

				proc.waitFor();
				nullReader.join();
				patternReader.join();

				List<String> lines = patternReader.getMatchedLines();
				// An ID is taken only when exactly one output line matched. A file with zero or
				// several "VIB ID:" lines adds nothing, and the other files are still processed.
				if (lines.size() == 1) {
					Matcher m = pattern.matcher(lines.get(0));
					// matches() requires the whole returned line to fit VIBID_EXTRACT_PATTERN.
					// Group 1 is the first run of non-whitespace after "VIB ID:", e.g. "VIB ID:
					// acme_bootbank_drv_1.0" gives "acme_bootbank_drv_1.0".
					if (m.matches()) {
						vibIDs.add(m.group(1));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return vibIDs;
	}

	/**
	 * The method to get the vibauth tool path
	 * 
	 * @return vibauth tool absolute path
	 */
	private String getVIBCommand() {
		// The lookup order is: the newest vibtools-*-N directory, then each PATH entry, then the
		// default path. Without /opt/vmware the vibtools scan finds nothing.
		String base = VMWARE_DIR;
		String defaultCommand = DEFAULT_VIBAUTHOR_COMMAND_PATH;

		File vmware_dir = new File(base);

		VibToolFilter filter = new VibToolFilter();
		// The returned array is not used. The filter is run only for the greatest executable it
		// records as a side effect.
		vmware_dir.listFiles(filter);

		File file = filter.getGratest();
		if (file != null) {
			return file.getAbsolutePath();
		}

		String pathValue = System.getenv("PATH");
		// A PATH with no ':' is kept as a single entry. Otherwise each non-empty entry gets a
		// trailing '/', an empty one stands for the current directory, and "vibauthor" is
		// appended; the first executable one wins.
		String[] paths = { pathValue };
		if (pathValue.contains(":")) {
			paths = pathValue.split(":");
		}

		for (String path : paths) {
			if (!path.isEmpty() && path.charAt(path.length() - 1) != '/') {
				path += '/';
			}

			file = new File(path + VIBAUTHOR);
			if (file.canExecute()) {
				return file.getAbsolutePath();
			}
		}

		if (new File(defaultCommand).canExecute()) {
			return defaultCommand;
		}
		return null;
	}

	/**
	 * IDs already in the list are skipped by exact string match. Repeats within ids collapse too,
	 * because each accepted ID is added to items. New IDs go at the end.
	 */
	private boolean addVIBIDsToList(String[] ids) {
		boolean changed = false;
		List<String> items = new ArrayList<String>(Arrays.asList(listVIBID.getItems()));
		for (String id : ids) {
			if (!items.contains(id)) {
				items.add(id);
				changed = true;
			}
		}
		if (changed) {
			listVIBID.setItems(items.toArray(new String[items.size()]));
		}
		return changed;
	}

	private String getUnmodifiableVIBID() {
		// The result always begins with "[", which is UNMODIFIABLE_MARKER. Every startsWith check
		// on that marker relies on this, so any item starting with "[" is treated as
		// builder-filled and cannot be deleted.
		return String.format("[Filled By Build : %s]", getCalculatedVIBID());
	}

	private String getCalculatedVIBID() {
		PropertyManager pm = fileInfo.getPropertyManager();

		String vendor = pm.getProperty("vib.vendor").getPropertyValue();
		String name = pm.getProperty("vib.name").getPropertyValue();
		String version = pm.getProperty("vib.version").getPropertyValue();

		// For vendor "acme", name "drv" and version "1.0" this gives "acme_bootbank_drv_1.0". A
		// null property value is formatted as the text "null".
		return String.format("%s_%s_%s_%s", vendor, "bootbank", name, version);
	}

	private void updateUnmodifiableVIBID(VIBProperty property) {
		int index;
		// Only the first item carrying the marker is refreshed. It changes only when one of
		// vib.vendor, vib.name or vib.version changes.
		if ((index = getIndexOfUnmodifiableVIBID()) != -1) {
			String name = property.getNodeNames();
			if ("vib.vendor".equals(name)
				|| "vib.name".equals(name)
				|| "vib.version".equals(name)) {
				listVIBID.setItem(index, getUnmodifiableVIBID());
			}
		}
	}

	private int getIndexOfUnmodifiableVIBID() {
		for (int i = 0; i < listVIBID.getItemCount(); i++) {
			if (listVIBID.getItem(i).startsWith(UNMODIFIABLE_MARKER)) {
				return i;
			}
		}
		return -1;
	}

	private void updateVIBIDNodes() {
		XMLNode vibList = fileInfo.findXMLNodeByPath(VIBLIST_NODE_PATH);
		if (vibList == null) {
			return;
		}

		// Removes all current children including comments
		XMLNode[] children = vibList.getChildrenWithComments();
		for (XMLNode child : children) {
			vibList.removeChildNodeIncludingComment(child);
		}

		// Reads the schema elements
		Object[] objects = vibList.getSchemaElements();
		Schema.Elem elem = null;
		for (Object o : objects) {
			if (o instanceof Schema.Elem) {
				elem = (Schema.Elem) o;
				if (elem.getName().equals(VIBID_NODE_NAME)) {
					break;
				}
			}
		}
		if (elem == null) {
			return;
		}

		// Sorts out the VIB ID's. 
		// If ids start with UNMODIFIABLE VIB ID Marker, they 
		// should be replaced with BUILDERS MARKER, so the generated XML file
		// includes this BUILDERS MAARKER as a comment, so the builder will
		// generate the valid XML file.
		for (String id : listVIBID.getItems()) {
			// A builder-filled entry is written back as the BUILDERS_MARKER comment followed by an
			// empty vibID element. getVIBIDs reads exactly this pair back as the "[Filled By Build
			// : ...]" item, so the two methods must keep the same shape.
			if (id.startsWith(UNMODIFIABLE_MARKER)) {
				vibList.appendCommentNode(BUILDERS_MARKER);
				id = "";
			}
			vibList.appendChildNode(elem, id);
		}
	}

	/* 
	 * This method aims to add errorProperty into the errorSet
	 * @see com.vmware.vide.project.vib.ui.IVIBFormPage#addErrorOnPage(com.vmware.vide.project.vib.VIBProperty)
	 */
	@Override
	public void addErrorOnPage(VIBProperty errorProperty) {
		errorSet.add(errorProperty);
	}

	/* 
	 * This method aims to remove errorProperty from errorSet
	 * @see  com.vmware.vide.project.vib.ui.IVIBFormPage#removeErrorOnPage
	 * (com.vmware.vide.project.vib.VIBProperty)
	 */
	@Override
	public void removeErrorOnPage(VIBProperty errorProperty) {
		errorSet.remove(errorProperty);
	}

	/* 
	 * Returns the set of properties with invalid input, computing it on first use.
	 * @see com.vmware.vide.project.vib.ui.IVIBFormPage#getErrorSet()
	 */
	@Override
	public Set<VIBProperty> getErrorSet() {
		// The set is built and filled on first request. Later changes come only through
		// addErrorOnPage and removeErrorOnPage.
		if (errorSet == null) {
			errorSet  = new HashSet<VIBProperty>();
			findErorOnpage();
		}
		return errorSet;
	}

	/**
	 * VibToolFilter implements FileFilter.  The intention is to examine the
	 * vibtools directories with an executable bin/vibauthor and determine
	 * which one has the greatest build number. 
	 */
	class VibToolFilter implements FileFilter {

		private int buildNum = -1;
		private File greatest; // The vibtools with the greatest build number 
		private List<File> commands = new ArrayList<File>();
		private Pattern dir_pattern = Pattern.compile(VIBTOOLS_DIR_PATTERN);

		/* (non-Javadoc)
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		@Override
		public boolean accept(File dir) {
			boolean accept = false;
			if (dir.isDirectory()) {
				Matcher m = dir_pattern.matcher(dir.getName());
				if (m.matches()) {
					// We should truly find bin/vibauth in order to decide and
					// then we need to save the filter result. If the vibtool version is
					// greater than any other previously found vibtools, we need to store
					// the regarding vibauth tool.
					File cmd = new File(dir.getAbsolutePath() + File.separator + BIN_VIBAUTHOR);
					if (cmd.canExecute()) {
						// Group 1 is all digits, and the greedy ".*" makes it the digits after the
						// last '-'. For example, "vibtools-1-2-300" gives build 300.
						int build = Integer.parseInt(m.group(1));
						// Strict comparison keeps the first directory seen among equal build
						// numbers. The start value of -1 lets any build of 0 or more win.
						if (build > buildNum) {
							buildNum = build;
							greatest = cmd;
						}
						commands.add(cmd);
						accept = true;
					}
				}
			}
			return accept;
		}

		public File getGratest() {
			return greatest;
		}

		public List<File> getCommands() {
			return commands;
		}
	}
}
