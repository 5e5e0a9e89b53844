/*
 * Builds and drives a tab with two SWT lists of deploy operation names: the left list holds the
 * operations chosen for auto deploy and the right list holds the remaining file deploy operations.
 * Buttons, a popup menu and hover tips move names between the lists, reorder them, remove them or
 * edit their pre and post deploy commands, which are kept per name in a shared command cache.
 * getTabControl must run before initializeOperations, which fills both lists and the cache;
 * getAutoDeployOperations then reads the chosen order back through that cache. A listener on
 * FileDeployOperationsDatabase keeps the lists in step with added or deleted operations until
 * cleanup unregisters it.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.PlatformUI;

public class AutoDeployPropertyTabPage {
   /**
    * Key under which the popup menu's detect position is stored as data on the left list, so the
    * Edit menu item can later place its dialog there.
    */
   private static final String SELECTED_OPERATIONS_POPUPMENU_POSITION =
         "selected operations popupmenu position";
   private static final String AUTO_DEPLOY_OPERATIONS_LABEL =
         "Auto deploy operations";
   private static final String FILE_DEPLOY_OPERATIONS_LABEL =
         "File deploy operations";
   private List selectedOperations;
   private List operations;
   private Button selectButton;
   private Button deselectButton;
   private Button upButton;
   private Button downButton;
   private Button removeButton;
   private Button newButton;
   private Button editButton;
   private TabFolder tabFolder;
   private AutoDeployOperationsDatabase autoDeployOperationsDatabase;
   /**
    * Maps each operation name to its pre and post deploy commands. It stays null until
    * initializeOperations creates it, and every reader below relies on that. Names with no
    * commands hold an entry with empty strings rather than no entry.
    */
   private HashMap<String, AutoDeployOperation> commandsCache;
   /**
    * Kept as a field so cleanup can unregister the same instance that getTabControl registered.
    */
   OperationsPropertyChangeListener operationsPropertyChangeListener;

   /**
    * Selecting in the left list clears the right list's selection, so at most one list has a
    * selection and the buttons reflect which list is active.
    */
   private class SelectedOperationsListener implements SelectionListener {
      public void widgetSelected(SelectionEvent e) {
         operations.deselectAll();
         selectButton.setEnabled(false);
         deselectButton.setEnabled(true);
         if (selectedOperations.getSelectionCount() > 0) {
            removeButton.setEnabled(true);
         } else {
            removeButton.setEnabled(false);
         }
         // Moving and editing act on a single name, so they are enabled only when exactly one item
         // is selected; with two items selected, UP, DOWN and Edit are disabled while Remove stays
         // on.
         if (selectedOperations.getSelectionCount() == 1) {
            enableUpDown(true);
            editButton.setEnabled(true);
         } else {
            enableUpDown(false);
            editButton.setEnabled(false);
         }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
   }

   /**
    * Mirror of the listener above: a selection in the right list clears the left one and enables
    * Select, and it leaves reordering and editing off because they apply only to the left list.
    */
   private class OperationsListener implements SelectionListener {
      public void widgetSelected(SelectionEvent e) {
         selectedOperations.deselectAll();
         deselectButton.setEnabled(false);
         editButton.setEnabled(false);
         selectButton.setEnabled(true);
         enableUpDown(false);
         if (operations.getSelectionCount() > 0) {
            removeButton.setEnabled(true);
         } else {
            removeButton.setEnabled(false);
         }
      }

      public void widgetDefaultSelected(SelectionEvent e) {
      }
   }

   private class SelectButtonListener implements Listener {
      public void handleEvent(Event event) {
         moveSelectedItems(operations, selectedOperations);
      }
   }

   private class DeselectButtonListener implements Listener {
      public void handleEvent(Event event) {
         moveSelectedItems(selectedOperations, operations);
      }
   }

   /**
    * Appends the selected names to the end of the target list in their source order, then removes
    * them from the source by index; the local array shadows the field of the same name. No
    * selection remains afterwards, so the buttons that depend on one are switched off here.
    */
   private void moveSelectedItems(List from, List to) {
      String[] operations = from.getSelection();

      for (String operation : operations) {
         to.add(operation);
      }

      from.remove(from.getSelectionIndices());
      enableUpDown(false);
      editButton.setEnabled(false);
      removeButton.setEnabled(false);
   }

   /**
    * One listener serves both buttons and tells them apart by the event's widget. It moves the
    * single selected name by one slot and reselects it; at the first or last slot the position is
    * unchanged and nothing happens. With items A, B, C and C selected, DOWN leaves position 2 as
    * it is, while UP removes C and inserts it at 1, giving A, C, B.
    */
   private class UpDownButtonListener implements Listener {
      public void handleEvent(Event event) {
         int oldPosition = selectedOperations.getSelectionIndex();
         String operation =
               selectedOperations.getSelection()[0];
         int newPosition = oldPosition;
         if (event.widget == upButton) {
            if (oldPosition != 0) {
               newPosition--;
            }
         } else {
            if (oldPosition != selectedOperations.getItemCount() - 1) {
               newPosition++;
            }
         }
         if (oldPosition != newPosition) {
            // Removing before inserting keeps the index valid: newPosition is at most itemCount -
            // 1, which is still a legal insert index in the shortened list.
            selectedOperations.remove(oldPosition);
            selectedOperations.add(operation, newPosition);
            selectedOperations.setSelection(newPosition);
         }
      }
   }

   private void enableUpDown(boolean enables) {
      upButton.setEnabled(enables);
      downButton.setEnabled(enables);
   }

   /**
    * Asks for confirmation, then removes the selected names from whichever list has a selection,
    * checking the right list first, and passes the same names to
    * FileDeployOperationsDatabase.remove.
    */
   private class RemoveButtonListener implements Listener {
      public void handleEvent(Event event) {
         Shell shell =
               PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
         boolean confirmed =
               MessageDialog
                     .openConfirm(
                           shell,
                           "Confirm",
                           "This operation will remove the currently selected deploy operation from the workspace. All auto deploy operations associated with the selected operation will be removed for all projects.");
         if (confirmed) {
            String[] ops = null;
            if (operations.getSelectionCount() > 0) {
               ops = operations.getSelection();
               operations.remove(operations.getSelectionIndices());
            } else if (selectedOperations.getSelectionCount() > 0) {
               ops = selectedOperations.getSelection();
               selectedOperations.remove(selectedOperations
                     .getSelectionIndices());
            } else {
               // should not happen
               return;
            }
            doRemoveOperations(ops);
         }
      }

      /**
       * Because of the early return above, this runs only with a non-empty selection taken from
       * one list.
       */
      private void doRemoveOperations(String[] ops) {
         FileDeployOperationsDatabase.remove(ops);
      }
   }

   /**
    * Opens the export wizard in a dialog on the workbench shell; this listener adds nothing to the
    * lists itself.
    */
   private class NewButtonListener implements Listener {
      public void handleEvent(Event event) {
         Shell shell =
               PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
         DeployExportWizard wizard = new DeployExportWizard();
         wizard.setWindowTitle("Export Settings");
         WizardDialog wizardDialog =
               new WizardDialog(shell, wizard);
         wizardDialog.open();
      }
   }

   /**
    * Reacts to changes of the deploy operations property by parsing the old and new values into
    * name arrays and comparing their lengths. A longer new array is treated as additions and a
    * shorter one as deletions. Equal lengths cause no change, even if the names differ.
    */
   private class OperationsPropertyChangeListener
      implements
         IPropertyChangeListener {
      public void propertyChange(PropertyChangeEvent event) {
         if (FileDeployOperationsDatabase.isDeployOperationsProperty(event
               .getProperty())) {
            String[] newOperations =
                  FileDeployOperationsDatabase.extractOperations((String) event
                        .getNewValue());
            String[] oldOperations =
                  FileDeployOperationsDatabase.extractOperations((String) event
                        .getOldValue());
            // With old [A, B] and new [A, B, C] the new array is longer, so the result of
            // getDifference(new, old) is handed to addOperations.
            if (newOperations.length > oldOperations.length) {
               // add operations
               String[] addedOperations =
                     Utilities.getDifference(newOperations, oldOperations);
               addOperations(addedOperations);
            } else if (newOperations.length < oldOperations.length) {
               String[] deletedOperations =
                     Utilities.getDifference(oldOperations, newOperations);
               deleteOperations(deletedOperations);
               // Deleted names are passed to the auto deploy database as well, after both lists
               // have been updated.
               autoDeployOperationsDatabase
                     .deleteAutoDeployOperations(deletedOperations);
            }
         }
      }
   }

   /**
    * One instance is registered on both lists, so opList, tipShell and originalPoint are shared
    * and at most one tip shell from this listener is open at a time. A hover opens a tip for the
    * row under the pointer; pointer motion, key presses or disposal of a list close it.
    */
   private class OperationsHoverListener implements Listener {
      /**
       * Closes the tip when the pointer leaves its label or clicks it. A click on a tip over the
       * left list is turned into a synthetic MenuDetect on that list at the hover point, so the
       * popup menu opens for the row the tip covered.
       */
      private class TipMouseListener implements Listener {
         public void handleEvent(Event event) {
            switch (event.type) {
            case SWT.MouseDown:
            case SWT.MouseExit:
               if (tipShell == null)
                  break;
               tipShell.dispose();
               if (opList.equals(selectedOperations)
                     && event.type == SWT.MouseDown) {
                  // a click on the tip of a selected operation selects it and opens its popup menu
                  Event tipEvent = new Event();
                  tipEvent.x = originalPoint.x;
                  tipEvent.y = originalPoint.y;
                  // originalPoint is in display coordinates, so it is converted back to list
                  // coordinates to find the row. With item height 18 and y 40 the row index is 2;
                  // a point below the last item leaves the current selection as it is.
                  int row =
                        opList.toControl(originalPoint.x, originalPoint.y).y;
                  if (row < opList.getItemHeight() * opList.getItemCount()) {
                     opList.deselectAll();
                     opList.select(row / opList.getItemHeight());
                  }
                  tipEvent.type = SWT.MenuDetect;
                  tipEvent.button = event.button;
                  opList.notifyListeners(SWT.MenuDetect, tipEvent);
               }
               // Cleared so later events on either list or on the label see no open tip.
               tipShell = null;
            }
         }
      }

      private Shell tipShell;
      private Point originalPoint;
      private List opList;

      public void handleEvent(Event event) {
         // Recorded on every event so TipMouseListener knows which list the current tip belongs
         // to.
         opList = (List) event.widget;
         switch (event.type) {
         case SWT.MouseHover:
            FileDeployExportData deployData = getOperation(event);
            if (deployData == null)
               return;
            // A tip still open from an earlier hover is disposed first, so only the newest one
            // remains.
            if (tipShell != null && !tipShell.isDisposed())
               tipShell.dispose();

            Display display = opList.getDisplay();
            tipShell =
                  new Shell(opList.getShell(), SWT.ON_TOP | SWT.NO_FOCUS
                        | SWT.TOOL);
            tipShell.setBackground(display
                  .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
            tipShell.setText("Operation Info");
            FillLayout layout = new FillLayout();
            layout.marginWidth = 2;
            tipShell.setLayout(layout);
            Label label = new Label(tipShell, SWT.NONE);
            label.setForeground(display
                  .getSystemColor(SWT.COLOR_INFO_FOREGROUND));
            label.setBackground(display
                  .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
            // Tips over the left list add the cached pre and post deploy commands; tips over the
            // right list show only the operation's information text.
            if (opList.equals(selectedOperations))
               label.setText(getAutoDeployInformationText(deployData));
            else
               label.setText(deployData.getInformationText());
            label.addListener(SWT.MouseExit, new TipMouseListener());
            label.addListener(SWT.MouseDown, new TipMouseListener());

            // Saved in display coordinates for TipMouseListener, which uses it as the location of
            // the synthetic menu event.
            originalPoint = opList.toDisplay(event.x, event.y);
            Point size = tipShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            Point pos;
            // Below the last row the tip is anchored at the selected row instead, the same row
            // getOperation picked in that case: with item height 18 and selection index 1 the tip
            // starts at y 20. Otherwise it starts one pixel up and to the left of the pointer, so
            // the label lies under the pointer.
            if (event.y > opList.getItemCount() * opList.getItemHeight()) {
               int y = opList.getItemHeight() * opList.getSelectionIndex() + 2;
               pos = opList.toDisplay(event.x, y);
            } else {
               pos = opList.toDisplay(event.x - 1, event.y - 1);
            }
            tipShell.setBounds(pos.x, pos.y, size.x, size.y);
            tipShell.setVisible(true);
            break;
         // Any movement or key press over a list closes the tip, so a tip shows only while the
         // pointer rests.
         case SWT.KeyDown:
         case SWT.MouseMove:
         case SWT.Dispose:
            if (tipShell == null)
               break;
            tipShell.dispose();
            tipShell = null;
         }
      }

      /**
       * Starts from the operation's information text and appends a pre commands section and then a
       * post commands section, each only when the cached command text is not blank. A newline is
       * added before the post section when the text so far does not already end with one.
       */
      private String getAutoDeployInformationText(
            FileDeployExportData deployData) {
         StringBuffer infoText =
               new StringBuffer(deployData.getInformationText());
         String name = deployData.getName();
         AutoDeployOperation autoOp = commandsCache.get(name);
         if (autoOp != null && !autoOp.getPreCommands().trim().isEmpty()) {
            infoText.append("Pre deploy commands: \n    ");
            infoText.append(formCommands(autoOp.getPreCommands()));
         }
         if (autoOp != null && !autoOp.getPostCommands().trim().isEmpty()) {
            if (infoText.charAt(infoText.length() - 1) != '\n')
               infoText.append('\n');
            infoText.append("Post deploy commands: \n    ");
            infoText.append(formCommands(autoOp.getPostCommands()));
         }
         return infoText.toString();
      }

      /**
       * Indents every line after the first by four spaces so multi-line commands line up under the
       * section heading: a, newline, b becomes a, newline, four spaces, b. The trailing trim drops
       * indentation left after a final newline.
       */
      private String formCommands(String commandsText) {
         return commandsText.replaceAll("\n", "\n    ").trim();
      }

      private FileDeployExportData getOperation(Event event) {
         FileDeployExportData data = null;
         List opList = (List) event.widget;
         // Rows are taken as equal-height bands from the top visible item: with item height 18, y
         // 40 and no scrolling the index is 2. Below the last item, the tip only falls back to the
         // selection when exactly one item is selected. Otherwise null is returned and no tip is
         // shown.
         int index = opList.getTopIndex() + event.y / opList.getItemHeight();
         if (index >= opList.getItemCount()) {
            if (opList.getSelectionCount() != 1)
               return data; // overflow
            index = opList.getSelectionIndex();
         }
         String op = opList.getItem(index);
         data = new FileDeployExportData();
         // The list item is the stored operation string; if FileDeployExportData cannot restore
         // it, null is returned and no tip is shown.
         try {
            data.restore(op);
         } catch (Exception e) {
            System.err.println("Failed to restore the operation " + op);
            return null;
         }
         return data;
      }
   }

   /**
    * Used by both the Edit button and the popup menu item. It edits the single selected name,
    * opening the command dialog near the selected row for the button or at the stored popup
    * position for the menu, and stores the returned commands in the cache under that name.
    */
   private class EditSelectedListener extends SelectionAdapter {
      public void widgetSelected(SelectionEvent event) {
         String operation = selectedOperations.getSelection()[0];
         DeployCommandDialog dlg =
               new DeployCommandDialog(selectedOperations.getShell());
         Point location;
         if (event.getSource() instanceof Button) {
            // Horizontally centred on the list and vertically at the top of the selected row,
            // converted to display coordinates: on a list 200 wide with item height 18 and
            // selection index 3 this is the local point (100, 54).
            location =
                  selectedOperations.toDisplay(new Point(selectedOperations
                        .getBounds().width / 2, selectedOperations
                        .getSelectionIndex()
                        * selectedOperations.getItemHeight()));
         } else {
            // Set by the menu detect listener when it shows the menu that holds this item.
            location =
                  (Point) selectedOperations
                        .getData(SELECTED_OPERATIONS_POPUPMENU_POSITION);
         }
         DeployCommandDialog.AutoDeployCommandsPair commandsPair =
               dlg.open(selectedOperations, location, commandsCache
                     .get(operation), getFileDeployInformation(operation));
         // A null result leaves the cached commands for the operation unchanged.
         if (commandsPair != null) {
            AutoDeployOperation op =
                  new AutoDeployOperation(operation, commandsPair
                        .getPreCommands(), commandsPair.getPostCommands());
            commandsCache.put(operation, op);
         }
      }
   }

   /**
    * Restores the stored operation string and returns its information text for the dialog; on a
    * restore failure the error is printed and the text is still read from the same object.
    */
   private String getFileDeployInformation(String operation) {
      FileDeployExportData data = new FileDeployExportData();
      try {
         data.restore(operation);
      } catch (Exception e) {
         System.err.println("Failed to get the file deploy operation "
               + operation);
         e.printStackTrace();
      }
      return data.getInformationText();
   }

   /**
    * Only stores the folder; no widgets exist until getTabControl builds them.
    */
   public AutoDeployPropertyTabPage(TabFolder tabFolder) {
      this.tabFolder = tabFolder;
   }

   /**
    * Removes the deleted names from both lists, since a deleted operation may sit in either one.
    */
   private void deleteOperations(String[] deletedOperations) {
      deleteOperations(operations, deletedOperations);
      deleteOperations(selectedOperations, deletedOperations);
   }

   private void deleteOperations(List ops, String[] deletedOperations) {
      String[] newOps = Utilities.getDifference(ops.getItems(), deletedOperations);
      ops.setItems(newOps);
   }

   /**
    * New names are appended to the right list, not the left one, and each gets an empty-command
    * cache entry so getAutoDeployOperations and the tips find it; an existing entry with the same
    * name is replaced. With items [A, B] and added [C] the list becomes [A, B, C].
    */
   private void addOperations(String[] addedOperations) {
      String[] items = operations.getItems();
      String[] newItems = new String[items.length + addedOperations.length];
      System.arraycopy(items, 0, newItems, 0, items.length);
      System.arraycopy(addedOperations, 0, newItems, items.length,
            addedOperations.length);
      operations.setItems(newItems);
      for (String opName : addedOperations) {
         this.commandsCache.put(opName, new AutoDeployOperation(opName, "", ""));
      }
   }

   /**
    * Builds a three-column grid: labels on the first row, then the left list, a vertical column of
    * buttons and the right list. Lists and buttons are assigned to fields here, so the other
    * methods may run only after this call; it also registers the database listener that cleanup
    * removes.
    */
   public Control getTabControl() {
      Composite composite = new Composite(tabFolder, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.numColumns = 3;
      composite.setLayout(layout);

      new Label(composite, SWT.NONE).setText(AUTO_DEPLOY_OPERATIONS_LABEL);
      // This empty label fills the middle column above the buttons.
      new Label(composite, SWT.NONE);
      new Label(composite, SWT.NONE).setText(FILE_DEPLOY_OPERATIONS_LABEL);

      selectedOperations =
            new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
      GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
      selectedOperations.setLayoutData(gridData);

      Composite buttonsComposite = new Composite(composite, SWT.NONE);
      buttonsComposite.setLayout(new FillLayout(SWT.VERTICAL));
      selectButton = new Button(buttonsComposite, SWT.PUSH);
      selectButton.setText("<< Select <<");
      selectButton.addListener(SWT.Selection, new SelectButtonListener());
      deselectButton = new Button(buttonsComposite, SWT.PUSH);
      deselectButton.setText(">> Deselect >>");
      deselectButton.addListener(SWT.Selection, new DeselectButtonListener());
      // Empty labels in the button column act as spacers in the vertical FillLayout.
      new Label(buttonsComposite, SWT.NONE);

      UpDownButtonListener upDownButtonListener = new UpDownButtonListener();
      upButton = new Button(buttonsComposite, SWT.PUSH);
      upButton.setText("UP");
      upButton.addListener(SWT.Selection, upDownButtonListener);
      downButton = new Button(buttonsComposite, SWT.PUSH);
      downButton.setText("DOWN");
      downButton.addListener(SWT.Selection, upDownButtonListener);
      enableUpDown(false);

      new Label(buttonsComposite, SWT.NONE);

      removeButton = new Button(buttonsComposite, SWT.PUSH);
      removeButton.setText("Remove");
      removeButton.addListener(SWT.Selection, new RemoveButtonListener());
      removeButton.setEnabled(false);
      newButton = new Button(buttonsComposite, SWT.PUSH);
      newButton.setText("New...");
      newButton.addListener(SWT.Selection, new NewButtonListener());
      newButton.setEnabled(true);

      operations = new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
      gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
      operations.setLayoutData(gridData);

      // Though created after the right list, these widgets belong to the button column, so the
      // grid order is unaffected.
      new Label(buttonsComposite, SWT.NONE);
      editButton = new Button(buttonsComposite, SWT.PUSH);
      editButton.setText("Edit...");
      editButton
            .setToolTipText("Edit commands associated with the selected deploy operation.");
      editButton.addSelectionListener(new EditSelectedListener());
      editButton.setEnabled(false);

      selectedOperations.addSelectionListener(new SelectedOperationsListener());
      operations.addSelectionListener(new OperationsListener());
      operationsPropertyChangeListener = new OperationsPropertyChangeListener();
      // Each call registers a new listener and overwrites the field, so cleanup removes only the
      // most recent one.
      FileDeployOperationsDatabase.addListener(operationsPropertyChangeListener);

      createSelectedOperationsPopupMenu();
      createOperationInformationHover();
      return composite;
   }

   /**
    * Routes hover, motion, key and dispose events of both lists to one shared listener, which
    * opens and closes the tips.
    */
   private void createOperationInformationHover() {
      OperationsHoverListener operationsHoverListener =
            new OperationsHoverListener();
      selectedOperations.addListener(SWT.MouseHover, operationsHoverListener);
      selectedOperations.addListener(SWT.MouseMove, operationsHoverListener);
      selectedOperations.addListener(SWT.KeyDown, operationsHoverListener);
      selectedOperations.addListener(SWT.Dispose, operationsHoverListener);
      operations.addListener(SWT.MouseHover, operationsHoverListener);
      operations.addListener(SWT.MouseMove, operationsHoverListener);
      operations.addListener(SWT.KeyDown, operationsHoverListener);
      operations.addListener(SWT.Dispose, operationsHoverListener);
   }

   /**
    * Builds a fresh menu on each detect event while the left list has a selection, disposing the
    * previous one first so menus do not accumulate, and records the event's position for
    * EditSelectedListener.
    */
   private void createSelectedOperationsPopupMenu() {
      selectedOperations.addMenuDetectListener(new MenuDetectListener() {
         private Menu menu;

         public void menuDetected(MenuDetectEvent e) {
            if (selectedOperations.getSelectionCount() > 0) {
               if (menu != null && !menu.isDisposed()) {
                  menu.dispose();
               }
               menu = createSelectedOperationMenu();
               menu.setVisible(true);
               selectedOperations.setData(
                     SELECTED_OPERATIONS_POPUPMENU_POSITION, new Point(e.x,
                           e.y));
            }
         }
      });
   }

   /**
    * Edit Command is enabled only for a single selection, matching the Edit button; Deselect moves
    * every selected name to the right list.
    */
   private Menu createSelectedOperationMenu() {
      Menu menu = new Menu(selectedOperations);
      MenuItem editItem = new MenuItem(menu, SWT.NONE);
      editItem.setText("Edit Command...");
      if (selectedOperations.getSelectionCount() == 1) {
         editItem.setEnabled(true);
      } else {
         editItem.setEnabled(false);
      }
      editItem.addSelectionListener(new EditSelectedListener());
      new MenuItem(menu, SWT.SEPARATOR);
      MenuItem deselectItem = new MenuItem(menu, SWT.NONE);
      deselectItem.setText("Deselect");
      deselectItem.addSelectionListener(new SelectionListener() {
         public void widgetDefaultSelected(SelectionEvent e) {
         }

         public void widgetSelected(SelectionEvent e) {
            moveSelectedItems(selectedOperations, operations);
         }
      });
      return menu;
   }

   /**
    * Returns the left list's names in their displayed order, which the UP and DOWN buttons
    * control.
    */
   public String[] getSelectedOperations() {
      return selectedOperations.getItems();
   }

   public List getSelectedOperationsList() {
      return selectedOperations;
   }

   public List getOperationsList() {
      return operations;
   }

   /**
    * These setters replace the items but do not touch the command cache.
    */
   public void setOperationsList(String[] ops) {
      operations.setItems(ops);
   }

   public void setSelectedOperationsList(String[] ops) {
      selectedOperations.setItems(ops);
   }

   /**
    * Unregisters the listener added in getTabControl; until then the lists keep receiving database
    * updates.
    */
   public void cleanup() {
      FileDeployOperationsDatabase
            .removeListener(operationsPropertyChangeListener);
   }

   /**
    * Looks up each left-list name in the command cache in display order; a name with no cache
    * entry yields a null element. Requires initializeOperations to have created the cache.
    */
   public AutoDeployOperation[] getAutoDeployOperations() {
      String[] selectedOps = getSelectedOperations();
      ArrayList<AutoDeployOperation> autoDeployOperations = new ArrayList<AutoDeployOperation>();
      for (String op : selectedOps) {
         autoDeployOperations.add(commandsCache.get(op));
      }
      return autoDeployOperations
            .toArray(new AutoDeployOperation[autoDeployOperations.size()]);
   }

   /**
    * Fills the lists from the operation names and the database's chosen names, then seeds the
    * cache. With all names [A, B, C] and chosen [B], the right list gets Utilities.getDifference
    * of the two and the left list gets [B]; a null chosen array puts all names in the right list
    * and leaves the left list untouched.
    */
   public void initializeOperations(AutoDeployOperationsDatabase database) {
      String[] allOps = FileDeployOperationsDatabase.getOperationNames();
      String[] selectedOps = database.getAutoDeployOperationNames();
      if (selectedOps == null) {
         setOperationsList(allOps);
      } else {
         setOperationsList(Utilities.getDifference(allOps, selectedOps));
         setSelectedOperationsList(selectedOps);
      }
      autoDeployOperationsDatabase = database;
      commandsCache = new HashMap<String, AutoDeployOperation>();
      // Commands stored in the database go in first, then every known name still missing gets
      // empty commands, so stored commands are never overwritten by the defaults.
      AutoDeployOperation[] autoDeployOperations =
            database.getAutoDeployOperations();
      for (AutoDeployOperation op : autoDeployOperations) {
         commandsCache.put(op.getName(), op);
      }
      for (String opName : allOps) {
         if (!commandsCache.containsKey(opName)) {
            commandsCache.put(opName, new AutoDeployOperation(opName, "", ""));
         }
      }
   }
}
