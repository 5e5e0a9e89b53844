/*
 * Provides a launch configuration tab that keeps an ordered, checkable list of debugger auto
 * deploy operations. Rows are DebuggerAutoDeployOperation objects added straight to a
 * CheckboxTableViewer. Button listeners create, copy, edit, delete and reorder the rows, and each
 * row's check state mirrors its operation's enabled flag. initializeFrom rebuilds the rows from
 * the string list stored under the operations attribute, and performApply writes every row back as
 * its toInitializeString form, in table order. Wizards opened for new or edited operations get a
 * CachedDebuggerAutoDeployOperationsDatabase snapshot of the current rows, and the okUpdatePage
 * flag holds back dialog refreshes while the table is repopulated.
 */
package com.vmware.vide.deploy.debug.ui;

import com.vmware.vide.deploy.AutoDeployOperation;
import com.vmware.vide.deploy.AutoDeployOperationData;
import com.vmware.vide.deploy.DeployExportSettingsWizard;
import com.vmware.vide.deploy.FileDeploySelectionDialog;
import com.vmware.vide.deploy.IAutoDeployOperationsDatabase;
import com.vmware.vide.deploy.IFileDeployExportDataReader;
import com.vmware.vide.deploy.debug.DebuggerAutoDeployOperation;
import com.vmware.vide.deploy.debug.DebuggerFileExportDataReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class AutoDeployTab extends AbstractLaunchConfigurationTab {
   private static final String TAB_ID = "com.vmware.vide.debug.autodeploy.tab";
   private static final String AUTO_DEPLOY_TAB_TITLE = "&Auto Deploy Settings";

   /**
    * Stored on the table control as its "name" data in createAutoDeployOperationsGroup, so other
    * code can find the table by that key.
    */
   public final static String AUTO_DEPLOY_OPERATIONS_TABLE_NAME = "AutoDeployOperationsTable";

   /* The text of the widgets for operations */
   private static final String AUTO_DEPLOY_OPERATIONS_GROUP_NAME = "Auto deploy operations";
   private static final String COPY_FROM_BUTTON_TEXT = "&Copy from ...";
   private static final String EDIT_OPERATION_BUTTON_TEXT = "&Edit Operation...";
   private static final String NEW_OPERATION_BUTTON_TEXT = "&New Operation...";
   private static final String DELETE_BUTTON_TEXT = "&Delete";
   private static final String UP_BUTTON_TEXT = "&Up";
   private static final String DOWN_BUTTON_TEXT = "&Down";
   private static final String COPY_FROM_BUTTON_DESC = "Copy a deploy operation from the workspace.";
   private static final String EDIT_OPERATION_BUTTON_DESC = "Edit the selected auto deploy operation.";
   private static final String NEW_OPERATION_BUTTON_DESC = "Add a new auto deploy operation.";
   private static final String DELETE_BUTTON_DESC = "Delete the selected auto deploy operation.";
   private static final String UP_BUTTON_DESC = "Move up the selected auto deploy operation.";
   private static final String DOWN_BUTTON_DESC = "Move down the selected auto deploy operation.";
   private static final String CHECK_ALL_BUTTON_TEXT = "Check &All";
   private static final String UNCHECK_ALL_BUTTON_TEXT = "&Uncheck All";
   private static final String CHECK_ALL_BUTTON_DESC = "Check all auto deploy operations.";
   private static final String UNCHECK_ALL_BUTTON_DESC = "Uncheck all auto deploy operations.";

   /**
    * Prefix for the launch attribute keys; the operations key built from it is read in
    * initializeFrom and written in performApply and setDefaults.
    */
   private static final String ATTR = "com.vmware.vide.debug.autodeploy.attr.";

   public static final int DEBUG_AUTO_DEPLOY_ORDER_DISABLE_PROJECT_AUTO_DEPLOY = 0; 
   public static final int DEBUG_AUTO_DEPLOY_ORDER_AFTER_PROJECT_AUTO_DEPLOY    = 1;
   public static final int DEBUT_AUTO_DEPLOY_ORDER_BEFORE_PROJECT_AUTO_DEPLOY   = 2;
   public static final int DEBUG_AUTO_DEPLOY_ORDER_DEFAULT                      = DEBUG_AUTO_DEPLOY_ORDER_AFTER_PROJECT_AUTO_DEPLOY;
   /* The attribute names for the debug manifests' auto deploy */
   public final static String DEBUG_AUTO_DEPLOY_OPERATIONS_ATTR 		= ATTR + "operations";

   /* The default operation name if the user doesn't assign one */
   private static final String DEFAULT_OP_PREFIX = "op";

   // Widgets in the tab
   private CheckboxTableViewer fAutoDeployOperationsTable;
   private Button fCopyFromButton;
   private Button fEditCommandsButton;
   private Button fNewOperationButton;
   private Button fDeleteButton;
   private Button fUpButton;
   private Button fDownButton;

   /**
    * Cleared only for the length of initializeFrom, so that clearing and refilling the table does
    * not call back into the launch dialog; the finally block there restores it to true.
    */
   private boolean okUpdatePage = true;

   /**
    * No input is ever given to the viewer here, so this provider is never asked for elements; rows
    * are added, inserted and removed directly on the viewer instead.
    */
   class AutoDeployOperationsContentProvider implements IStructuredContentProvider {

      @Override
      public Object[] getElements(Object inputElement) {
         return null;
      }

      @Override
      public void dispose() {
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
   }

   /**
    * The table has a single column, so the column index is ignored and each row shows its
    * operation name; getDefaultOperationName relies on that text.
    */
   class AutoDeployOperationsLabelProvider implements ITableLabelProvider {

      @Override
      public Image getColumnImage(Object element, int columnIndex) {
         return null;
      }

      @Override
      public String getColumnText(Object element, int columnIndex) {
         if (element instanceof DebuggerAutoDeployOperation) {
            DebuggerAutoDeployOperation data = (DebuggerAutoDeployOperation) element;
            // If there is only one column, we should ignore the argument columnIndex
            return data.getName();
         } else {
            // Any other element type is logged and shown by its toString, rather than failing.
            System.err.println("Unsupported data element " + element);
            return element.toString();
         }
      }

      @Override
      public void addListener(ILabelProviderListener listener) {
      }

      @Override
      public void dispose() {
      }

      @Override
      public boolean isLabelProperty(Object element, String property) {
         return false;
      }

      @Override
      public void removeListener(ILabelProviderListener listener) {
      }

   }

   /**
    * Lets the deploy wizard see the operations that are in the table when the wizard is opened.
    * The list holds the row objects themselves, taken in table order at construction, so rows
    * added or removed afterwards are not seen, while edits made to an existing row object are.
    */
   class CachedDebuggerAutoDeployOperationsDatabase implements
         IAutoDeployOperationsDatabase {
      private final ArrayList<DebuggerAutoDeployOperation> operations;

      CachedDebuggerAutoDeployOperationsDatabase() {
         operations = getDebuggerAutoDeployOperations();
      }

      @Override
      public AutoDeployOperation[] getAutoDeployOperations() {
         // Each entry becomes a new AutoDeployOperation built from the name and the pre and post
         // commands only.
         AutoDeployOperation[] ops = new AutoDeployOperation[operations.size()];
         for (int i = 0; i < ops.length; i++) {
            ops[i] = new AutoDeployOperation(operations.get(i).getName(),
                                             operations.get(i).getPreCommands(),
                                             operations.get(i).getPostCommands());
         }

         return ops;
      }

      @Override
      public IFileDeployExportDataReader getFileDeployExportDataReader(
            String name) {
         // Linear search by exact name; the first match wins when two rows share a name, and null
         // is returned when none matches.
         for (DebuggerAutoDeployOperation op : operations) {
            if (op.getName().equals(name)) {
               return new DebuggerFileExportDataReader(op);
            }
         }

         return null;
      }

      @Override
      public IFileDeployExportDataReader[] getAllFileDeployExportDataReaders() {
         // One reader per cached operation, in the same order as the table.
         DebuggerFileExportDataReader[] readers = new DebuggerFileExportDataReader[operations.size()];
         for (int i = 0; i < readers.length; i++) {
            readers[i] = new DebuggerFileExportDataReader(operations.get(i));
         }

         return readers;
      }
   }

   /**
    * Opens the deploy settings wizard seeded with a free default name, an empty resource list,
    * empty strings and false, and it uses the workbench's current structured selection; a finished
    * wizard's data is added as a new, checked row.
    */
   class NewButtonListener implements SelectionListener {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
         AutoDeployOperationData defaultData = new AutoDeployOperationData(
               getDefaultOperationName(), new ArrayList<IResource>(), "", "",
               false, "", "");
         DeployExportSettingsWizard wd = new DeployExportSettingsWizard(
               new CachedDebuggerAutoDeployOperationsDatabase(), defaultData);
         wd.initFromConfiguration(getCurrentSelections(), true);
         WizardDialog wdlg = new WizardDialog(e.display.getActiveShell(), wd);
         // Only an OK result adds a row; cancelling leaves the table and the launch configuration
         // untouched.
         int rc = wdlg.open();
         if (rc != Dialog.OK) {
            // Do nothing
            return;
         }

         AutoDeployOperationData data = wd.getOperationData();
         insertOperation(data, true);
      }
   }

   /**
    * Picks an existing deploy operation through the selection dialog and adds a new enabled row
    * built from the data it returns.
    */
   class CopyButtonListener implements SelectionListener {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
         // Open selection dialog
         FileDeploySelectionDialog dlg = new FileDeploySelectionDialog(
               e.display.getActiveShell());
         int rc = dlg.open();
         if (rc != Dialog.OK) {
            // Do nothing
            return;
         }

         AutoDeployOperationData data = new AutoDeployOperationData(
               dlg.getOperationData());
         insertOperation(data, true);
      }
   }

   /**
    * Edits the first selected row in place: the wizard's result replaces the row's data through
    * setAllData, so the same object stays in the table and keeps its position and check state.
    */
   class EditOperationButtonListener implements SelectionListener {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
         // Open edit dialog.
         IStructuredSelection iss = (IStructuredSelection) fAutoDeployOperationsTable
               .getSelection();
         Object o = iss.getFirstElement();
         DebuggerAutoDeployOperation data = null;
         // With nothing selected, getFirstElement gives null, which fails the instanceof test and
         // returns after logging; the button is normally disabled in that state by
         // updatePageBySelection.
         if (o instanceof DebuggerAutoDeployOperation) {
            data = (DebuggerAutoDeployOperation) o;
         } else {
            System.err.println("Unsupported data element: " + o);
            return;
         }

         DeployExportSettingsWizard wd = new DeployExportSettingsWizard(
               new CachedDebuggerAutoDeployOperationsDatabase(), data);
         wd.initFromConfiguration(null, false);
         WizardDialog wdlg = new WizardDialog(e.display.getActiveShell(), wd);
         int rc = wdlg.open();
         if (rc != Dialog.OK) {
            // Do nothing
            return;
         }

         AutoDeployOperationData newData = wd.getOperationData();
         data.setAllData(newData);
         // Refresh UI
         fAutoDeployOperationsTable.refresh(o);

         // Refresh selection
         int index = fAutoDeployOperationsTable.getTable().getSelectionIndex();
         sendElementSelectionEvent(index);

         updateLaunchConfigurationDialog();
      }
   }

   /**
    * Removes every selected row at once, which is why the delete button stays enabled for
    * multi-selections.
    */
   class DeleteButtonListener implements SelectionListener {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
         IStructuredSelection iss = (IStructuredSelection) fAutoDeployOperationsTable
               .getSelection();
         if (!iss.isEmpty()) {
            fAutoDeployOperationsTable.remove(iss.toArray());
            updateLaunchConfigurationDialog();
         }
      }

   }

   /**
    * One class serves both arrow buttons, each with its own instance; the direction comes from
    * comparing the event's widget with fUpButton or fDownButton. getSelectionIndex gives the first
    * selected row or -1. With three rows and row 2 selected, Down leaves newIndex at -1 because 2
    * is not below lastIndex 2, so nothing moves.
    */
   class UpDownButtonsListener implements SelectionListener {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
         int oldIndex = fAutoDeployOperationsTable.getTable()
               .getSelectionIndex();
         int lastIndex = fAutoDeployOperationsTable.getTable().getItemCount() - 1;
         int newIndex = -1;
         if (e.widget == fUpButton) {
            if (oldIndex > 0) {
               newIndex = oldIndex - 1;
            }
         } else if (e.widget == fDownButton) {
            if (oldIndex >= 0 && oldIndex < lastIndex) {
               newIndex = oldIndex + 1;
            }
         }

         if (newIndex != -1 && newIndex != oldIndex) {
            moveItem(oldIndex, newIndex);
         }
      }
   }

   /**
    * Shared by the Check All and Uncheck All buttons; the wanted state is true only when the
    * clicked button's text equals CHECK_ALL_BUTTON_TEXT, so that text and the button label must
    * stay the same string.
    */
   class CheckButtonListener extends SelectionAdapter {
      @Override
      public void widgetSelected(SelectionEvent e) {
         Widget w = e.widget;
         if (w instanceof Button) {
            boolean state = ((Button) w).getText().equals(CHECK_ALL_BUTTON_TEXT);
            fAutoDeployOperationsTable.setAllChecked(state);
            // The enabled flags are copied onto every operation here, rather than relying on the
            // check-state listener, so the model matches the boxes just set.
            changeAllstate(state);
            updateLaunchConfigurationDialog();
         }
      }

      /**
       * Walks the rows by index in table order; rows that are not DebuggerAutoDeployOperation
       * objects are skipped.
       */
      private void changeAllstate(boolean state) {
         for (int i = 0; i < fAutoDeployOperationsTable.getTable().getItemCount(); i++) {
            Object o = fAutoDeployOperationsTable.getElementAt(i);
            if (o instanceof DebuggerAutoDeployOperation) {
               ((DebuggerAutoDeployOperation) o).setEnable(state);
            }
         }
      }
   }

   /**
    * Sets the table tooltip to the information text of the row under the pointer when the mouse
    * rests over the table.
    */
   class MouseHoverListener implements MouseTrackListener {

      // Useless
      @Override
      public void mouseEnter(MouseEvent e) {
      }

      // Useless
      @Override
      public void mouseExit(MouseEvent e) {
      }

      @Override
      public void mouseHover(MouseEvent e) {
         Widget w = e.widget;
         if (w == fAutoDeployOperationsTable.getTable()) {
            // Row index comes from the pointer's y offset over the row height, counted from the top
            // visible row, e.g. y = 45 with 20-pixel rows gives 2 rows below the top index.
            // Hovering below the last row leaves the previous tooltip in place.
            int index = fAutoDeployOperationsTable.getTable().getTopIndex()
                  + e.y / fAutoDeployOperationsTable.getTable().getItemHeight();
            if (index < fAutoDeployOperationsTable.getTable().getItemCount()) {
               Object o = fAutoDeployOperationsTable.getElementAt(index);
               // The tooltip is set on the whole table, so it keeps the last hovered row's text
               // until another row is hovered.
               if (o instanceof DebuggerAutoDeployOperation) {
                  fAutoDeployOperationsTable.getTable().setToolTipText(
                        ((DebuggerAutoDeployOperation) o).getInformationText());
               }
            }
         }
      }

   }


   @Override
   public void createControl(Composite parent) {
      // The tab's control must be set before the group is built, since the base class works
      // through it.
      Composite comp = new Composite(parent, SWT.NONE);
      setControl(comp);
      GridLayout layout = new GridLayout(1, true);
      comp.setLayout(layout);
      comp.setFont(parent.getFont());

      this.createAutoDeployOperationsGroup(comp);
   }

   /**
    * Lays the group out as two columns. The scrolled table fills the left column over seven rows,
    * and its height hint is seven item heights. The six push buttons go down the right column one
    * per row, and the invisible button fills the seventh cell so that the check buttons' composite
    * starts on the row under the table.
    */
   private void createAutoDeployOperationsGroup(Composite parent) {
      Group group = createGroup(parent, AUTO_DEPLOY_OPERATIONS_GROUP_NAME, 2,
            1, GridData.FILL_BOTH);

      int NumberOfVisibleRows = 7;
      // Create table in scrolled composite
      ScrolledComposite sc = new ScrolledComposite(group, SWT.H_SCROLL | SWT.V_SCROLL);
      // CHECK gives each row a checkbox, and MULTI allows the multi-selection that delete and
      // updatePageBySelection handle.
      int SWT_TABLE_WIDGET_STYLE =  SWT.CHECK | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
      fAutoDeployOperationsTable = CheckboxTableViewer.newCheckList(sc, SWT_TABLE_WIDGET_STYLE );
      Control table = fAutoDeployOperationsTable.getControl();
      table.setFont(parent.getFont());
      table.setData("name", AUTO_DEPLOY_OPERATIONS_TABLE_NAME);
      GridData gd = new GridData(GridData.FILL_BOTH);
      gd.verticalSpan = NumberOfVisibleRows;
      gd.heightHint = fAutoDeployOperationsTable.getTable().getItemHeight()
            * NumberOfVisibleRows;
      sc.setLayoutData(gd);
      sc.setContent(table);
      sc.setExpandHorizontal(true);
      sc.setExpandVertical(true);

      // Add labels and contents provider.
      fAutoDeployOperationsTable.setContentProvider(new AutoDeployOperationsContentProvider());
      fAutoDeployOperationsTable.setLabelProvider(new AutoDeployOperationsLabelProvider());

      /*
       * Keep the enabled flag of each operation in sync with its check state.
       */
      fAutoDeployOperationsTable.addCheckStateListener(new ICheckStateListener() {
         @Override
         public void checkStateChanged(CheckStateChangedEvent event) {
            Object o = event.getElement();
            // Only the operation's enabled flag changes; the launch dialog is then told so that
            // the new state is saved on apply.
            if (o instanceof DebuggerAutoDeployOperation) {
               ((DebuggerAutoDeployOperation) o).setEnable(event.getChecked());

            }
            updateLaunchConfigurationDialog();
         }
      });

      // Every selection change, including the synthetic events sent by sendElementSelectionEvent,
      // recomputes the button states.
      fAutoDeployOperationsTable.addSelectionChangedListener(new ISelectionChangedListener() {
         @Override
         public void selectionChanged(SelectionChangedEvent event) {
            updatePageBySelection(event);
         }
      });
      fAutoDeployOperationsTable.getTable().addMouseTrackListener(new MouseHoverListener());

      // Create buttons.
      fNewOperationButton = createPushButton(group,
            NEW_OPERATION_BUTTON_TEXT, NEW_OPERATION_BUTTON_DESC);
      fNewOperationButton.addSelectionListener(new NewButtonListener());

      fEditCommandsButton = createPushButton(group,
            EDIT_OPERATION_BUTTON_TEXT, EDIT_OPERATION_BUTTON_DESC);
      // Edit, delete, up and down start disabled because nothing is selected yet;
      // updatePageBySelection enables them.
      fEditCommandsButton.setEnabled(false);
      fEditCommandsButton.addSelectionListener(new EditOperationButtonListener());

      fCopyFromButton = createPushButton(group,
            COPY_FROM_BUTTON_TEXT, COPY_FROM_BUTTON_DESC);
      fCopyFromButton.addSelectionListener(new CopyButtonListener());

      fDeleteButton = createPushButton(group,
            DELETE_BUTTON_TEXT, DELETE_BUTTON_DESC);
      fDeleteButton.setEnabled(false);
      fDeleteButton.addSelectionListener(new DeleteButtonListener());

      fUpButton = createPushButton(group, UP_BUTTON_TEXT, UP_BUTTON_DESC);
      fUpButton.setEnabled(false);
      fUpButton.addSelectionListener(new UpDownButtonsListener());

      fDownButton = createPushButton(group, DOWN_BUTTON_TEXT, DOWN_BUTTON_DESC);
      fDownButton.setEnabled(false);
      fDownButton.addSelectionListener(new UpDownButtonsListener());

      // Add a fake button for alignment
      new Button(group, SWT.NONE).setVisible(false);

      // Put check button to a composite
      Composite checks = new Composite(group, SWT.NONE);
      checks.setFont(group.getFont());
      // Three equal columns hold just the two check buttons, which leaves the third cell empty.
      checks.setLayout(new GridLayout(3, true));
      CheckButtonListener listener = new CheckButtonListener();
      Button b = createPushButton(checks, CHECK_ALL_BUTTON_TEXT,
            CHECK_ALL_BUTTON_DESC);
      b.addSelectionListener(listener);

      b = createPushButton(checks, UNCHECK_ALL_BUTTON_TEXT,
            UNCHECK_ALL_BUTTON_DESC);
      b.addSelectionListener(listener);
   }

   /**
    * Builds the base class's push button without an image and adds the description as its tooltip.
    */
   private Button createPushButton(Composite parent, String name, String desc) {
      Button b = super.createPushButton(parent, name, null);
      b.setToolTipText(desc);
      return b;
   }

   /**
    * Builds a group with a grid of the given column count, columns not forced equal, laid out with
    * the given fill style and horizontal span.
    */
   public Group createGroup(Composite parent, String text, int columns,
         int hspan, int fill) {
      Group g = new Group(parent, SWT.NONE);
      GridLayout layout = new GridLayout(columns, false);
      g.setLayout(layout);
      g.setText(text);
      g.setFont(parent.getFont());
      GridData gd = new GridData(fill);
      gd.horizontalSpan = hspan;
      g.setLayoutData(gd);
      return g;
   }

   /**
    * Button rules: with no selection all four are disabled. With one selection, delete and edit
    * are enabled, up is off on the first row and down is off on the last row, and both are off
    * when the table has one row. With several selections only delete stays enabled.
    */
   private void updatePageBySelection(SelectionChangedEvent event) {
      IStructuredSelection iss = (IStructuredSelection) fAutoDeployOperationsTable
            .getSelection();

      if (iss.isEmpty()) {
         fDeleteButton.setEnabled(false);
         fUpButton.setEnabled(false);
         fDownButton.setEnabled(false);
         fEditCommandsButton.setEnabled(false);
      } else if (iss.size() == 1) {
         fDeleteButton.setEnabled(true);
         if (fAutoDeployOperationsTable.getTable().getItemCount() == 1) {
            fUpButton.setEnabled(false);
            fDownButton.setEnabled(false);
         } else {
            if (fAutoDeployOperationsTable.getTable().getSelectionIndex() == 0) {
               fUpButton.setEnabled(false);
            } else {
               fUpButton.setEnabled(true);
            }

            if (fAutoDeployOperationsTable.getTable().getSelectionIndex() == fAutoDeployOperationsTable
                  .getTable().getItemCount() - 1) {
               fDownButton.setEnabled(false);
            } else {
               fDownButton.setEnabled(true);
            }
         }

         fEditCommandsButton.setEnabled(true);
      } else if (iss.size() > 1) {
         fDeleteButton.setEnabled(true);
         fUpButton.setEnabled(false);
         fDownButton.setEnabled(false);
         fEditCommandsButton.setEnabled(false);
      }
   }

   /**
    * Returns -1 when nothing is selected, or else the lowest selected index; for rows 3 and 1
    * selected the sorted indices are [1, 3] and 1 is returned.
    */
   private int getTheFirstSelectionIndex() {
      if (fAutoDeployOperationsTable.getTable().getSelectionCount() == 0) {
         return -1;
      }

      int[] indices = fAutoDeployOperationsTable.getTable()
            .getSelectionIndices();
      Arrays.sort(indices);
      return indices[0];
   }

   /**
    * Removing first shifts the later rows up, so newIndex is the final position; moving row 2 down
    * removes it and reinserts it at 3.
    */
   private void moveItem(int oldIndex, int newIndex) {
      Object o = fAutoDeployOperationsTable.getElementAt(oldIndex);
      fAutoDeployOperationsTable.remove(o);
      fAutoDeployOperationsTable.insert(o, newIndex);

      // The selection is set by code, so the event is sent by hand to get the button states
      // recomputed.
      fAutoDeployOperationsTable.getTable().setSelection(newIndex);
      sendElementSelectionEvent(newIndex);
   }

   /**
    * Fires an SWT.Selection event on the table with the given index, so the viewer passes a
    * selection change on to its listeners.
    */
   private void sendElementSelectionEvent(int index) {
      Event event = new Event();
      event.index = index;
      fAutoDeployOperationsTable.getTable().notifyListeners(SWT.Selection,
            event);
   }

   /**
    * New rows go just before the first selected row, or at the end when nothing is selected,
    * because -1 passed to insert appends. The row's check box is set to match enable before the
    * dialog is updated.
    */
   private void insertOperation(AutoDeployOperationData data, boolean enable) {
      Object o = new DebuggerAutoDeployOperation(data, enable);
      fAutoDeployOperationsTable.insert(o, getTheFirstSelectionIndex());
      fAutoDeployOperationsTable.setChecked(o, enable);

      updateLaunchConfigurationDialog();
   }

   /**
    * Serialises each row with toInitializeString in table order; that order is what performApply
    * stores and what initializeFrom restores.
    */
   private ArrayList<String> getAutoDeployOperationsList() {
      ArrayList<String> ops = new ArrayList<String>();
      for (int i = 0; i < fAutoDeployOperationsTable.getTable().getItemCount(); i++) {
         Object o = fAutoDeployOperationsTable.getElementAt(i);
         if (o instanceof DebuggerAutoDeployOperation) {
            ops.add(((DebuggerAutoDeployOperation) o).toInitializeString());
         } else {
            System.err.println("Unsupported data element: " + o);
         }
      }
      return ops;
   }

   /**
    * Each string is parsed into a new operation; a string whose initializeFromString result is
    * null is dropped, and each added row is checked according to its parsed enabled flag.
    */
   private void setAutoDeployOperationsList(ArrayList<String> initStrings) {
      for (String initStr : initStrings) {
         DebuggerAutoDeployOperation operation = new DebuggerAutoDeployOperation();
         if (operation.initializeFromString(initStr) != null) {
            fAutoDeployOperationsTable.add(operation);
            fAutoDeployOperationsTable.setChecked(operation, operation.isEnabled());
         }
      }
   }

   /**
    * Returns the live row objects in table order, skipping other element types; the cached
    * database built from it shares these objects.
    */
   private ArrayList<DebuggerAutoDeployOperation> getDebuggerAutoDeployOperations() {
      ArrayList<DebuggerAutoDeployOperation> ops = new ArrayList<DebuggerAutoDeployOperation>();
      for (int i = 0; i < fAutoDeployOperationsTable.getTable().getItemCount(); i++) {
         Object o = fAutoDeployOperationsTable.getElementAt(i);
         if (o instanceof DebuggerAutoDeployOperation) {
            ops.add((DebuggerAutoDeployOperation) o);
         }
      }

      return ops;
   }

   /**
    * Removes every row by first checking them all and then removing all checked elements.
    */
   private void clearAutoDeployOperations() {
      fAutoDeployOperationsTable.setAllChecked(true);
      Object[] objects = fAutoDeployOperationsTable.getCheckedElements();
      fAutoDeployOperationsTable.remove(objects);
   }

   /**
    * Forwards to the base class only while okUpdatePage is true.
    */
   @Override
   protected void updateLaunchConfigurationDialog() {
      if (okToUpdate()) {
         super.updateLaunchConfigurationDialog();
      }
   }

   private void setOkToUpdate(boolean state) {
      okUpdatePage = state;
   }

   private boolean okToUpdate() {
      return okUpdatePage;
   }

   @Override
   public String getName() {
      return AUTO_DEPLOY_TAB_TITLE;
   }

   /**
    * Reading the attribute can fail, and a failure is logged, after which an empty list is used,
    * so the table ends up cleared. The finally block re-enables dialog updates even when something
    * else throws.
    */
   @Override
   public void initializeFrom(ILaunchConfiguration config) {
      try {
         setOkToUpdate(false);
         // Auto Deploy Operations
         ArrayList<String> operations = new ArrayList<String>();
         try {
            operations = (ArrayList<String>) config
                  .getAttribute(DEBUG_AUTO_DEPLOY_OPERATIONS_ATTR, new ArrayList<String>());
         } catch (Exception e) {
            System.err
                  .println("Failed to get the attr: " + DEBUG_AUTO_DEPLOY_OPERATIONS_ATTR);
            e.printStackTrace();
         }

         clearAutoDeployOperations();
         setAutoDeployOperationsList(operations);
      } finally {
         setOkToUpdate(true);
      }
   }

   @Override
   public void performApply(ILaunchConfigurationWorkingCopy configWC) {
      // Stores the rows' serialised strings, in their current table order, under the operations
      // attribute.
      configWC.setAttribute(DEBUG_AUTO_DEPLOY_OPERATIONS_ATTR, getAutoDeployOperationsList());
   }

   @Override
   public void setDefaults(ILaunchConfigurationWorkingCopy configWC) {
      // New configurations start with an empty operation list.
      configWC.setAttribute(DEBUG_AUTO_DEPLOY_OPERATIONS_ATTR, new ArrayList<String>());
   }

   @Override
   public String getId() {
      return TAB_ID;
   }

   /**
    * Picks the first unused name among "op", "op1", "op2" and so on, compared with the row labels;
    * with rows named op and op1 it returns op2.
    */
   private String getDefaultOperationName() {
      String opName = DEFAULT_OP_PREFIX;
      HashSet<String> names = new HashSet<String>();
      for (TableItem item : fAutoDeployOperationsTable.getTable().getItems()) {
         names.add(item.getText());
      }

      int i = 0;
      while (names.contains(opName)) {
         ++i;
         opName = DEFAULT_OP_PREFIX + i;
      }

      return opName;
   }

   /**
    * Returns the active workbench window's current selection when it is structured, or else null;
    * NewButtonListener hands it to the wizard.
    */
   private IStructuredSelection getCurrentSelections() {
      IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      ISelection s = ww.getSelectionService().getSelection();
      if (s instanceof IStructuredSelection) {
         return (IStructuredSelection) s;
      } else {
         return null;
      }
   }
}
