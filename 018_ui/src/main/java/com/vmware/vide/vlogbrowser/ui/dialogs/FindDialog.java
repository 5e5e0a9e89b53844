/*
 * Collects a keyword and passes it to a LogTableViewer to search for the next match or for all
 * matches. The dialog stays open between searches, so repeated Find next presses step through the
 * log; only Close or Cancel ends it, and getFindKeyword then returns the last text read from the
 * box.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs;

import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class provides the input form to capture a keyword to find log
 * entries.
 * 
 */
public class FindDialog extends Dialog {
	// constants
	public static final String DIALOG_TITLE = "Find by keyword";
	public static final String FIND_NEXT_LABEL = "Find next...";
	public static final String FIND_ALL_LABEL = "Find All";
	public static final String CLOSE_ALIAS_LABEL = "Close";
	public static final String DIALOG_MESSAGE = "Enter a keyword and click 'Find next...'";
	public static final String TEXT_INPUT_LABEL = "Keyword: ";
	public static final int FIND_NEXT_BTN_ID = 1025;
	public static final int FIND_ALL_BTN_ID = 1026;

	// fields
	private String findKeyword;
	private Text txtInput;
	private LogTableViewer myLogTableViewer;

	// constructors
	public FindDialog(Shell parentShell, String findKeyword,
			LogTableViewer logTableViewer) {
		super(parentShell);
		// A null keyword becomes empty so that the text box can be filled with it directly.
		if (findKeyword == null) {
			this.findKeyword = "";
		} else {
			this.findKeyword = findKeyword;
		}

		this.myLogTableViewer = logTableViewer;
	}

	// override parent class methods
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = new GridLayout(2, false);
		composite.setLayout(gridLayout);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = SWT.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.heightHint = 30;
		Label message = new Label(composite, SWT.NONE);
		message.setLayoutData(gridData);
		message.setText(DIALOG_MESSAGE);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 250;
		Label label = new Label(composite, SWT.NONE);
		label.setText(TEXT_INPUT_LABEL);
		txtInput = new Text(composite, SWT.BORDER);
		txtInput.setText(findKeyword);
		txtInput.setLayoutData(gridData);

		return composite;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Find next is made the default button, so Enter runs it.
		createButton(parent, FIND_NEXT_BTN_ID, FIND_NEXT_LABEL, true);
		createButton(parent, FIND_ALL_BTN_ID, FIND_ALL_LABEL, false);
		createButton(parent, IDialogConstants.CLOSE_ID, CLOSE_ALIAS_LABEL,
				false);
	}

	@Override
	protected void buttonPressed(int buttonType) {
		// Cancel and Close both end the dialog with the cancel return code.
		if (buttonType == IDialogConstants.CANCEL_ID) {
			super.cancelPressed();

		} else if (buttonType == IDialogConstants.CLOSE_ID) {
			super.cancelPressed();

		} else {
			// process the text box
			findKeyword = txtInput.getText();
			// Empty text does nothing and keeps the dialog open, but findKeyword has already been
			// overwritten, so getFindKeyword returns the empty text.
			if ((findKeyword == null) || (findKeyword.length() <= 0)) {
				return;
			}
			// The keyword is handed over before each search, so editing the box between presses
			// changes what the next search looks for.
			myLogTableViewer.setFindKeyword(findKeyword);
			if (buttonType == FIND_NEXT_BTN_ID) {
				myLogTableViewer.findNext();
			} else if (buttonType == FIND_ALL_BTN_ID) {
				myLogTableViewer.findAll();
			}
		}
	}

	/**
	 * Returns the constructor's keyword, empty for null, until a search button is pressed, and
	 * after that the last text read from the box.
	 */
	public String getFindKeyword() {
		return (findKeyword);
	}
}
