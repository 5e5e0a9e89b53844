/*
 * A JFace title-area dialog that shows an auto deploy operation's details read-only and lets the
 * user edit its pre-deploy and post-deploy command text. createDialogArea builds an information
 * group and two editable text groups, seeded from the AutoDeployOperationData given to the
 * constructor. buttonPressed copies the edited text into fields only when OK is pressed, so the
 * getters hold values only after the dialog was closed with OK. Clear All empties both text areas
 * and leaves the dialog open. Each text widget is tagged with a "name" data entry set to one of
 * the public name constants.
 */
package com.vmware.vide.deploy;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * class AutoDeployCommandDialog
 * 
 * This class is for getting the pre-deploy and the post-deploy commands for an
 * auto deploy operation. Utility support is also provided to manipulate the
 * dialog content, such as deleting all the commands text.
 */

public class AutoDeployCommandDialog extends TitleAreaDialog {
   public static final String PRE_COMMANDS_GROUP_NAME = "Pre-deploy commands";
   public static final String PRE_COMMANDS_TEXT_NAME = "PreCommandsText";
   public static final String POST_COMMANDS_GROUP_NAME = "Post-deploy commands";
   public static final String POST_COMMANDS_TEXT_NAME = "PostCommandsText";
   public static final String OPERATION_INFORMATION_TEXT_NAME = "OperationInformationText";

   /**
    * The information text area grows to fit up to this many lines; beyond that its height is
    * capped and the scroll bars show the rest.
    */
   private static final int MAX_INFORMATION_TEXT_LINES = 4;
   private static final int DEFAULT_EDIT_TEXT_LINES = 5;
   private static final String CLEAR_ALL_LABEL = "&Clear All";
   /**
    * CLIENT_ID is the first id JFace leaves for client-defined buttons, so this id cannot clash
    * with OK or Cancel.
    */
   private static final int CLEAR_ALL_ID = IDialogConstants.CLIENT_ID;
   private static final String CLEAR_ALL_BUTTON_DESC =
         "Clear commands in the pre-commands and the post-commands text area.";

   private AutoDeployOperationData data;
   private Text preCommandsText;
   private Text postCommandsText;
   private Text operationInformationText;
   /**
    * These fields are set only in the OK branch of buttonPressed, so they stay null after Cancel
    * or while the dialog is still open.
    */
   private String preCommands;
   private String postCommands;

   public AutoDeployCommandDialog(Shell parentShell, AutoDeployOperationData data) {
      super(parentShell);
      this.data = data;
   }

   @Override
   protected Control createContents(Composite parent) {
      // The superclass call must run first because it creates the title area and the shell
      // contents; setTitle needs that title area to exist.
      Control control = super.createContents(parent);
      setTitle("Edit Commands for Auto Deploy Operation");
      getShell().setText("Edit Commands");
      return control;
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      // The superclass returns the composite that sits below the title area, and the dialog's own
      // widgets are nested inside it.
      Composite comp = (Composite) super.createDialogArea(parent);
      Composite composite = new Composite(comp, SWT.NONE);
      composite.setLayout(new GridLayout(1, false));
      composite.setFont(comp.getFont());
      GridData gd = new GridData(GridData.FILL_BOTH);
      gd.horizontalSpan = 1;
      composite.setLayoutData(gd);
      createInformationGroup(composite);
      // The command strings may be null; createTextEditGroup turns null into an empty text area.
      preCommandsText =
            createTextEditGroup(composite, PRE_COMMANDS_GROUP_NAME, data.getPreCommands(),
                  PRE_COMMANDS_TEXT_NAME);
      postCommandsText =
            createTextEditGroup(composite, POST_COMMANDS_GROUP_NAME, data.getPostCommands(),
                  POST_COMMANDS_TEXT_NAME);

      return composite;
   }

