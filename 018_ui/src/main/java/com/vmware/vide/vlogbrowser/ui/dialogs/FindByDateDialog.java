/*
 * Shows a dialog that lets the user pick a timestamp, with calendar and time widgets or by typing
 * it, and then either jump the log table to the closest entry or shift every entry's time by an
 * offset. The widgets, the text box and findCalendar stay in step: a picker change rewrites the
 * text, and every non-closing button first parses the text back into findCalendar. buttonPressed
 * then passes that time to the LogTableViewer and the editor, and setDateDeltaLabels refreshes the
 * labels for the selected entry's actual time, its adjusted time and their difference. Find,
 * Adjust and Clear Adjustment leave the dialog open; only Close or Cancel ends it.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileUtils;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class provides the input form to capture date parameter to find log
 * entries. It is also used for adjusting date/times
 * 
 */
public class FindByDateDialog extends Dialog {
	// constants
	public static final String DIALOG_TITLE = "Find by Timestamp or Adjust All Timestamps";
	public static final String FIND_BUTTON_TEXT = "&Find";
	public static final String ADJUST_BUTTON_TEXT = "&Adjust";
	public static final String CLEAR_ADJ_LABEL = "&Clear Adjustment";
	public static final String CLOSE_ALIAS_LABEL = "Close";
	/**
	 * The button texts carry an ampersand that marks the mnemonic letter, and the message quotes
	 * them as they are, ampersand included.
	 */
	public static final String DIALOG_MESSAGE = MessageFormat.format(
			"&Specify the date and click {0} to find log entry, "
					+ "or click {1} to adjust date/time in all log entries:",
			FIND_BUTTON_TEXT, ADJUST_BUTTON_TEXT);
	public static final String SELECTED_DATE_LABEL = "Actual selected date: ";
	public static final String MOD_DATE_LABEL = "Adjusted appearance: ";
	public static final String DATE_DELTA_LABEL = "Time difference: ";
	/**
	 * These ids are passed to createButton and switched on in buttonPressed, so each must differ
	 * from the others and from IDialogConstants.CLOSE_ID for the right branch to run.
	 */
	public static final int FIND_BTN_ID = 1025;
	public static final int ADJUST_BTN_ID = 1026;
	public static final int CLEAR_ADJ_BTN_ID = 1027;
	/**
	 * One pattern both formats and parses, so text the dialog writes always parses back; the parse
	 * error message repeats the pattern by hand and must change with it.
	 */
	public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS";

	// fields
	private Text txtDateInput;
	/**
	 * The entry's time as read from the log and the same entry's time shifted by any saved offset;
	 * either may be null when no entry is selected, which setDateDeltaLabels shows as 'No Log
	 * Entry Selected'.
	 */
	private Date selectedDateActual;
	private Date selectedDateAdjusted;
	/**
	 * Working value shared by the pickers, the text box and buttonPressed; it holds the time being
	 * searched for or adjusted to.
	 */
	private Calendar findCalendar;
	private LogBrowserEditor myEditor;
	private LogTableViewer myLogTableViewer;
	private DateFormat stdDateFormat;
	private Label lblSelectedDateValue;
	private Label lblAdjustedDateValue;
	private Label lblDateDeltaValue;
	private Label lblErrorMsg;
	private DateTime datePicker;
	private DateTime timePicker;

	// constructors
	public FindByDateDialog(Shell parentShell, Date selectedDateActual,
			Date selectedDateAdjusted, LogBrowserEditor myEditor,
			LogTableViewer logTableViewer) {
		super(parentShell);
        // Make the shell resizable
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);

