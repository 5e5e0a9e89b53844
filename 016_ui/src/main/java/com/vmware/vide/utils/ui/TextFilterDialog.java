/*
 * Builds a top-level Shell on the default display with a filter field, regular-expression and
 * match-case checkboxes, and OK and Cancel buttons. open runs a nested event loop until a button
 * disposes the shell. OK copies the trimmed text and both checkbox states into fields that the
 * getters return afterwards; Cancel leaves those fields as the setters last stored them. Match
 * case is disabled while the regex box is checked, and this is re-evaluated on open and on each
 * regex toggle. The setters must be called before open, because the widgets are gone once the
 * shell is disposed.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextFilterDialog {

	private Text	filterText;
	private Button	regExButton;
	private Button	matchCaseButton;

	private String	filterValue;
	private boolean	regExEnabled;
	private boolean	matchCaseEnabled;

	private boolean	cancelled;

	private Shell	shell;

	public TextFilterDialog(Composite parent) {
		Display myDisplay = Display.getDefault();
		shell = new Shell(myDisplay);
		// Three columns: the label or a spacer goes in the first, and the field or a checkbox
		// spans the other two. OK and Cancel share the last row after a spacer.
		shell.setLayout(new GridLayout(3, false));
		shell.setText("Filter"); //$NON-NLS-1$
		// pack at the end resizes the shell to its preferred size, so only the 120,120 location
		// survives from these bounds.
		shell.setBounds(120, 120, 400, 250);

		Label label = new Label(shell, SWT.NONE);
		label.setText("Filter &string:"); //$NON-NLS-1$

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);

		Text text = new Text(shell, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// Keeps pack from sizing the field narrower than 300 pixels.
		gd.minimumWidth = 300;
		gd.horizontalSpan = 2;
		text.setLayoutData(gd);

		this.filterText = text;

		// The empty label fills the first column, so the checkbox lines up under the field.
		new Label(shell, SWT.NONE);

		regExButton = new Button(shell, SWT.CHECK);
		regExButton.setText("Use regular &expression"); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		regExButton.setLayoutData(gd);

		regExButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				setMatchCaseEnabled();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		new Label(shell, SWT.NONE);

		matchCaseButton = new Button(shell, SWT.CHECK);
		matchCaseButton.setText("Match &case"); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		matchCaseButton.setLayoutData(gd);

		new Label(shell, SWT.NONE);

		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("   &OK   "); //$NON-NLS-1$

		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("  &Cancel  "); //$NON-NLS-1$

		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Values are read before dispose, since the widgets cannot be queried afterwards.
				// For example, "  foo " is stored as "foo".
				filterValue = filterText.getText().trim();
				regExEnabled = regExButton.getSelection();
				matchCaseEnabled = matchCaseButton.getSelection();
				shell.dispose();
			}
		});

		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				shell.dispose();
				cancelled = true;
			}
		});

		shell.pack();
	}

	public boolean open() {
		this.cancelled = false;
		// setSelection from setRegExEnabled fires no selection event, so the match-case rule is
		// applied here for any preset state.
		setMatchCaseEnabled();
		shell.open();

		// Blocks the caller and dispatches events, sleeping when none are pending, until OK or
		// Cancel disposes the shell.
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}

		// True unless Cancel set the flag.
		return !cancelled;
	}

	/**
	 * null clears the stored value but leaves the field's current text in place.
	 */
	public void setFilterValue(String value) {
		this.filterValue = value;

		if (value != null) {
			filterText.setText(value);
		}
	}

	public void setRegExEnabled(boolean value) {
		this.regExEnabled = value;
		regExButton.setSelection(value);
	}

	public void setMatchCaseEnabled(boolean value) {
		this.matchCaseEnabled = value;
		matchCaseButton.setSelection(value);
	}

	public String getFilterValue() {
		return filterValue;
	}

	public boolean isRegExEnabled() {
		return regExEnabled;
	}

	public boolean isMatchCaseEnabled() {
		return matchCaseEnabled;
	}

	// Match case is only available when regular expressions are not used
	private void setMatchCaseEnabled() {
		// Disabling the checkbox keeps its selection, so isMatchCaseEnabled can still report true
		// after OK with the regex box checked.
		matchCaseButton.setEnabled(!regExButton.getSelection());
	}

}
