/*
 * Adds a label and a bordered text field to a GridLayout composite and stretches the field across
 * every remaining column. A verify listener rejects any inserted text that does not parse as a
 * long. Changes are forwarded to WBOption listeners. getLongValue parses the whole field and falls
 * back to 0, while getValue reads the raw text through syncExec on the default display.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class IntegerOption extends WBOption {

    Text   text;

    public IntegerOption(final Composite composite, String labelValue,
            String id) {
        super(id);
        Label label = new Label(composite, SWT.NONE);
        label.setText(labelValue);
        text = new Text(composite, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
        // The cast requires the composite to use a GridLayout, or it throws ClassCastException.
        // Spanning numColumns - 1 leaves one cell for the label, so 3 columns give a span of 2.
        GridLayout parentLayout = (GridLayout)composite.getLayout();
        gd.horizontalSpan = parentLayout.numColumns - 1;
        text.setLayoutData(gd);
        text.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                // if no content is present in the string
                // i.e delete key pressed/backspace key pressed
                if (e.text.isEmpty()) {
                    return;
                }

                /*
                 * if the inserted text is not a number, ignore the input.
                 */
                try {
                    // Only the inserted fragment is parsed, not the resulting text. A lone "-" is
                    // rejected, while a pasted "-5" is accepted.
                    Long.parseLong(e.text);

                } catch (NumberFormatException e1) {
                    // Cancels the edit, so the field keeps its previous text.
                    e.doit = false;
                }
            }
        });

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

    /**
     * Returns 0 for an empty field or text that will not parse. Digit-by-digit typing can produce
     * "99999999999999999999", which overflows long, and that also yields 0.
     */
    public long getLongValue() {
        try {
            return Long.parseLong(this.text.getText());
        } catch (Exception e) {
            return 0;
        }
    }

    public void setLongValue(long longValue) {
        this.text.setText(String.valueOf(longValue));
    }

    @Override
    public void setValue(String value) {
        this.text.setText(value);
    }

    @Override
    public String getValue() {
        // The array carries the text out of the Runnable. syncExec blocks until the UI thread has
        // read it.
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
