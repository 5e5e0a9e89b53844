/*
 * A wizard page that collects the settings of one file deploy operation: the resources to deploy,
 * a remote target written as host:folder, a target type, whether to recreate the directory
 * structure, and an operation name. createControl builds the widget groups and then fills them
 * from the shared AutoDeployOperationData and the dialog settings. From then on, listeners write
 * each edit straight back into that data object, so it follows the page as the user types.
 * handleEvent routes events from the destination combo and the Browse button and then refreshes
 * page completion. validateDestinationGroup reports every problem at once, and finish stores the
 * destination history.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.files.ui.actions.SystemSelectRemoteFolderAction;
import org.eclipse.rse.internal.importexport.files.UniFilePlus;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;

public class WizardDeployFileExportPage2 extends WizardExportResourcesPage
      implements Listener {
   // widgets
   private IStructuredSelection initialResourceSelection;
   
   /**
    * Editable combo of past destinations; its trimmed text is the destination value, and every
    * change rewrites the target destination and target type in data.
    */
   private Combo destinationNameField;
   private Button destinationBrowseButton;
   /**
    * Read-only combo whose item indices must stay aligned with TARGET_TYPE_NAMES,
    * getTargetTypeIndex and getTargetTypeByIndex.
    */
   private Combo targetTypeCombo;
   /**
    * Radio pair with createSelectionOnlyButton; each restore path sets the two to opposite values
    * so exactly one is on.
    */
   protected Button createDirectoryStructureButton;
   protected Button createSelectionOnlyButton; 
   
   private Text operationName;
   
   /**
    * Operation record shared with the wizard; the modify, selection and enablement hooks below
    * write into it directly.
    */
   private final AutoDeployOperationData data;
   /**
    * Supplies the file deploy export data readers used to derive a target type from a destination
    * string.
    */
   private final IAutoDeployOperationsDatabase database;

   // dialog store id constants
   private static final String STORE_DESTINATION_NAMES_ID = "WizardDeployFileExportPage2.STORE_DESTINATION_NAMES_ID"; //$NON-NLS-1$
	
   /**
    * Dialog-settings key for the boolean state of createDirectoryStructureButton.
    */
   private static final String STORE_CREATE_STRUCTURE_ID = "WizardDeployFileExportPage2.STORE_CREATE_STRUCTURE_ID"; //$NON-NLS-1$

   private static final String FILE_DEPLOY_EXPORT_WIZARD_PAGE2_TITLE = "File Deploy Settings";
   private static final String FILE_DEPLOY_EXPORT_WIZARD_PAGE2_DESCRIPTION = "Configure the file deploy settings. Specify resources (i.e. files or file trees) to be deployed, a target location where the resources are deployed and name the operation.";
   private static final String THIS_PAGE_NAME = "fileDeployExportPage2";
   private static final String TARGET_LOCATION_LABEL = "Target Location: ";
   private static final String TARGET_TYPE_LABEL = "Target Type: ";
   /**
    * Display names by index; index 2 shows "Linux" but maps to the type string "ssh".
    */
   private static final String []TARGET_TYPE_NAMES = {"Unknown", "ESX", "Linux", "Localhost"};
   
   /**
    * Stored under the "name" data key of the destination combo, as the two constants below are on
    * their own widgets.
    */
   public static final String NAME_TARGET_LOCCATION = "combo_targetLocation";
   public static final String NAME_OPERATIONS = "combo_operations";
   public static final String NAME_TARGET_TYPE = "target_type";

	/**
	 * Create an instance of this class
	 * @param selection
	 * @param database
	 * @param data
	 */
	public WizardDeployFileExportPage2(IStructuredSelection selection, 
	      IAutoDeployOperationsDatabase database, AutoDeployOperationData data) {
		super(THIS_PAGE_NAME, selection);
		initialResourceSelection = selection;
		setTitle(FILE_DEPLOY_EXPORT_WIZARD_PAGE2_TITLE);
		setDescription(FILE_DEPLOY_EXPORT_WIZARD_PAGE2_DESCRIPTION);
      this.database = database;
      this.data = data;
	}
	
	/**
	 * The Finish button was pressed. Saves the current settings.
	 * @return always true
	 */
	public boolean finish() {
		// About to invoke the actual operation - save current settings in preferences.
		saveWidgetValues();	
		return true;
	}

	@Override
	public void createControl(Composite parent) {
      // Must run before setButtonLayoutData in createDestinationGroup, which converts dialog units
      // to pixels from the font metrics captured here.
      initializeDialogUnits(parent);
      
      Composite composite = new Composite(parent, SWT.NULL);
      composite.setLayout(new GridLayout());
      composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
            | GridData.HORIZONTAL_ALIGN_FILL));
      composite.setFont(parent.getFont());

      // Creation order sets the vertical order of the groups in the single-column layout.
      createResourcesGroup(composite);
      createButtonsGroup(composite);
      createDestinationGroup(composite);
      createOptionsGroup(composite);
      createOperationsGroup(composite);

      // Both restore steps run only after every group exists, because restoreWidgetValues writes
      // to the operation name, destination combo and radio buttons.
      restoreResourceSpecificationWidgetValues(); // ie.- local
      restoreWidgetValues(); // ie.- subclass hook
      if (initialResourceSelection != null) {
         setupBasedOnInitialSelections();
      }
      updateWidgetEnablements();
      // Completion is computed first and the error message then cleared, so an incomplete page
      // opens without an error shown.
      setPageComplete(determinePageCompletion());
      setErrorMessage(null); // should not initially have error message

      setControl(composite);
      // Focus goes to the destination combo, the first field the user is expected to fill.
      giveFocusToDestination();
   }
	
	/**
	 * Selection-only is the default; restoreWidgetValues may override both buttons afterwards.
	 */
	protected void createOptionsGroupButtons(Group optionsGroup) {
      Font font = optionsGroup.getFont();

      createDirectoryStructureButton = new Button(optionsGroup, SWT.RADIO
            | SWT.LEFT);
      createDirectoryStructureButton
            .setText(DataTransferMessages.FileExport_createDirectoryStructure);
      createDirectoryStructureButton.setSelection(false);
      createDirectoryStructureButton.setFont(font);

      createSelectionOnlyButton = new Button(optionsGroup, SWT.RADIO
            | SWT.LEFT);
      createSelectionOnlyButton
            .setText(DataTransferMessages.FileExport_createSelectedDirectories);
      createSelectionOnlyButton.setSelection(true);
      createSelectionOnlyButton.setFont(font);
   }
	
	private void createOperationsGroup(Composite parent) {
      Group operationsGroup = new Group(parent, SWT.NULL);
      GridLayout layout = new GridLayout();
      operationsGroup.setLayout(layout);
      operationsGroup.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
            | GridData.HORIZONTAL_ALIGN_FILL));
      
      operationsGroup.setText("File deploy operation name");
      operationsGroup.setFont(parent.getFont());
      
      Composite operationsComposite = new Composite(operationsGroup, SWT.NULL);
      GridLayout groupLayout = new GridLayout();
      groupLayout.numColumns = 2;
      operationsComposite.setLayout(groupLayout);
      operationsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      Label label = new Label(operationsComposite, SWT.NONE);
      label.setText("New operation");
      operationName = new Text(operationsComposite, SWT.BORDER | SWT.SINGLE);
      GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
              | GridData.GRAB_HORIZONTAL);
      gd.widthHint = 250;
      operationName.setLayoutData(gd);
      operationName
            .addModifyListener(new ModifyListener() { 
               // Validation reads the widget through getOperationName, not data, so the order of
               // these two calls does not change the result.
               public void modifyText(ModifyEvent e) {
                  updatePageCompletion();
                  data.setName(operationName.getText().trim());
               }
            });
      
      operationName.setData("name", WizardDeployFileExportPage2.NAME_OPERATIONS); 
   }
	
	/**
    * Hook method for saving widget values for restoration by the next instance
    * of this page. This method is called by the inherited framework as the user
    * presses Finish. If subclasses override, they need to call
    * super.internalSaveWidgetValues.
    * @see #saveWidgetValues for an explanation of "Finish" and "Save" widget
    *      value save processing.
    */
   protected void internalSaveWidgetValues() {
      // update directory names history
      IDialogSettings settings = getDialogSettings();
      // Without dialog settings nothing is remembered for the next instance.
      if (settings != null) {
         String[] directoryNames = settings.getArray(STORE_DESTINATION_NAMES_ID);
         if (directoryNames == null) {
            directoryNames = new String[0];
         }

         // Merges the current destination into the stored history before it is written back.
         directoryNames = addToHistory(directoryNames,
               getDestinationValue());
         settings.put(STORE_DESTINATION_NAMES_ID, directoryNames);
         settings.put(STORE_CREATE_STRUCTURE_ID,
               createDirectoryStructureButton.getSelection());
      }
   }
   
   /**
    * Restores the widgets from the operation data and, for a new wizard,
    * from the dialog settings.
    */
   protected void restoreWidgetValues() {
      IDialogSettings settings = getDialogSettings();
      
      // Setting the text fires the modify listener above, so data's name becomes the trimmed text.
      operationName.setText(data.getName());
      
      setDestinationItems(data, settings);

      // The cast requires the hosting wizard to be a DeployExportSettingsWizard.
      DeployExportSettingsWizard w = (DeployExportSettingsWizard) getWizard();
      // A new operation takes only the directory-structure option from dialog settings; an
      // existing one takes every value from data.
      if (w.isNewWizard()){
         if (settings != null) {
            boolean createDirectories = settings.getBoolean(STORE_CREATE_STRUCTURE_ID);
            createDirectoryStructureButton.setSelection(createDirectories);
            createSelectionOnlyButton.setSelection(!createDirectories);
         }
      } else {
         boolean b = data.getCreateEntireDirs();
         createDirectoryStructureButton.setSelection(b);
         createSelectionOnlyButton.setSelection(!b);
         
         // Setting the combo text fires its modify listeners, which store the destination and
         // recompute the target type.
         setDestinationValue(data.getTargetDestination()); 
         // All checks are cleared first so that only the operation's saved resources end up
         // checked.
         setAllSelections(false);
         setInitialResources(data.getResources());
      }
   }

   /**
    * Fills the combo from the stored history and selects data's destination. Example: with history
    * ["a:/x","b:/y"] and target "b:/y", item 1 is selected. With target "c:/z" it is appended and
    * item 2 is selected. With an empty target, item 0 is selected if any exist. Because i doubles
    * as the combo index, the combo must be empty on entry. When the target is not found, it must
    * be non-null, since isEmpty is called on it.
    */
   private void setDestinationItems(AutoDeployOperationData d,  IDialogSettings settings) {
      if (settings != null) {
         String []dests = settings.getArray(STORE_DESTINATION_NAMES_ID);
         if (dests != null) {
            boolean found = false;    
            for (int i = 0; i < dests.length; i ++) {
               addDestinationItem(dests[i]);
               if (dests[i].equals(d.getTargetDestination())) {
                  found = true;
                  // With duplicate history entries the last match stays selected.
                  destinationNameField.select(i);
               }
            }
            if (!found) {
               if (d.getTargetDestination().isEmpty()) {
                  if (destinationNameField.getItemCount() != 0) {
                     destinationNameField.select(0);
                  }
                  return;
               }
               addDestinationItem(d.getTargetDestination());
               destinationNameField.select(destinationNameField.getItemCount() - 1);
            }
         }
      }
   }
	
	protected void createDestinationGroup(Composite parent) {
      Font font = parent.getFont();
      // destination specification group
      Composite destinationSelectionGroup = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      // Three columns: label, combo and Browse on the first row; label and type combo, spanning
      // two columns, on the second.
      layout.numColumns = 3;
      destinationSelectionGroup.setLayout(layout);
      destinationSelectionGroup
            .setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                  | GridData.VERTICAL_ALIGN_FILL));
      destinationSelectionGroup.setFont(font);

      Label destinationLabel = new Label(destinationSelectionGroup, SWT.NONE);
      destinationLabel.setText(TARGET_LOCATION_LABEL); 
      destinationLabel.setFont(font);

      // destination name entry field
      destinationNameField = new Combo(destinationSelectionGroup, SWT.SINGLE | SWT.BORDER);
      // The page itself handles Modify and Selection so that handleEvent refreshes completion on
      // each keystroke or pick.
      destinationNameField.addListener(SWT.Modify, this);
      destinationNameField.addListener(SWT.Selection, this);
      GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
              | GridData.GRAB_HORIZONTAL);
      gd.widthHint = 250;
      destinationNameField.setLayoutData(gd);
      
      destinationNameField.setFont(font);
      destinationNameField.setData("name", NAME_TARGET_LOCCATION);
      // Runs on every destination change, so a target type picked by hand is replaced whenever the
      // destination is edited.
      destinationNameField.addModifyListener(new ModifyListener() {

         @Override
         public void modifyText(ModifyEvent e) {
            String dst = getDestinationValue();
            data.setTargetDestination(dst);
            // Update target type at the same time
            String type = FileDeployUtilities.getDestinationTargetType(dst, database.getAllFileDeployExportDataReaders());
            // A type string the mapping does not know selects index 0, "Unknown".
            targetTypeCombo.select(getTargetTypeIndex(type));
            data.setTargetType(type);
         }
      });
      
      // destination browse button
      destinationBrowseButton = new Button(destinationSelectionGroup, SWT.PUSH);
      destinationBrowseButton.setText(DataTransferMessages.DataTransfer_browse);
      destinationBrowseButton.addListener(SWT.Selection, this);
      destinationBrowseButton.setFont(font);
      setButtonLayoutData(destinationBrowseButton);
      
      // Target Type specification
      Label targetTypeLabel = new Label(destinationSelectionGroup, SWT.NONE);
      targetTypeLabel.setText(TARGET_TYPE_LABEL); 
      targetTypeLabel.setFont(font);
      // Target Type comboBox
      targetTypeCombo = new Combo(destinationSelectionGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
      gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
      gd.horizontalSpan = 2;    
      targetTypeCombo.setLayoutData(gd);
      targetTypeCombo.setData("name", NAME_TARGET_TYPE);

      targetTypeCombo.setItems(TARGET_TYPE_NAMES);
      targetTypeCombo.select(0);
      // A hand-picked type goes to data through getTargetTypeByIndex; picking "Linux" stores "ssh"
      // even when the derived type was "linux".
      targetTypeCombo.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            data.setTargetType
               (getTargetTypeByIndex(targetTypeCombo.getSelectionIndex()));
         }
      });
   }

	/*
	 * Add the passed value to self's destination widget's items
	 */
	private void addDestinationItem(String value) {
		destinationNameField.add(value);
	}

	public String getDestinationValue() {
		// Trimmed, so surrounding spaces never reach validation or data.
		return destinationNameField.getText().trim();
	}

	private void giveFocusToDestination() {
		destinationNameField.setFocus();
	}

	private void setDestinationValue(String value) {
        destinationNameField.setText(value);
	}
	
	/**
	 * Inverse of getTargetTypeByIndex, except that both "ssh" and "linux" give 2; null or any
	 * other string gives 0.
	 */
	private int getTargetTypeIndex(String type) {
	   // TARGET_TYPE_NAMES  = {"Unknown", "ESX", "Linux", "Localhost"};
	   if ("esx".equals(type))
	      return 1;
	   else if ("ssh".equals(type) || "linux".equals(type))
	         return 2;
	   else if ("localhost".equals(type))
         return 3;
	   else
	      return 0;
	}
	
	/**
	 * A negative index, as a combo with no selection returns, falls through to "unknown".
	 */
	private String getTargetTypeByIndex (int index) {
	   switch (index) {
	   case 0:
	      return "unknown";
	   case 1:
	      return "esx";
	   case 2:
	      return "ssh";
	   case 3:
	      return "localhost";
	   default:
	      return "unknown";
      }
	}

	/*
	 * Method declared on Listener. Sent when both text and button
	 * selection events occur. Used to absorb button events and keystroke
	 * events from certain widgets.
	 *
	 * @param e the event that occurred
	 */
	public void handleEvent(Event e) {
		Widget source = e.widget;

		// destination group
		if (source == destinationBrowseButton) {
			// Only the Browse button gets extra handling; every routed event then refreshes
			// completion.
			handleDestinationBrowseButtonPressed();
		}

		updatePageCompletion();
	}

	/*
	 * Handles the pressing of the Browse button in the destination group by displaying
	 * the remote folder chooser.
	 */
	protected void handleDestinationBrowseButtonPressed() {
      // Configured to list folders only and to offer a new-connection prompt.
      SystemSelectRemoteFolderAction action = new SystemSelectRemoteFolderAction(getShell());
      action.setShowNewConnectionPrompt(true);
      action.setFoldersOnly(true);
      action.setShowPropertySheet(true, false);
      
      // Preselect the connection and folder from the current value
      String destValue = getDestinationValue();
      if (destValue != null) {
         // The current text is parsed into a connection and a remote file so that the chooser
         // opens at the existing destination.
         IHost  host  = org.eclipse.rse.internal.importexport.files.Utilities.parseForSystemConnection(destValue);
         IRemoteFile path = org.eclipse.rse.internal.importexport.files.Utilities.parseForIRemoteFile(destValue);
         
         action.setDefaultConnection(host);
         action.setPreSelection(path);
      }
      
      action.run();
      // Null when no folder was chosen, in which case the destination is left unchanged.
      IRemoteFile folder = action.getSelectedFolder();

      if (folder != null) {
         UniFilePlus destinationFolder = new UniFilePlus(folder);
         // Formatted as a destination string; setting it fires the combo's modify listeners like a
         // typed edit.
         destValue = FileDeployUtilities.getTargetFolderName(destinationFolder);

         setDestinationValue(destValue);
      }

	}	

	/**
    * This method overrides super.validateDestinationGroup() to do additional validation.
    * @see WizardExportResourcesPage#validateDestinationGroup()
    */
	protected boolean validateDestinationGroup() {
      // Collects every failure into one message rather than stopping at the first.
      boolean valid = true;
      StringBuffer errorMessage = new StringBuffer();
      
      String destination = getDestinationValue();
      if (destination.isEmpty()) {
         errorMessage.append("Destination is not specified.\n");
         valid = false;
      } else {
         int index = destination.indexOf(':');
         // Needs a colon that is not the last character. Example: "host" (index -1) and "host:"
         // (index 4, length 5) fail, while "host:/tmp" passes; ":/tmp" also passes since only the
         // colon's position is checked.
         if (index < 0 || index >= destination.length()-1) {
            errorMessage.append("The destination " + "["+destination + "] is formatted incorrectly. Please specify with the form remotehost:folder.\n");
            valid = false;
         } 
      } 
      
      if (getWhiteCheckedResources().isEmpty()) {
         errorMessage.append("No resource is specified.\n");
         valid = false;
      }
      
      if (getOperationName().isEmpty()) {
         errorMessage.append("Missing operation name.\n");
         valid = false;
      }
      
      // The error message is set only on failure; nothing here clears it when all checks pass.
      if (valid == false) {
         setErrorMessage(errorMessage.toString());
      }

      return valid;
   }
	
	public String getOperationName() {
      return operationName.getText().trim();
   }
	
	/**
	 * Keeps only checked items that are IResource instances and drops anything else.
	 */
	public ArrayList<IResource> getResources() {
      ArrayList<IResource> resources = new ArrayList<IResource>();
      List<?> list = getWhiteCheckedResources();
      for (Object o : list) {
         if (o instanceof IResource) {
            resources.add((IResource) o);
         }
      }
      return resources;
   }
	
	public boolean getCreateDirectoryStructureOption() {
      return createDirectoryStructureButton.getSelection();
   }
   
	public String getTargetType() {
      // Unlike the destination modify listener, this call also passes the shell.
      return FileDeployUtilities.getDestinationTargetType( getShell(), 
            getDestinationValue(), database.getAllFileDeployExportDataReaders());
   }
   
   @Override
   protected void updateWidgetEnablements() {
      super.updateWidgetEnablements();

      // Every enablement refresh pushes the currently checked resources into data.
      data.setResources(getResources());
   }
   
}
