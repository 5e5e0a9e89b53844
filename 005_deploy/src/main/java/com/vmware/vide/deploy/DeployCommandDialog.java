/*
 * Shows a modal SWT dialog for editing the pre and post deploy commands of an auto deploy
 * operation as multi-line text. open builds a new shell, fills the text fields from the operation
 * and runs its own event loop until the shell is disposed. OK stores both texts in an
 * AutoDeployCommandsPair and Cancel sets the result to null, which open then returns. A Details
 * button shows or hides a read-only text with the operation details and resizes the window by the
 * change in preferred size.
 */
package com.vmware.vide.deploy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeployCommandDialog extends Dialog {
	/**
	 * The ampersand marks the mnemonic letter; the Details button switches between these two
	 * labels as the details are shown and hidden.
	 */
	public static final String DETAILS_BUTTON_LABEL = "&Details>>";
	public static final String CLOSE_DETAILS_BUTTON_LABEL = "<<&Close Details";
	/**
	 * Result of open: set by OK, set to null by Cancel, otherwise left as it was.
	 */
	private AutoDeployCommandsPair returnValue;
	private Shell shell;
	private Text preCommands;
	private Text postCommands;
	/**
	 * Kept from open so the Details button listener can fill its text control whenever it is
	 * pressed.
	 */
	private String operationDetails;
	
	/**
	 * The constructor is private, so only the dialog creates pairs; each string holds the raw
	 * multi-line text, not split into separate commands.
	 */
	public class AutoDeployCommandsPair
	{
		private String preCommands;
		private String postCommands;
		private AutoDeployCommandsPair(String pre, String post)
		{
			this.preCommands = pre;
			this.postCommands = post;
		}
		public String getPreCommands()
		{
			return preCommands;
		}
		public String getPostCommands()
		{
			return postCommands;
		}
	}
	
	/**
	 * True while detailInfo exists; the Details button flips it each time it is pressed.
	 */
	private boolean showDetails = false;
	private Text detailInfo;
	
	/**
	 * The shell argument specifies the parent shell for the dialog
	 * 
	 * @param shell
	 *            the shell for this dialog
	 */
	public DeployCommandDialog(Shell shell) {
		// Application modal blocks input to the other windows of the application, and RESIZE lets
		// the user enlarge the command fields.
		super(shell, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		// Set defaults for this dialog
		this.setText("Deploy Commands");
	}

	/**
	 * 
	 * @param location - the location for the dialog
	 * @param autoOp - the auto deploy operation
	 * @param opDetails - the details text of the operation
	 * @return the edited commands, or null if the dialog was canceled
	 */
	public AutoDeployCommandsPair open(List opList, Point location, AutoDeployOperation autoOp, String opDetails) {
		// Stored before the contents are built because the Details listener reads it later.
		operationDetails = opDetails;
		Shell parent = getParent();
		// A new shell is made on each call, so the dialog can be opened again after an earlier
		// shell was disposed.
		shell = new Shell(parent, getStyle());
		
		// Set the location
		shell.setLocation(location.x, location.y);
		
		// Set the name of the shell
		shell.setText(getText());
		
		// Create the contents
		createContents(shell, autoOp);
		
		// Show the dialog
		shell.open();
		// Nested event loop: open blocks here until OK, Cancel or the window close button disposes
		// the shell, then returns returnValue.
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Return the status
		return returnValue;
		
	}

	/*
	 * Create the contents of this dialog
	 */
	private void createContents(final Shell shell, final AutoDeployOperation autoOp) {
		// One column holds, in order, a header row with the operation name and Details button, the
		// pre and post command areas that grow with the window, and a row of buttons.
		shell.setLayout(new GridLayout(1, false));
		
		// Create the composite for the label and details button
		Composite operationComposite = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		operationComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		final Label opLabel = new Label(operationComposite, SWT.NONE);
		opLabel.setLayoutData(data);
		opLabel.setText("Deploy operation: " + autoOp.getName());
		
		final Button detailButton = new Button(operationComposite, SWT.PUSH);
		detailButton.setText(DETAILS_BUTTON_LABEL);
		detailButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The current size and the preferred size are taken before the change so the
				// window grows or shrinks only by the difference and keeps any size the user set:
				// a 400x300 window with preferred 380x280 becoming 380x340 ends at 400x360.
				Point dialogSize = shell.getSize();
				Point oldSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				if(showDetails)
				{
					// Need to close them
					if(detailInfo != null)
						detailInfo.dispose();
					detailButton.setText(DETAILS_BUTTON_LABEL);
					showDetails = false;
				}
				else
				{
					// Need to show them
					detailButton.setText(CLOSE_DETAILS_BUTTON_LABEL);
					// The details text is created anew each time it is shown and disposed when
					// hidden.
					detailInfo = new Text(operationComposite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
					detailInfo.setText(operationDetails);
					GridData data = new GridData();
					// Spanning both columns puts the details on a row of their own under the label
					// and button.
					data.horizontalSpan = 2;
					detailInfo.setLayoutData(data);
					showDetails = true;
					// Laying out again places the new text before the new preferred size is
					// computed below.
					operationComposite.layout();
				}
				// Compute the width and height changed
				Point newSize = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				// Set the new size with new details
				shell.setSize(new Point(dialogSize.x + (newSize.x - oldSize.x), 
						                dialogSize.y + (newSize.y - oldSize.y)));
			}
		});
				
		// Create the composite
		Composite preCommandsComposite = new Composite(shell, SWT.NONE);
		preCommandsComposite.setLayout(new GridLayout(1, false));
		preCommandsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label preCommandsLabel = new Label(preCommandsComposite, SWT.NONE);
		preCommandsLabel.setText("Pre deploy commands");
		preCommandsLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		this.preCommands = new Text(preCommandsComposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		this.preCommands.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Text.setText rejects null, so the operation's command strings must not be null here.
		this.preCommands.setText(autoOp.getPreCommands());
		
		Composite postCommandsComposite = new Composite(shell, SWT.NONE);
		postCommandsComposite.setLayout(new GridLayout(1, false));
		postCommandsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label postCommandsLabel = new Label(postCommandsComposite, SWT.NONE);
		postCommandsLabel.setText("Post deploy commands");
		postCommandsLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		this.postCommands = new Text(postCommandsComposite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		this.postCommands.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.postCommands.setText(autoOp.getPostCommands());

		Composite buttonsComposite = new Composite(shell, SWT.NONE);
		// Three columns put Clear All, OK and Cancel on one row.
		buttonsComposite.setLayout(new GridLayout(3, false));
		final Button clearAll = new Button(buttonsComposite, SWT.PUSH);
		clearAll.setText("Clear All");
		clearAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Only empties the fields; nothing reaches the caller until OK is pressed.
				preCommands.setText("");
				postCommands.setText("");
			}
		});
		Button ok = new Button(buttonsComposite, SWT.PUSH);
		ok.setText("  OK  ");
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Both texts are read before close because the Text widgets are disposed with the
				// shell.
				returnValue = new AutoDeployCommandsPair(getPreDeployCommands(), getPostDeployCommands());
				shell.close();
			}
		});

		Button cancel = new Button(buttonsComposite, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Null tells the caller the dialog was canceled.
				returnValue = null;
				shell.close();
			}
		});
		
		// Four extra lines of height give the command fields room beyond their preferred size: a
		// preferred height of 200 with a 15 pixel line height gives 260.
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		size.y += postCommands.getLineHeight() * 4;
		shell.setSize(size);
	}
	private String getPreDeployCommands()
	{
		return this.preCommands.getText();
	}
	private String getPostDeployCommands()
	{
		return this.postCommands.getText();
	}
}
