/*
 * Builds a label, a text field and a browse button in the parent for choosing a directory path.
 * Typing in the field and picking a folder both change the text, and each change is passed on
 * through notifyModifyListeners; getValue reads the text on the display thread.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class DirectoryOption extends WBOption {

	String value;

	Text text;

	Button browse;

	public DirectoryOption(final Composite composite, String labelValue, String id) {
		super(id);

		Label label = new Label(composite, SWT.NONE);
		label.setText(labelValue);

		text = new Text(composite, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		text.setLayoutData(gd);
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				notifyModifyListeners(e);
			}
		});

		browse = new Button(composite, SWT.PUSH);
		browse.setText(" ... ");
		browse.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(composite.getShell());
				// The dialog opens at whatever path is currently typed in the field.
				dlg.setFilterPath(text.getText());
				String f = dlg.open();
				// A null result means the dialog was cancelled, and the field stays as it was.
				if (f == null) {
					return;
				}

				// Setting the text fires the modify listener, so a folder picked here is reported
				// just like typed input.
				String dirPath = dlg.getFilterPath();
				text.setText(dirPath);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// Nothing to do for now
			}
		});
	}

	public Widget getWidget() {
		return text;
	}

	@Override
	public void setValue(String value) {
		// The value must not be null, because SWT's Text rejects null text.
		text.setText(value);
	}

	@Override
	public String getValue() {
		// Reading through syncExec lets callers off the UI thread get the current text; the
		// one-element array carries it out of the runnable.
		final String[] result = new String[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				result[0] = text.getText();
			}
		});
		return result[0];
	}
}
