/*
 * Builds two multi-line text groups, one for the pre-deploy and one for the post-deploy commands,
 * each seeded from the shared operation data. A modify listener on each box writes every change
 * back into that data, so any holder of the same object sees the current text without a separate
 * save step.
 */
package com.vmware.vide.deploy;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for the pre-deploy and post-deploy commands of an operation; edits go straight into
 * the operation data.
 */
public class WizardDeployEditCommandPage extends WizardPage {
   /**
    * The wizard's own operation data, changed in place by this page.
    */
   private final AutoDeployOperationData data;

   public WizardDeployEditCommandPage(String pageName, AutoDeployOperationData data) {
      super(pageName);
      this.data = data;
      setTitle("Edit Commands for Auto Deploy Operation");
      setDescription("Commands run on the target in the destination folder before and after the files are copied.");
   }

   private Text createTextEditGroup(Composite parent, String groupName, String initialText, String textName) {
      Group group = new Group(parent, SWT.NULL);
      group.setLayout(new GridLayout(1, false));
      group.setText(groupName);
      group.setLayoutData(new GridData(GridData.FILL_BOTH));
      Text text = new Text(group, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
      GridData gd = new GridData(GridData.FILL_BOTH);
      // About five lines tall at the text's line height; FILL_BOTH lets it grow with the page.
      gd.heightHint = text.getLineHeight() * 5;
      text.setLayoutData(gd);
      // Set before the caller attaches its listener, so seeding writes nothing back and a null
      // command stays null until edited.
      text.setText(initialText == null ? "" : initialText);
      // Tags the widget with the same name constant the command dialog uses.
      text.setData("name", textName);
      return text;
   }

   @Override
   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout(1, false));
      composite.setFont(parent.getFont());
      final Text pre = createTextEditGroup(composite, AutoDeployCommandDialog.PRE_COMMANDS_GROUP_NAME,
            data.getPreCommands(), AutoDeployCommandDialog.PRE_COMMANDS_TEXT_NAME);
      // Each change replaces the whole pre-command string in the data.
      pre.addModifyListener(e -> data.setPreCommands(pre.getText()));
      final Text post = createTextEditGroup(composite, AutoDeployCommandDialog.POST_COMMANDS_GROUP_NAME,
            data.getPostCommands(), AutoDeployCommandDialog.POST_COMMANDS_TEXT_NAME);
      post.addModifyListener(e -> data.setPostCommands(post.getText()));
      setControl(composite);
   }
}
