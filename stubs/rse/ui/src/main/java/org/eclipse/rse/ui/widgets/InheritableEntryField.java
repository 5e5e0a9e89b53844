/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text field that shows either its own (local) value or an inherited one; the button beside it
 * switches between the two.
 */
public class InheritableEntryField extends Composite {
   private final Button toggle;
   private final Text text;
   private String localText = "";
   private String inheritedText = "";
   private boolean local = true;
   private boolean allowEditingOfInherited;

   public InheritableEntryField(Composite parent, int style) {
      super(parent, style);
      GridLayout layout = new GridLayout(2, false);
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      setLayout(layout);
      toggle = new Button(this, SWT.ARROW | SWT.LEFT);
      toggle.setToolTipText("Switch between the local and the inherited value");
      toggle.addListener(SWT.Selection, e -> setLocal(!local));
      text = new Text(this, SWT.BORDER);
      text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      text.addModifyListener(e -> {
         if (local) {
            localText = text.getText();
         } else if (allowEditingOfInherited) {
            inheritedText = text.getText();
         }
      });
   }

   public void setLocalText(String value) {
      localText = value == null ? "" : value;
      if (local) {
         text.setText(localText);
      }
   }

   public String getLocalText() {
      return localText;
   }

   public void setInheritedText(String value) {
      inheritedText = value == null ? "" : value;
      if (!local) {
         text.setText(inheritedText);
      }
   }

   public String getInheritedText() {
      return inheritedText;
   }

   public void setAllowEditingOfInheritedText(boolean allow) {
      allowEditingOfInherited = allow;
      text.setEditable(local || allow);
   }

   public void setLocal(boolean local) {
      this.local = local;
      text.setText(local ? localText : inheritedText);
      text.setEditable(local || allowEditingOfInherited);
      toggle.setAlignment(local ? SWT.LEFT : SWT.RIGHT);
   }

   public boolean isLocal() {
      return local;
   }

   @Override
   public void setToolTipText(String tip) {
      super.setToolTipText(tip);
      text.setToolTipText(tip);
   }

   public Text getTextField() {
      return text;
   }
}
