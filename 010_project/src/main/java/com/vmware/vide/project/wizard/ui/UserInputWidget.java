/*
 * Builds one wizard input row from a UserInput description: a title label or checkbox, a text
 * field or combo, and for text fields optional helper push buttons. Each edit goes through a
 * modify listener into userInputHasChanged, which stores the value in the UserInput, colors the
 * background by its validation state and sends the parent an SWT.Modify event carrying this row.
 * fireStateChanged then asks every registered row to re-check its enable conditions against the
 * widgets of the same group. Initial values come from persistentProp when a saved value exists,
 * otherwise from the computed default. Changes made by code go through modifyText, which marks the
 * event so isusermodified stays false and later default updates still apply.
 */
package com.vmware.vide.project.wizard.ui;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.UserInputEnableCondition;
import com.vmware.vide.project.config.vib.UserInputHelper;
import com.vmware.vide.project.config.vib.UserInputHelperCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * The InputWidget is for displaying the user input fields and adding the event
 * listeners.
 */
public class UserInputWidget {

   /**
    * Plugin log, used by stateChanged to record a checkbox condition that points at a row without
    * a checkbox.
    */
   private static final ILog logger = ProjectPlugin.getDefault().getLog();

   /**
    * Previously stored values keyed by names built with qualifier; this class only reads it, for
    * the initial text and the initial checkbox state.
    */
   private final Map<QualifiedName, String> persistentProp;
   /**
    * Passed to getQualifiedName and getQualifiedCheckboxName to form the keys looked up in
    * persistentProp.
    */
   private final String qualifier;
   /**
    * Composite that receives the title, the input control and any helper composite, and also
    * receives the SWT.Modify notifications from userInputHasChanged.
    */
   private final Composite parent;
   private final UserInput inputdata;
   /**
    * Set by createInputWidget; stays null for a widget type it does not know, which is why
    * isWidgetValid checks for null.
    */
   private InputWidget inputwidget;
   // indicate whether this widget has been modified by user
   private volatile boolean isusermodified;
   /**
    * Created lazily by addStateChangeListener; null means no row depends on this one.
    */
   private ListenerList stateChangedListeners;
   /**
    * Read only by stateChanged, to find the rows whose titles the enable conditions name.
    */
   private final UserInputGroupComposite group;

   /**
    * The controls are created inside the constructor, so they are added to parent right away, in
    * the order title, input, helpers.
    */
   public UserInputWidget(Composite parent, UserInput input,
         Map<String, String> properties, String qualifier,
         Map<QualifiedName, String> persistentProp,
         UserInputGroupComposite group) {
      this.parent = parent;
      this.inputdata = input;
      this.qualifier = qualifier;
      this.persistentProp = persistentProp;
      // The subclass constructors set the initial text before adding their modify listener, so
      // creation neither stores a value in inputdata nor counts as a user edit.
      this.inputwidget = createInputWidget(properties);
      this.isusermodified = false;
      this.group = group;
   }

   /**
    * Carries the original SWT event and the row that changed to the parent's Modify listeners;
    * extends Event so it can be passed to notifyListeners.
    */
   public class UserInputWidgetEvent extends Event {

      private static final long serialVersionUID = 1L;
      private final UserInputWidget inputwidget;
      private final TypedEvent typedEvent;

      public UserInputWidgetEvent(TypedEvent event, UserInputWidget widget) {
         this.inputwidget = widget;
         this.typedEvent = event;
      }

      public UserInputWidget getInputWidget() {
         return this.inputwidget;
      }

      /**
       * Returns the stored event as given, which is a SelectionEvent when a combo item was picked,
       * not only a ModifyEvent.
       */
      public TypedEvent getModifyEvent() {
         return this.typedEvent;
      }
   }

   /**
    * Key under which the title is attached to the control, with spaces turned into underscores,
    * e.g. "Vendor Name" becomes "Vendor_Name".
    */
   private static final String WIDGETDATA_NAME = "name";