        // Save relevant instance variables.
		this.selectedDateActual = selectedDateActual;
		this.selectedDateAdjusted = selectedDateAdjusted;
		// With no adjusted date the calendar keeps the current time, so the pickers and text box
		// open on now.
		findCalendar = new GregorianCalendar();
		if (selectedDateAdjusted != null) {
			findCalendar.setTime(selectedDateAdjusted);
		}
		this.myEditor = myEditor;
		this.myLogTableViewer = logTableViewer;
		// SimpleDateFormat is lenient by default, so an out-of-range field such as minute 75 rolls
		// over into the next hour instead of failing to parse.
		this.stdDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING);
	}

	// override parent class methods to modify
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd_composite);
		GridLayout compositeGridLO = new GridLayout(2, false);
		compositeGridLO.marginWidth = 12;
		compositeGridLO.marginHeight = 12;
		composite.setLayout(compositeGridLO);

		// message label
		Label lblDialogPrompt = new Label(composite, SWT.WRAP);
		lblDialogPrompt.setText(DIALOG_MESSAGE);
		GridData lblGridData = new GridData(SWT.FILL, SWT.CENTER, true, false,
				2, 1);
		lblGridData.widthHint = 500;
		lblDialogPrompt.setLayoutData(lblGridData);

		// date picker
		datePicker = new DateTime(composite, SWT.CALENDAR);
		// Calendar.MONTH and the SWT DateTime month are both zero-based, so March passes through
		// as 2 without conversion.
		datePicker.setDate(findCalendar.get(Calendar.YEAR),
				findCalendar.get(Calendar.MONTH),
				findCalendar.get(Calendar.DATE));
		datePicker.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 2, 1));
		datePicker.pack();
		datePicker.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Any change in either picker rewrites the text box, which drops milliseconds
				// typed earlier.
				modDateInputFromDTControls();
			}
		});

		// time picker
		Label lblTime = new Label(composite, SWT.NONE);
		lblTime.setText("&Time: ");
		GridData data1 = new GridData();
		data1.verticalIndent = 5;
		lblTime.setLayoutData(data1);
		timePicker = new DateTime(composite, SWT.TIME);
		// HOUR_OF_DAY gives the 24-hour value the time widget expects; the pickers show no
		// milliseconds, so those exist only in the text box.
		timePicker.setTime(findCalendar.get(Calendar.HOUR_OF_DAY),
				findCalendar.get(Calendar.MINUTE),
				findCalendar.get(Calendar.SECOND));
		GridData fpGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		timePicker.setLayoutData(fpGridData);
		timePicker.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modDateInputFromDTControls();
			}
		});

		// date time text input box
		Label lblTextInputBox = new Label(composite, SWT.NONE);
		lblTextInputBox.setText("&Date/time to search or adjust: ");
		txtDateInput = new Text(composite, SWT.BORDER);
		txtDateInput.setText(stdDateFormat.format(findCalendar.getTime()));
		txtDateInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		// lblErrorMsg is created further down, but this listener runs only on a key press after
		// the dialog area is built, so the label exists by then.
		txtDateInput.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// clear error message label
				lblErrorMsg.setText("");
			}
		});
		
		// selected date label and value
		Label lblSelectedDateName = new Label(composite, SWT.NONE);
		lblSelectedDateName.setText(SELECTED_DATE_LABEL);
		GridData gdLabel = new GridData();
		gdLabel.verticalIndent = 10;
		gdLabel.horizontalAlignment = SWT.LEFT;
		lblSelectedDateName.setLayoutData(gdLabel);
		lblSelectedDateValue = new Label(composite, SWT.NONE);
		GridData data2 = new GridData();
		data2.verticalAlignment = SWT.BOTTOM;
		data2.horizontalAlignment = SWT.FILL;
		lblSelectedDateValue.setLayoutData(data2);

		// adjusted date label and value
		Label lblAdjustedDateName = new Label(composite, SWT.NONE);
		lblAdjustedDateName.setText(MOD_DATE_LABEL);
		gdLabel = new GridData();
		gdLabel.horizontalAlignment = SWT.LEFT;
		lblAdjustedDateName.setLayoutData(gdLabel);
		lblAdjustedDateValue = new Label(composite, SWT.NONE);
		gdLabel = new GridData();
		gdLabel.horizontalAlignment = SWT.FILL;
		lblAdjustedDateValue.setLayoutData(gdLabel);

		// date delta label and value
		Label lblDateDeltaName = new Label(composite, SWT.NONE);
		lblDateDeltaName.setText(DATE_DELTA_LABEL);
		gdLabel = new GridData();
		gdLabel.horizontalAlignment = SWT.LEFT;
		lblDateDeltaName.setLayoutData(gdLabel);
		lblDateDeltaValue = new Label(composite, SWT.NONE);
		// Called only after all three value labels exist, because it writes to each of them.
		setDateDeltaLabels(selectedDateActual, selectedDateAdjusted);
		gdLabel = new GridData();
		gdLabel.horizontalAlignment = SWT.LEFT;
		lblDateDeltaValue.setLayoutData(gdLabel);
		
		// error message label
		lblErrorMsg = new Label(composite, SWT.NONE);
		lblErrorMsg.setText("");
		// Display.getCurrent() returns the display of the UI thread, which is the thread building
		// the dialog.
		lblErrorMsg.setForeground(Display.getCurrent().getSystemColor(
				SWT.COLOR_RED));
		gdLabel = new GridData();
		gdLabel.horizontalAlignment = SWT.LEFT;
		gdLabel.verticalIndent = 10;
		lblErrorMsg.setLayoutData(gdLabel);
		
		// return top level composite created
		return composite;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, ADJUST_BTN_ID, ADJUST_BUTTON_TEXT, false);
		createButton(parent, CLEAR_ADJ_BTN_ID, CLEAR_ADJ_LABEL, false);
		createButton(parent, FIND_BTN_ID, FIND_BUTTON_TEXT, false);
		createButton(parent, IDialogConstants.CLOSE_ID, CLOSE_ALIAS_LABEL,
				false);
	}

	@Override
	protected void buttonPressed(int buttonType) {
		// Cancel and Close both end the dialog with the cancel return code; every other button
		// keeps it open.
		if ((buttonType == IDialogConstants.CANCEL_ID)
				|| (buttonType == IDialogConstants.CLOSE_ID)) {
			super.cancelPressed();

		} else {
			// for other buttons, process the text box
			try {
				// Every other button, Clear Adjustment included, first needs the text box to
				// parse; on failure findCalendar is left unchanged and nothing else runs.
				findCalendar.setTime(stdDateFormat.parse(txtDateInput
						.getText()));
			} catch (Exception e) {
				lblErrorMsg
						.setText("Error parsing date. Use format: yyyy-MM-dd HH:mm:ss.SSS");
				// pack(true) resizes the label to fit its new text.
				lblErrorMsg.pack(true);
				return;
			}

			try {
				switch (buttonType) {
				// Find moves the table to the entry closest to the typed time, then reads back
				// that entry's actual and adjusted times, so the labels describe what was found
				// rather than what was typed. Synchronised editors receive the typed time, not the
				// found entry's time.
				case FIND_BTN_ID: {
					// find closest date
						myLogTableViewer.findClosestDate(findCalendar.getTime());
						// reset date labels to show found log entry
						selectedDateActual = myLogTableViewer
							.getSelectedDate(false);
						selectedDateAdjusted = myLogTableViewer
							.getSelectedDate(true);
						setDateDeltaLabels(selectedDateActual, selectedDateAdjusted);
						if (myLogTableViewer.isKeepSynched()) {
							myEditor.findByDateInOtherEditors(findCalendar.getTime());
						}
				} break;
				case ADJUST_BTN_ID: {
					// Adjusting needs a reference entry, because the offset is measured from its
					// actual time.
					if (selectedDateActual == null) {
						lblErrorMsg
								.setText("Close this dialog, select a log entry, and try again.");
						lblErrorMsg.pack(true);
						return;
					}
					// The offset in milliseconds that turns the entry's actual time into the typed
					// time; for example, actual 10:00:00.000 and typed 10:05:00.000 give 300000,
					// and a typed time earlier than the actual one gives a negative offset.
					long dateDelta = findCalendar.getTime().getTime()
							- selectedDateActual.getTime();
					// The offset is stored in the editor only when the table reports that it
					// applied it.
					if (myLogTableViewer.applyDateDelta(dateDelta)) {
						myEditor.saveDateDelta(dateDelta);
					}

					// This runs whether or not applyDateDelta returned true. The Date held in
					// selectedDateAdjusted is changed in place rather than replaced, so any other
					// holder of that same object sees the new time, which is actual plus offset,
					// the typed time.
					selectedDateAdjusted.setTime(selectedDateActual.getTime()
							+ dateDelta);
					findCalendar.setTime(selectedDateAdjusted);
					// reset date labels
					setDateDeltaLabels(selectedDateActual, selectedDateAdjusted);

					HttpLogger.logActivity("vlogbrowser", "UseAdjustTime");
				} break;
				case CLEAR_ADJ_BTN_ID: {
					// Clearing applies a zero offset, the same as adjusting to a typed time equal
					// to the actual one.
					if (myLogTableViewer.applyDateDelta(0)) {
						myEditor.saveDateDelta(0);
					}
					// With no adjusted date only the table is reset; otherwise the adjusted time
					// is set back to the actual one, so the labels show a zero difference in
					// black.
					if (selectedDateAdjusted != null) {
						selectedDateAdjusted.setTime(selectedDateActual.getTime());
						findCalendar.setTime(selectedDateAdjusted);
					// reset date labels
						setDateDeltaLabels(selectedDateActual, selectedDateAdjusted);
					}
				} break;
				default:
					break;
				}
			} catch (Exception e) {
				// handle apply date delta exceptions
				lblErrorMsg.setText("Error changing date delta: "
						+ e.getMessage());
				// Any exception from the table or editor calls is shown in the error label, and
				// the date labels keep their earlier text.
				lblErrorMsg.pack(true);
				return;
			}
			// declare success
			lblErrorMsg.setText("");
		}

	}

	// utility to adjust text box when controls are used
	protected void modDateInputFromDTControls() {
		// Builds the time from both pickers: year, month and day from the calendar widget, and
		// hours, minutes and seconds from the time widget.
		lblErrorMsg.setText("");
		findCalendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDay(), timePicker.getHours(), timePicker
						.getMinutes(), timePicker.getSeconds());
		// Calendar.set with six fields leaves milliseconds as they were, so without this clear a
		// time such as 12:00:00.250 would keep its .250 after a picker change.
		findCalendar.clear(Calendar.MILLISECOND);
		txtDateInput.setText(stdDateFormat.format(findCalendar.getTime()));
	}

	// utility to compute and set date delta labels
	protected void setDateDeltaLabels(Date actualDate, Date adjustedDate) {
		// set labels
		if ((actualDate == null) || (adjustedDate == null)) {
			// A missing actual or adjusted time blanks the other two values and shows this message
			// in red.
			lblSelectedDateValue.setText("No Log Entry Selected");
			lblSelectedDateValue.setForeground(Display.getCurrent()
					.getSystemColor(SWT.COLOR_RED));
			lblAdjustedDateValue.setText("");
			lblDateDeltaValue.setText("");
		} else {
			lblSelectedDateValue.setText(stdDateFormat.format(actualDate));
			lblSelectedDateValue.setForeground(Display.getCurrent()
					.getSystemColor(SWT.COLOR_BLACK));
			// pack(true) lets each value label grow to fit its new text.
			lblSelectedDateValue.pack(true);
			lblAdjustedDateValue
					.setText(stdDateFormat.format(adjustedDate));
			lblAdjustedDateValue.pack(true);
			// Positive when the adjusted time is later than the actual one; for example, adjusted
			// 10:05 against actual 10:00 gives 300000, shown in dark red because any non-zero
			// offset is highlighted.
			long diff = adjustedDate.getTime() - actualDate.getTime();
			if (diff != 0) {
				lblAdjustedDateValue.setForeground(Display.getCurrent()
					.getSystemColor(SWT.COLOR_DARK_RED));
			} else {
				lblAdjustedDateValue.setForeground(Display.getCurrent()
					.getSystemColor(SWT.COLOR_BLACK));
			}
			lblDateDeltaValue
					.setText(LogFileUtils.formatElapsedTime(diff));
			lblDateDeltaValue.pack(true);
		}
	}
}
