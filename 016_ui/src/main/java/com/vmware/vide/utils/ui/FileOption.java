/*
 * Builds a labeled text field and a " ... " push button in the given composite for choosing a file
 * path. The button opens an SWT file dialog in save or open mode, starting from the current text,
 * and writes the chosen path back into the field. Every change to the field, typed or chosen, goes
 * out through notifyModifyListeners inherited from WBOption. getValue reads the text through
 * syncExec on the default display, so it can be called from a non-UI thread.
 */
package com.vmware.vide.utils.ui;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class FileOption extends WBOption {
    String value;

    Text text;

    Button browse;

    /**
     * save picks an SWT.SAVE or SWT.OPEN dialog. The label, text and button are created in that
     * order, so they fill consecutive cells of the composite's layout.
     */
    public FileOption(final Composite composite, String labelValue, String id,
            final boolean save) {
        super(id);
        Label label = new Label(composite, SWT.NONE);
        label.setText(labelValue);
        text = new Text(composite, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        text.setLayoutData(gd);
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Relays each change to the option's listeners, including the setText made after
                // browsing.
                notifyModifyListeners(e);
            }
        });

        browse = new Button(composite, SWT.PUSH);
        browse.setText(" ... ");
        browse.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                FileDialog dlg = new FileDialog(composite.getShell(),
                        save ? SWT.SAVE : SWT.OPEN);
                // Starts the dialog in whatever directory the field currently holds.
                dlg.setFilterPath(text.getText());
                String f = dlg.open();
                // open returns null when the user cancels, and the field is then left unchanged.
                if (f == null) {
                    return;
                }
                // Joins the dialog's directory and file name. For example, "/tmp" and "a.txt" give
                // "/tmp/a.txt" where the separator is "/".
                String filePath = new StringBuilder(String.valueOf(dlg.getFilterPath())).append(
                        File.separator).append(dlg.getFileName()).toString();
                text.setText(filePath);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }

        });

    }

    public Widget getWidget() {
        return this.text;
    }

    @Override
    public void setValue(String value) {
        text.setText(value);
    }

    @Override
    public String getValue() {
        // A one-element array lets the anonymous Runnable hand back the text, because a captured
        // local must be final.
        final String[] result = new String[1];
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                result[0] = text.getText();
            }

        });

        return result[0];
    }

}