   /**
    * Create the group for showing the deploy information.
    * 
    * @param parent
    *           The parent
    */
   private void createInformationGroup(Composite parent) {
      Group group = createGroup(parent, "File Deploy Information", 1, 1, GridData.FILL_BOTH);
      Composite comp = createComposite(group, 1, 1, GridData.FILL_BOTH);
      Label label = new Label(comp, SWT.NONE);
      label.setText("File deploy operation: " + data.getName());
      label.setFont(comp.getFont());

      comp = createComposite(group, 1, 1, GridData.FILL_BOTH);
      GridData gd = new GridData(GridData.FILL_BOTH);

      String infoText = data.getInformationText();

      operationInformationText =
            new Text(comp, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.READ_ONLY);
      operationInformationText.setFont(comp.getFont());
      operationInformationText.setData("name", OPERATION_INFORMATION_TEXT_NAME);
      operationInformationText.setBackground(comp.getDisplay().getSystemColor(
            SWT.COLOR_INFO_BACKGROUND));
      // split drops trailing empty strings, so trailing blank lines are not counted. Six lines
      // give a height hint of four line heights and the area scrolls; three lines set no hint, and
      // the area sizes to its content.
      if (infoText.split("\n").length > MAX_INFORMATION_TEXT_LINES) {
         gd.heightHint =
               operationInformationText.getLineHeight()
                     * (MAX_INFORMATION_TEXT_LINES);
      }
      operationInformationText.setLayoutData(gd);
      operationInformationText.setText(infoText);
   }

   /**
    * Builds a titled group with a grid of the given column count, spanning hspan cells with the
    * given fill style and taking its font from the parent.
    */
   private Group createGroup(Composite parent, String text, int columns, int hspan, int fill) {
      Group g = new Group(parent, SWT.NULL);
      g.setLayout(new GridLayout(columns, false));
      g.setText(text);
      g.setFont(parent.getFont());
      GridData gd = new GridData(fill);
      gd.horizontalSpan = hspan;
      g.setLayoutData(gd);

      return g;
   }

   /**
    * Returns the Text widget so the caller keeps a reference, which it later reads on OK and
    * empties on Clear All.
    */
   private Text createTextEditGroup(Composite parent, String groupName, String initialText,
         String textName) {

      Group group = createGroup(parent, groupName, 1, 1, GridData.FILL_BOTH);
      Text text = new Text(group, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
      text.setFont(group.getFont());
      GridData gd = new GridData(GridData.FILL_BOTH);

      // The font is set just above because getLineHeight depends on it; measuring before setFont
      // would size the area for the wrong font.
      gd.heightHint = text.getLineHeight() * DEFAULT_EDIT_TEXT_LINES; // create
                                                                      // 5 lines
                                                                      // text
                                                                      // edit
      text.setLayoutData(gd);
      if (initialText != null) {
         text.setText(initialText);
      } else {
         text.setText("");
      }

      text.setData("name", textName);

      return text;
   }

   private Composite createComposite(Composite parent, int columns, int hspan, int fill) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout(columns, false));
      composite.setFont(parent.getFont());
      GridData gd = new GridData(fill);
      gd.horizontalSpan = hspan;
      composite.setLayoutData(gd);

      return composite;
   }

   /* Create the dialog buttons. */
   @Override
   protected void createButtonsForButtonBar(org.eclipse.swt.widgets.Composite parent) {
      // OK is created as the default button, so pressing Enter in the dialog triggers it.
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
      // Pressing Clear All reaches buttonPressed with CLEAR_ALL_ID, which the JFace base class
      // would otherwise ignore.
      Button b = createButton(parent, CLEAR_ALL_ID, CLEAR_ALL_LABEL, false);
      b.setToolTipText(CLEAR_ALL_BUTTON_DESC);
   }

   /* Process the button pressing action. */
   protected void buttonPressed(int buttonId) {
      // The text is read before okPressed because okPressed closes the dialog and disposes its
      // widgets; calling getText afterwards would throw.
      if (buttonId == IDialogConstants.OK_ID) {
         this.preCommands = preCommandsText.getText();
         this.postCommands = postCommandsText.getText();
         okPressed();
      } else if (buttonId == IDialogConstants.CANCEL_ID) {
         cancelPressed();
      } else if (buttonId == CLEAR_ALL_ID) {
         preCommandsText.setText("");
         postCommandsText.setText("");
      }
   }

   /**
    * Returns null unless the dialog was closed with OK.
    */
   public String getPreCommands() {
      return this.preCommands;
   }

   public String getPostCommands() {
      return this.postCommands;
   }
}
