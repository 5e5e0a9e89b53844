/*
 * Builds a label and a check box in a parent that must use a GridLayout, and maps the box's state
 * to and from the strings "true" and "false". The constructor's initial value goes through
 * setValue, and getValue reads the box on the display thread so it can be called from other
 * threads.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

public class BooleanOption extends WBOption {

	Button checkButton;

	public BooleanOption(Composite composite, String labelValue, String id, String initialValue) {
		super(id);

		Label label = new Label(composite, SWT.NONE);
		label.setText(labelValue);

		checkButton = new Button(composite, SWT.CHECK);
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		GridLayout parentLayout = (GridLayout) composite.getLayout();
		// The check box takes every column but the label's, so a three-column parent gives it two;
		// the cast fails if the parent's layout is not a GridLayout.
		gd.horizontalSpan = parentLayout.numColumns - 1;
		checkButton.setLayoutData(gd);
		checkButton.setText("Set option");

		setValue(initialValue);
	}

	public Widget getWidget() {
		return checkButton;
	}

	@Override
	public void setValue(String value) {
		// Null, empty, "false" in any case and "0" clear the box; any other text checks it, so
		// "no" gives a checked box.
		if ((value == null) || (value.isEmpty()) || (value.equalsIgnoreCase("false")) || (value.equals("0"))) {
			checkButton.setSelection(false);
		} else {
			checkButton.setSelection(true);
		}
	}

	@Override
	public String getValue() {
		final String[] result = new String[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				result[0] = checkButton.getSelection() ? "true" : "false";
			}
		});
		return result[0];
	}
}
