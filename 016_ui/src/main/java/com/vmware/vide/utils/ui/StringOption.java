/*
 * Adds a label and a bordered text field, optionally prefilled, to a GridLayout composite. The
 * field spans the remaining columns, edits reach WBOption listeners, and getValue reads the text
 * through syncExec on the default display.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class StringOption extends WBOption {

    Text   text;

    public StringOption(final Composite composite, String labelValue,
            String id, String initialValue) {
        super(id);
        Label label = new Label(composite, SWT.NONE);
        label.setText(labelValue);
        text = new Text(composite, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        // Requires a GridLayout. For example, 2 columns give the field a span of 1, beside the
        // label.
        GridLayout parentLayout = (GridLayout)composite.getLayout();
        gd.horizontalSpan = parentLayout.numColumns - 1;
        text.setLayoutData(gd);

        // A null initialValue leaves the field empty. Because the text is filled before the modify
        // listener is attached, the prefill is not reported to listeners.
        if (initialValue != null) {
            text.setText(initialValue);
        }
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                notifyModifyListeners(e);
            }
        });
    }

    public Widget getWidget() {
        return this.text;
    }

    @Override
    public void setValue(String value) {
        this.text.setText(value);
    }

    @Override
    public String getValue() {
        // The array carries the text out of the Runnable, since syncExec returns nothing.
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
