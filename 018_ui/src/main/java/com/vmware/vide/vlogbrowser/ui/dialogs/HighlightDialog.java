/*
 * Collects a keyword and tells a LogTableViewer either to highlight it or to clear all
 * highlighting. Each Highlight or Unhighlight press stores the typed text in the viewer and sets
 * the viewer's highlight button label to the opposite action: after Highlight it reads
 * Unhighlight, and after Unhighlight it reads Highlight. The dialog stays open until Close.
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
 * This class provides the input form to capture highlight string.
 * 
 */
public class HighlightDialog extends Dialog {
	// constants
	public static final String DIALOG_TITLE = "Highlight a keyword";
	public static final String HIGHLIGHT_LABEL = "Highlight";
	public static final String CLEAR_LABEL = "Unhighlight";
	public static final String CLOSE_ALIAS_LABEL = "Close";
	public static final String DIALOG_MESSAGE = "Enter a keyword and click 'Highlight'";
	public static final String TEXT_INPUT_LABEL = "Highlight keyword: ";
	public static final int HIGHLIGHT_BTN_ID = 1025;
	public static final int CLEAR_BTN_ID = 1026;

	// fields
	private String highlightKeyword;
	private Text txtInput;
	
	// reference to LogTableViewer
	private LogTableViewer myLogTableViewer;

	// constructors
	public HighlightDialog(Shell parentShell, String highlightKeyword, 
				LogTableViewer logTableViewer) {
		super(parentShell);
		// A null keyword becomes empty so that the text box can be filled with it directly.
		if (highlightKeyword == null) {
			this.highlightKeyword = "";
		} else {
			this.highlightKeyword = highlightKeyword;
		}

		// store reference to caller to communicate highlight text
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
		txtInput.setText(highlightKeyword);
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
		// Highlight is made the default button, so Enter runs it.
		createButton(parent, HIGHLIGHT_BTN_ID, HIGHLIGHT_LABEL, true);
		createButton(parent, CLEAR_BTN_ID, CLEAR_LABEL, false);
		createButton(parent, IDialogConstants.CLOSE_ID, CLOSE_ALIAS_LABEL,
				false);
	}

	@Override
	protected void buttonPressed(int buttonType) {
		// Only the Close id closes the dialog; ids other than these three buttons are ignored.
		if (buttonType == IDialogConstants.CLOSE_ID) {
			// on the Close button, just normal dialog process
			super.cancelPressed();

		} else if ((buttonType == HIGHLIGHT_BTN_ID)
				|| (buttonType == CLEAR_BTN_ID)) {
			// for other buttons, process the input
			highlightKeyword = txtInput.getText();
			// set highlight string in caller
			myLogTableViewer.setTxtHighlightStr(highlightKeyword);
			// The text is stored in the viewer for both buttons, so Unhighlight keeps the typed
			// keyword in the viewer while it removes the highlights.
			if (buttonType == HIGHLIGHT_BTN_ID) {
				// on Highlight, set button label and highlight keyword
				myLogTableViewer.setBtnHighlightStr(CLEAR_LABEL);
				// An empty keyword is passed on as typed, which is the same value Unhighlight
				// sends.
				myLogTableViewer.highlight(highlightKeyword);
				
			} else if (buttonType == CLEAR_BTN_ID) {
				// on Clear, set button label and clear all highlights
				myLogTableViewer.setBtnHighlightStr(HIGHLIGHT_LABEL);
				// Clearing works by highlighting the empty string.
				myLogTableViewer.highlight("");
			}
		}
	}

	/**
	 * Returns the constructor's keyword, empty for null, until Highlight or Unhighlight reads the
	 * box.
	 */
	public String getHighlightKeyword() {
		return (highlightKeyword);
	}
}
