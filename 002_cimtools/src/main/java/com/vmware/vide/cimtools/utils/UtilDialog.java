package com.vmware.vide.cimtools.utils;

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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * This class extends the MessageDialog to display the exceptions, which can not
 * be displayed via the original MessageDialogs.
 * 
 */
public class UtilDialog extends MessageDialog {

	private String tracemessage;

	/**
	 * Constructor.
	 * 
	 * @param parentShell
	 * @param dialogTitle
	 * @param dialogTitleImage
	 * @param dialogMessage
	 * @param dialogImageType
	 * @param dialogButtonLabels
	 * @param defaultIndex
	 */
	private UtilDialog(Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage, int dialogImageType,
			String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
				dialogImageType, dialogButtonLabels, defaultIndex);
	}

	@Override
	protected Control createCustomArea(final Composite parent) {
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		parent.setLayout(gridLayout);
		// A null or empty trace adds no text area, and the parent is returned unchanged.
		if (null != tracemessage && tracemessage.length() > 0) {
			final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true,
					true);
			gridData.heightHint = 200;
			gridData.widthHint = 300;
			Text messageText = new Text(parent, SWT.H_SCROLL | SWT.V_SCROLL
					| SWT.READ_ONLY | SWT.MULTI | SWT.BORDER);
			messageText.setLayoutData(gridData);
			messageText.setText(tracemessage);
			return messageText;
		}
		return parent;
	}

	/**
	 * Holds the text for the scrolling area built in createCustomArea. It must be set before
	 * open(), because that area is created when the dialog opens.
	 */
	public void setMessage(final String newMessage) {
		this.tracemessage = newMessage;
	}

	/**
	 * This function opens the message dialog box in the Eclipse from other
	 * threads.
	 * 
	 * @param category
	 * @param message
	 * @param messagetype
	 *            can be MessageDialog.ERROR or any other types.
	 * @param exp
	 *            used to be wrapped to String, can be null.
	 * @param textmessage
	 *            is used if exp is null, can be null.
	 */
	public static void openDialog(final String category, final String message,
			final int messagetype, final Exception exp,
			final String textmessage) {

		// syncExec runs on the UI thread and makes the calling thread wait until the runnable
		// ends, which includes the open dialog.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				// This can be null when no shell of the display is active; the dialog then opens
				// without a parent.
				Shell activeShell = PlatformUI.getWorkbench().getDisplay()
						.getActiveShell();
				UtilDialog dialog = new UtilDialog(activeShell, category, null,
						message, messagetype,
						new String[] { IDialogConstants.OK_LABEL }, 0);
				// A stack trace takes precedence over textmessage. With neither, no text area is
				// shown.
				if (null != exp) {
					dialog.setMessage(getStackTrace(exp));
				} else if (null != textmessage) {
					dialog.setMessage(textmessage);
				}
				dialog.open();
			}
		});

	}

	private static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * The innermost wrapped exception is passed, so the trace shows the original failure rather
	 * than the wrapper.
	 */
	public static void openDialog(final CIMToolsException e) {
		openDialog(e.getCategory(), e.getMessage(), e.getMessageDialogType(),
				e.getActualException(), null);
	}

}
