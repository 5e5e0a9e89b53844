/*
 * Shows a MessageDialog with an extra read-only, scrollable text area for detail such as a stack
 * trace. The static helpers build it with one OK button, pass the detail through setMessage before
 * open, and run it on the display thread, either waiting for it or not.
 */
package com.vmware.vide.utils.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class DetailedMessageDialog extends MessageDialog {

	/**
	 * Detail text for the text area, separate from the message given to the constructor; it must
	 * be set before open, because createCustomArea calls length on it.
	 */
	private String message;

	public DetailedMessageDialog(Shell shell, String title, Image image, String message, int type, String[] buttonLabels, int index) {
		super(shell, title, image, message, type, buttonLabels, index);
	}

	protected Control createCustomArea(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);

		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		// The height is fixed at 200 pixels; the scroll bars let longer detail be read.
		data.heightHint = 200;

		Text text = new Text(parent, SWT.READ_ONLY | SWT.MULTI |
		        SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		text.setLayoutData(data);

		if (message.length() > 0)
			text.setText(message);
		return text;
	}

	public void setMessage(String newMessage) {
		message = newMessage;
	}

	public static void displayDialog(final String title, final String msg, final int type, Exception e, boolean async) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The exception's full stack trace is printed into a string, which becomes the detail
		// text, so the exception must not be null.
		e.printStackTrace(printWriter);
		displayDialog(title, msg, type, writer.toString(), async);
	}

	/**
	 * Helper function to show a message dialog with a detail text area.
	 */
	public static void displayDialog(final String title, final String msg, final int type, final String copyMsg, boolean async) {

		Runnable runnable = new Runnable() {
			public void run() {
				// The dialog's parent is whichever shell is active when the runnable runs on the
				// display thread.
				Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();

				DetailedMessageDialog dialog = new DetailedMessageDialog(shell, title, null, msg, type, new String[] { IDialogConstants.OK_LABEL }, 0);
				dialog.setMessage(copyMsg);
				dialog.open();
			}
		};
		// Async returns at once; otherwise the caller blocks until the runnable, including open,
		// has returned.
		if (async) {
			Display.getDefault().asyncExec(runnable);
		} else {
			Display.getDefault().syncExec(runnable);
		}
	}
}