   /**
    * Maps the type string to a control: "text" is a visible single-line field, "label" a hidden
    * single-line field so only the title shows, "textbox" a multi-line scrolling field, "combo" a
    * combo whose text cannot be typed and "combotext" an editable combo; comparison is
    * case-sensitive and any other type leaves the field unchanged.
    */
   private InputWidget createInputWidget(Map<String, String> properties) {
      if (inputdata.getWidgetType().equals("text")) {
         inputwidget = new InputText(this.parent, properties, true, true);
      } else if (inputdata.getWidgetType().equals("label")) {
         inputwidget = new InputText(this.parent, properties, true, false);
      } else if (inputdata.getWidgetType().equals("textbox")) {
         inputwidget = new InputText(this.parent, properties, false, true);
      } else if (inputdata.getWidgetType().equals("combo")) {
         inputwidget = new InputCombo(this.parent, properties, false);
      } else if (inputdata.getWidgetType().equals("combotext")) {
         inputwidget = new InputCombo(this.parent, properties, true);
      }
      return inputwidget;
   }

   /**
    * Recomputes the default from properties and pushes it into the control, but only while the
    * user has not edited the row, the default is non-empty, the control exists and the text
    * actually differs. It uses modifyText, so the value is still stored, colored and propagated to
    * dependents while the row still counts as unedited.
    */
   public void updateDefaultValueOfUserInput(Map<String, String> properties) {
      if (isusermodified) {
         return;
      }
      String defvalue = inputdata.getDefaultValue(properties, true);
      if (defvalue != null && !defvalue.isEmpty() && isWidgetValid()) {
         if (!inputwidget.getText().equals(defvalue)) {
            inputwidget.modifyText(defvalue);
         }
      }
   }

   public UserInput getInputData() {
      return inputdata;
   }

   public void dispose() {
      inputwidget.dispose();
   }

   /**
    * False when no control was created or it has already been disposed.
    */
   public boolean isWidgetValid() {
      if (inputwidget == null || inputwidget.isDisposed()) {
         return false;
      }
      return true;
   }

   public Point getSize() {
      return inputwidget.getSize();
   }

   /*
    * Stores the new value in inputdata, colors the widget background according
    * to the validation state of the value and notifies the parent.
    */
   private void userInputHasChanged(TypedEvent e, InputWidget widget) {
      if (isUserModifyEvent(e)) {
         isusermodified = true;
      }
      // The value is stored first so that the error, warning and info flags checked below describe
      // the new text.
      this.inputdata.setValue(widget.getText());
      final Display display = widget.getDisplay();
      Color color = null;
      // Checked in order error, warning, informational, so a value flagged both error and warning
      // is shown red.
      if (inputdata.isInputValueError()) {
         color = display.getSystemColor(SWT.COLOR_RED);
      } else if (inputdata.isInputValueWarning()) {
         color = display.getSystemColor(SWT.COLOR_YELLOW);
      } else if (inputdata.isInputValueInformational()) {
         color = display.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
      } else {
         // normal background color of the widget
         color = widget.getNormalColor();
      }

      inputwidget.setBackground(color);
      // Tells parent listeners which row changed, through the UserInputWidgetEvent wrapper.
      this.parent.notifyListeners(SWT.Modify,
            new UserInputWidgetEvent(e, this));
   }

   /**
    * Any event without a ProgramModifyMarker in its data counts as a user edit, including combo
    * selections and the text set by helper buttons.
    */
   private boolean isUserModifyEvent(TypedEvent e) {
      Object o = e.data;
      if (o != null && (o instanceof ProgramModifyMarker)) {
         return false;
      }
      return true;
   }
   // marks modify events that were created by the program, not by the user
   private class ProgramModifyMarker {
      
   }
   /**
    * Shared base for the text and combo rows; each subclass constructor calls createTitleWidget
    * first so the title takes the first grid cell ahead of the input.
    */
   public abstract class InputWidget {
      /**
       * Label or checkbox Button created by createTitleWidget; disposed together with the input.
       */
      Widget titlewidget;
      public abstract Widget getWidget();

      public abstract String getText();

      public abstract void setText(String text);

      public abstract Color getNormalColor();

      public abstract Point getSize();

      public abstract void setBackground(Color color);

      public abstract void dispose();

      protected abstract void checkboxChanged(SelectionEvent e);

      abstract void setEnabled(boolean isEnabled);

      abstract boolean isEnabled();

      public abstract ModifyListener removeDefaultModifyListener();

      public abstract void restoreDefaultModifyListener();

      public boolean isDisposed() {
         return getWidget().isDisposed();
      }

      public Display getDisplay() {
         return getWidget().getDisplay();
      }

      /**
       * The value is stored before fireStateChanged runs, so dependent rows test their conditions
       * against the new text.
       */
      public ModifyListener getModifyListener(final InputWidget inputwidget) {
         return new ModifyListener() {
            public void modifyText(ModifyEvent e) {
               userInputHasChanged(e, inputwidget);
               fireStateChanged ();              
            }
         };
      }

      /**
       * With a checkbox, the saved selection is parsed with parseBoolean (only "true", ignoring
       * case, selects it); without a saved one the UserInput's own selection is used. Toggling it
       * first enables or disables the input, then notifies dependent rows.
       */
      public void createTitleWidget(Composite parent) {
         if (inputdata.isCheckBoxNeeded()) {
            final Button button = new Button(parent, SWT.CHECK);
            // Title is padded with a leading space and a trailing colon, e.g. "Port" becomes "
            // Port: ".
            button.setText(" " + inputdata.getTitle() + ": ");
            button.setLayoutData(new GridData());
            // see whether the user has selected the checkbox before
            QualifiedName qname = inputdata.getQualifiedCheckboxName(qualifier);
            if (persistentProp.containsKey(qname)) {
               button.setSelection(Boolean.parseBoolean(persistentProp
                     .get(qname)));
            } else {
               button.setSelection(inputdata.isCheckBoxSelected());
            }

            button.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  checkboxChanged(e);
                  fireStateChanged();
               }

            });
            titlewidget = button;
            
         } else {
            final Label label = new Label(parent, SWT.NONE);
            label.setText(" " + inputdata.getTitle() + ": ");
            label.setLayoutData(new GridData());
           titlewidget = label;
            
         }
      }

      /**
       * A plain label counts as selected, so rows without a checkbox start enabled.
       */
      public boolean isCheckboxSelected() {
         if (this.titlewidget instanceof Button) {
            return ((Button) this.titlewidget).getSelection();
         } else {
            return true;
         }
      }

      /**
       * Detaches the listener so setText's own Modify event does not reach it, then calls it once
       * with a marked event, so the value is stored and propagated without setting isusermodified;
       * the listener is re-added afterwards.
       */
      public void modifyText(final String text) {
         ModifyListener listener = removeDefaultModifyListener();
         this.setText(text);
         if (listener != null) {
            listener.modifyText(createProgramModifyEvent());
         }
         restoreDefaultModifyListener();
      }

      /**
       * Builds a Modify event for the control with time 0 and a ProgramModifyMarker in data, which
       * isUserModifyEvent recognises.
       */
      private ModifyEvent createProgramModifyEvent() {
         final Event e = new Event();
         e.type = SWT.Modify;
         e.widget = getWidget();
         e.display = getDisplay();
         e.time = 0;
         e.data = new ProgramModifyMarker();
         return new ModifyEvent(e);
      }
   }

   private boolean hasInputHelpers() {
      List<UserInputHelper> helpers = inputdata.getUserInputHelpers();
      return helpers.isEmpty() ? false : true;
   }

   private int getNumberOfHelpers() {
      return inputdata.getUserInputHelpers().size();
   }

   /**
    * Puts all helper buttons into one composite whose GridLayout has one equal-width column per
    * helper, so they sit in a single row in the cell next to the text. It is only called when
    * there is at least one helper.
    */
   private List<Button> createHelperButtons(final Text text,
         Composite parent, final Map<String, String> properties) {
      int num = getNumberOfHelpers();
      List<Button> buttons = new ArrayList<Button>();
      Composite comp = new Composite(parent, SWT.NONE);
      GridLayout gl = new GridLayout(num, true);
      comp.setLayout(gl);
      for (UserInputHelper helper : inputdata.getUserInputHelpers()) {
         Button b = new Button(comp, SWT.PUSH);
         b.setText(helper.getName());
         final UserInputHelper inputHelper = helper;
         b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               // The result replaces the text through plain setText, so the modify listener runs
               // with an unmarked event and the change counts as a user edit.
               final String result = executeInputHelper(text.getText(),
                     e, inputHelper, properties);
               if (result != null) {
                  text.setText(result);
               }
            }
         });
         // Buttons start with the text field's enabled state, which already follows the checkbox.
         b.setEnabled(text.getEnabled());
         buttons.add(b);
      }
      return buttons;
   }

   /**
    * Chains the helper's commands: each runner gets the current text, and a non-null result
    * becomes the input of the next one. With "a" as text and commands returning "b" and then null,
    * the result is "b"; if every command returns null, the original text comes back.
    */
   private String executeInputHelper(String text, SelectionEvent event,
         UserInputHelper helper, Map<String, String> properties) {
      // runs each command in turn; a command's result replaces the text
      for (UserInputHelperCommand command : helper.getCommands()) {
         String result = null;
         final UserInputHelperCommandRunner runner = UserInputHelperCommandRunner
               .createCommandRunner(event, command, properties, text,
                     this.inputdata, helper);
         // A fresh map per command, so extra values from one command are not stored again for the
         // next.
         final Map<String, String> results = new HashMap<String, String>();
         result = runner.run(results);
         if (result != null) {
            text = result;
         }
         if (!results.isEmpty()) {
            for (Map.Entry<String, String> entry : results.entrySet()) {
               this.inputdata
                     .putValueForMultipleValues(entry.getKey(), entry.getValue());
            }

         }
      }
      return text;
   }

   /**
    * Text-field row; the text is single- or multi-line, visible or hidden, and may have helper
    * buttons.
    */
   public class InputText extends InputWidget {

      private final Text inputtext;
      private final ModifyListener listener;
      private List<Button> buttons;

      // text input with a title; if visible is false, the text field is hidden
      public InputText(Composite parent, Map<String, String> properties,
            boolean issingleline, boolean visible) {

         createTitleWidget(parent);

         // then create the text input
         int style = SWT.SINGLE | SWT.BORDER;
         // Multi-line fields get both scroll bars instead of the single-line style.
         if (!issingleline) {
            style = SWT.MULTI | SWT.H_SCROLL | SWT.BORDER | SWT.V_SCROLL;
         }
         inputtext = new Text(parent, style);
         // The input spans two cells when there are no helpers; with helpers it spans one and the
         // helper composite takes the other, so either way the row fills the title cell plus two.
         GridData gd = new GridData(GridData.FILL_HORIZONTAL);
         // leave room for the helper buttons
         if (hasInputHelpers()) {
            gd.horizontalSpan = 1;
         } else {
            gd.horizontalSpan = 2;
         }

         inputtext.setLayoutData(gd);
         // A saved value wins over the computed default; if both are null the field stays empty.
         QualifiedName qname = inputdata.getQualifiedName(qualifier);
         String defvalue = null;
         if (persistentProp.containsKey(qname)) {
            // get last time valid input if exist
            defvalue = persistentProp.get(qname);
         } else {
            defvalue = inputdata.getDefaultValue(properties, true);
         }
         if (defvalue != null) {
            setText(defvalue);
         }
         if (inputdata.getDescription() != null) {
            inputtext.setToolTipText(inputdata.getDescription());
         }
         // Attaches the UserInput itself to the SWT control as its data.
         inputtext.setData(inputdata);
         inputtext.setData(WIDGETDATA_NAME, inputdata.getTitle().replace(" ",
               "_"));

         listener = getModifyListener(this);
         inputtext.addModifyListener(listener);

         // For the "label" type the field is created hidden but still holds the value.
         inputtext.setVisible(visible);
         inputtext.setEnabled(isCheckboxSelected());

         // Helpers are created after the enabled state is set so that their buttons copy it.
         if (hasInputHelpers()) {
            this.buttons = createHelperButtons(inputtext, parent, properties);
         }

         inputtext.pack();
      }

      /**
       * White is the background restored when the value has no error, warning or info flag.
       */
      public Color getNormalColor() {
         return inputtext.getDisplay().getSystemColor(SWT.COLOR_WHITE);
      }

      public Point getSize() {
         return inputtext.getSize();
      }

      public String getText() {
         return inputtext.getText();
      }

      public Widget getWidget() {
         return inputtext;
      }

      public void setBackground(Color color) {
         inputtext.setBackground(color);
      }

      public void setText(String text) {
         inputtext.setText(text);
      }

      public void dispose() {
         if (inputtext != null) {
            inputtext.dispose();
         }

         // Disposing the shared composite also removes all helper buttons; the first button's
         // state tells whether it is already gone.
         if (buttons != null && !buttons.isEmpty() && !buttons.get(0).isDisposed()) {
            // disposing the helper composite also disposes its buttons
            buttons.get(0).getParent().dispose();
         }

         if (titlewidget != null) {
            titlewidget.dispose();
         }
      }

      /**
       * Enables the field and its helper buttons from the checkbox and records the same state in
       * the UserInput.
       */
      protected void checkboxChanged(SelectionEvent e) {
         if (e.getSource() instanceof Button) {
            Button button = (Button) e.getSource();
            setEnabled(button.getSelection());
            inputdata.setUserInputEnable(button.getSelection());
         }

      }

      /**
       * Returns the listener so modifyText can call it directly while it is detached.
       */
      public ModifyListener removeDefaultModifyListener() {
         this.inputtext.removeModifyListener(this.listener);
         return this.listener;
      }

      public void restoreDefaultModifyListener() {
         this.inputtext.addModifyListener(this.listener);
      }

      /**
       * Helper buttons follow the field, so a disabled row cannot run helpers.
       */
      void setEnabled(boolean isEnabled) {
         inputtext.setEnabled(isEnabled);
         if (buttons != null) {
            for (Button button : buttons) {
               button.setEnabled(isEnabled);
            }
         }
      }

      boolean isEnabled() {
         return inputtext.isEnabled();
      }
   }

   /**
    * Combo row; its items are the UserInput's values and it never has helper buttons.
    */
   public class InputCombo extends InputWidget {

      private final CCombo inputcombo;
      private final ModifyListener listener;

      public InputCombo(Composite parent, Map<String, String> properties,
            boolean editable) {

         createTitleWidget(parent);

         // create the combo
         inputcombo = new CCombo(parent, SWT.BORDER | SWT.READ_ONLY
               | SWT.DROP_DOWN);
         // Whether text can be typed is set here, true only for the "combotext" type.
         inputcombo.setEditable(editable);

         GridData gd = new GridData(GridData.FILL_HORIZONTAL);
         if (hasInputHelpers()) {
            gd.horizontalSpan = 1;
         } else {
            gd.horizontalSpan = 2;
         }
         inputcombo.setLayoutData(gd);
         // Items come from getInputValues, which also supplies the fallback below.
         inputcombo.setItems(inputdata.getInputValues());

         if (inputdata.getDescription() != null) {
            inputcombo.setToolTipText(inputdata.getDescription());
         }

         QualifiedName qname = inputdata.getQualifiedName(qualifier);
         String defvalue = null;
         if (persistentProp.containsKey(qname)) {
            // get last time valid input if exist
            defvalue = persistentProp.get(qname);
         } else {
            defvalue = inputdata.getDefaultValue(properties, true);
         }
         // With no saved value and no default the first item is chosen, so this row needs at least
         // one input value.
         if (defvalue == null || defvalue.isEmpty()) {
            defvalue = inputdata.getInputValues()[0];
         }
         // Set before the listeners are added, so the initial choice is not stored in inputdata or
         // propagated.
         inputcombo.setText(defvalue);
         inputcombo.setData(inputdata);
         inputcombo.setData(WIDGETDATA_NAME, inputdata.getTitle().replace(" ",
               "_"));
         inputcombo.setVisible(true);

         inputcombo.setEnabled(isCheckboxSelected());

         // Picking an item runs the same update path as typing; its SelectionEvent has no marker,
         // so it counts as a user edit.
         inputcombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               userInputHasChanged(e, InputCombo.this);
               fireStateChanged();
            }
         });

         // highlight it if the input is not matched
         listener = getModifyListener(this);
         inputcombo.addModifyListener(listener);

         inputcombo.pack();
      }

      /**
       * Normal background is the list background color of the default display, unlike the white
       * used for text fields.
       */
      public Color getNormalColor() {
         return Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
      }

      public Point getSize() {
         return inputcombo.getSize();
      }

      public String getText() {
         return inputcombo.getText();
      }

      public Widget getWidget() {
         return inputcombo;
      }

      public void setBackground(Color color) {
         inputcombo.setBackground(color);
      }

      public void setText(String text) {
         inputcombo.setText(text);
      }

      /**
       * Only the combo and title are disposed since combos have no helper composite.
       */
      public void dispose() {
         if (inputcombo != null) {
            inputcombo.dispose();
         }

         if (titlewidget != null) {
            titlewidget.dispose();
         }
      }

      /**
       * Only the combo's enabled state follows the checkbox here.
       */
      protected void checkboxChanged(SelectionEvent e) {
         if (e.getSource() instanceof Button) {
            Button button = (Button) e.getSource();
            inputcombo.setEnabled(button.getSelection());
         }
      }

      public ModifyListener removeDefaultModifyListener() {
         this.inputcombo.removeModifyListener(this.listener);
         return this.listener;
      }

      public void restoreDefaultModifyListener() {
         this.inputcombo.addModifyListener(this.listener);
      }

      void setEnabled(boolean isEnabled) {
         inputcombo.setEnabled(isEnabled);
      }

      boolean isEnabled() {
         return inputcombo.isEnabled();
      }
   }

   /**
    * Registers another row to re-check its enable conditions whenever this row changes;
    * ListenerList ignores a row that is already registered.
    */
   public void addStateChangeListener(UserInputWidget inputWidget) {
      if (this.stateChangedListeners == null) {
         this.stateChangedListeners = new ListenerList();
      }
      this.stateChangedListeners.add(inputWidget);
   }

   public void removeStateChangeListener(UserInputWidget inputWidget) {
      if (stateChangedListeners != null) {
         stateChangedListeners.remove(inputWidget);
      }
   }

   /**
    * Runs stateChanged on every registered row, over a snapshot array of the list; called after
    * each value change and checkbox toggle.
    */
   void fireStateChanged() {
      if (this.stateChangedListeners == null) {
         return;
      }
      for (Object o : stateChangedListeners.getListeners()) {
         UserInputWidget widget = (UserInputWidget) o;
         widget.stateChanged(this);
      }
   }

   /**
    * A row is enabled only if every enable condition holds. For each condition, every row in the
    * group with the same title is tested: a checkbox condition compares its selection with
    * Boolean.valueOf of the pattern ("true" ignoring case means selected), any other condition
    * needs the regex to match the whole text, so "yes|no" accepts "no" but not "no!". A condition
    * whose title names no current row does not disable, and the first failure stops both loops.
    */
   private void stateChanged(final UserInputWidget widget) {
      boolean enable = true;
      for (UserInputEnableCondition condition : this.inputdata
            .getEnableConditions()) {
         for (UserInputWidget w : group.getCurrentInputWidgets()) {
            if (condition.getTitle().equals(w.getInputData().getTitle())) {
               if (condition.isCheckbox()) { // use checkbox as condition
                  if (w.inputdata.isCheckBoxNeeded()) {
                     boolean matchedCheckbox = w.inputwidget.isCheckboxSelected() == Boolean
                           .valueOf(condition.getPattern());
                     if (matchedCheckbox == false) {
                        enable = false;
                        break;
                     }
                  } else {
                     // mis-configured condition, only logged
                     String msg = String.format("%s is not a checkbox.", w
                           .getInputData().getTitle());
                     logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
                  }
               } else {
                  // The pattern is compiled on every check; an invalid regex throws
                  // PatternSyntaxException here.
                  Pattern pattern = Pattern.compile(condition.getPattern());
                  Matcher matcher = pattern.matcher(w.inputwidget.getText());
                  if (!matcher.matches()) {
                     enable = false;
                     break;
                  }
               }
            }
         }
         if (!enable) {
            break;
         }
      }
      // The result goes to both the control and the UserInput, so the stored data also reflects
      // the enable state.
      inputwidget.setEnabled(enable);
      inputdata.setEnabled(enable);
   }
}
