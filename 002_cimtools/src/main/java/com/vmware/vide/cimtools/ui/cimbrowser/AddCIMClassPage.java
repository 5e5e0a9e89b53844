/*
 * Builds the wizard page that chooses which CIM classes to browse: either four radio options plus
 * an add/delete class list, or, when selclassonly is set, the class list alone. createControl
 * picks the layout. The radio listener and the Add and Delete buttons update selradiotext and
 * cimclasslist, then ask the wizard container to refresh its buttons. The page is complete unless
 * the selected-classes option is active; in that case at least one class name must be in the list.
 * The getters read the same widgets, so they only work after createControl has built them.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class AddCIMClassPage extends WizardPage {
   
   private static final String WIZARDPAGE_TITLE = "Add CIM Class(es)";
   private static final String WIZARDPAGE_DESCRIPTION = "Select CIM Classes in CIM Browser";
   
   // Tooltips
   private static final String TOOLTIP_ADDCIMCALSS = "Type CIM Class name to add";
   
   // Texts of radio buttons
   private static final String RADIO_ALLCIMCLASS = "Browse all CIM classes";
   private static final String RADIO_NOCIMCLASS = "Browse no CIM Class (add a CIM Host only)";
   private static final String RADIO_SELECTEDCIMCLASS = "Browse selected CIM Classes";
   private static final String RADIO_CIMCLASSFROMMOF = "Browser CIM Classes from MOF file(s)";
  
   // Indices of radio buttons
   private static final int INDEX_RADIO_ALLCIMCLASS = 0;
   private static final int INDEX_RADIO_NOCIMCLASS = 1;
   private static final int INDEX_RADIO_SELECTEDCIMCLASS = 2;
   private static final int INDEX_RADIO_CIMCLASSFROMMOF = 3;
   private static final int NUM_RADIO_BUTTONS = 4;
   /**
    * Radio labels in button order: the static block puts the text of the button created at index i
    * in createAllUI into slot i. That text is later compared against the constants to tell which
    * option is chosen.
    */
   private static final String[] RADIO_TEXTS = new String[NUM_RADIO_BUTTONS];
   
   // Texts of labels
   private static final String LABEL_CIMCLASS = "CIM Class name";
   
   // Texts of buttons
   private static final String BUTTON_ADD = "      Add      ";
   private static final String BUTTON_DELETE = "     Delete    ";
   
   // Context Help ID
   private static final String CONTEXT_HELP_CONTENTS_ID = "context-cimbrowserwizardt-addcimclasspage";
   
   static {
      RADIO_TEXTS[INDEX_RADIO_ALLCIMCLASS] = RADIO_ALLCIMCLASS;
      RADIO_TEXTS[INDEX_RADIO_NOCIMCLASS] = RADIO_NOCIMCLASS;
      RADIO_TEXTS[INDEX_RADIO_SELECTEDCIMCLASS] = RADIO_SELECTEDCIMCLASS;
      RADIO_TEXTS[INDEX_RADIO_CIMCLASSFROMMOF] = RADIO_CIMCLASSFROMMOF;
   }
   
   // UI to add CIM Classes
   Composite addclasscomposite;
   private Text classnametext;
   
   // Selected radio button
   private String selradiotext;
   
   // Add CIM Classes
   List cimclasslist;
   
   Label namelabel;
   Button addclassbtn;
   Button delclassbtn;
   
   /**
    * When true, createControl skips the radio buttons and starts in selected-classes mode, so
    * isPageComplete then requires a non-empty list.
    */
   boolean selclassonly;

   protected AddCIMClassPage(boolean selclassonly) {
      super(WIZARDPAGE_TITLE);
      setTitle(WIZARDPAGE_TITLE);
      setDescription(WIZARDPAGE_DESCRIPTION);
      
      // The default mode matches radiobtn[0], which createAllUI selects, so a freshly built page
      // with radio buttons is complete at once.
      selradiotext = RADIO_ALLCIMCLASS;
      
      this.selclassonly = selclassonly;
   }

   public void createControl(Composite parent) {
      
      // Create a composite for the panel
      Composite workcomposite = new Composite(parent, SWT.NONE);
      setControl(workcomposite);
      
      // Layout for composite
      workcomposite.setLayout(new GridLayout());
      workcomposite.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      if (selclassonly) {
         // Create UI for selected CIM Classes
         createAddCIMClassUI(workcomposite);
         
         // Enable
         selradiotext = RADIO_SELECTEDCIMCLASS;
         // selradiotext is set first so isPageComplete demands at least one class. Enabling must
         // come after createAddCIMClassUI because setEnableAddCIMClassUI dereferences the widgets
         // it creates.
         setEnableAddCIMClassUI(true);
      } else {
         // Create all UI
         createAllUI(workcomposite);
      }
      
      // Context help
      if (getShell() != null) {
         PlatformUI.getWorkbench().getHelpSystem().setHelp(
               getShell(), "com.vmware.vide.cimtools.help." + CONTEXT_HELP_CONTENTS_ID);
      }
   }

   //
   // Overrides
   //
   @Override
   public boolean isPageComplete() {
      // Any mode other than selected classes needs no further input; for example, "Browse all CIM
      // classes" is complete at once. In selected mode the page stays incomplete until the list
      // holds a name.
      if (!selradiotext.equals(RADIO_SELECTEDCIMCLASS)) {
         return true;
      }
      
      String[] addedclassnamelist = getAddedClassnames();
      if (addedclassnamelist.length == 0) {
         return false;
      }
      
      return true;
   }

   //
   // Getters
   //
   public String[] getAddedClassnames() {
      // Reads the items straight from the SWT list, so this may only be called after createControl
      // and before the widget is disposed. With nothing added it returns an empty array.
      return cimclasslist.getItems();
   }
   
   public boolean isAllCIMClassSelected() {
      return selradiotext.equals(RADIO_ALLCIMCLASS);
   }
   
   //
   // Private
   //
   private void createAllUI(Composite parent) {
      
      // Create a composite
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout(1, false));
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      // Listener for radio buttons
      Listener radiobtnlistener = new Listener() {
         public void handleEvent(Event event) {
            if (event.widget instanceof Button) {
               Button button = (Button) event.widget;
               // SWT also sends a Selection event to the radio button being deselected; the
               // getSelection check makes only the newly chosen button act.
               if (button.getSelection()) {
                  // The option is identified by its label text, so the strings in RADIO_TEXTS and
                  // the constants compared elsewhere must stay identical.
                  selradiotext = button.getText();
                  
                  // Enable/disable AddCIMClass UI
                  setEnableAddCIMClassUI(selradiotext.equals(RADIO_SELECTEDCIMCLASS));
                  
                  // Update the wizard
                  getWizard().getContainer().updateButtons();
               }
            }
         }
      };
      
      // Create radio buttons
      Button[] radiobtn = new Button[NUM_RADIO_BUTTONS];
      // Button i gets RADIO_TEXTS[i], which keeps indices and labels aligned. After the loop the
      // first button is selected in code, and that raises no Selection event. So the add UI is
      // disabled explicitly, selradiotext keeps its constructor default, and the MOF option is
      // created but left disabled.
      for (int i=0; i<radiobtn.length; i++) {
         // Create a radio button
         radiobtn[i] = new Button(composite, SWT.RADIO);
         
         // Set the label
         radiobtn[i].setText(RADIO_TEXTS[i]);
         
         // Set grid data
         radiobtn[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         
         // Set listener
         radiobtn[i].addListener(SWT.Selection, radiobtnlistener);
         
         // Add CIM Classes
         if (i == INDEX_RADIO_SELECTEDCIMCLASS) {
            // The class-entry panel goes into the outer parent, not the radio composite, so it is
            // laid out below all four radio buttons rather than between them.
            createAddCIMClassUI(parent);
         }
      }
      
      // Select the first index
      radiobtn[0].setSelection(true);
      
      // Disable UI to add CIM Classes
      setEnableAddCIMClassUI(false);
      
      // Disable the last one
      radiobtn[radiobtn.length-1].setEnabled(false);
   }
   
   /**
    * Creates a bordered three-column panel. The label, name field and Add button share one row,
    * and below them a list with a Delete button spans all three columns. It assigns every field
    * that setEnableAddCIMClassUI touches.
    */
   private void createAddCIMClassUI(Composite parent) {

      // Create a composite
      addclasscomposite = new Composite(parent, SWT.BORDER);
      addclasscomposite.setLayout(new GridLayout(3, false));
      addclasscomposite.setLayoutData(
            new GridData(GridData.FILL_BOTH));
      
      // Label for class name
      namelabel = new Label(addclasscomposite, SWT.PUSH);
      namelabel.setText(LABEL_CIMCLASS);
      namelabel.setData("name",  "NameLabel");
      namelabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));

      // CIM Class name
      classnametext = new Text(addclasscomposite,
            SWT.BORDER);
      classnametext.setData("name",  "ClassNameText");
      classnametext.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
      classnametext.setToolTipText(TOOLTIP_ADDCIMCALSS);
      
      // Button to add
      addclassbtn = new Button(addclasscomposite, SWT.PUSH);
      addclassbtn.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
      addclassbtn.setText(BUTTON_ADD);
      addclassbtn.addSelectionListener(new SelectionListener() {
         public void widgetDefaultSelected(SelectionEvent e) {
            addCIMClassInList();
         }
         public void widgetSelected(SelectionEvent e) {
            addCIMClassInList();
         }
         
         // Blank names and names already in the list are ignored. For example, entering
         // CIM_ComputerSystem twice leaves one entry, and the second copy stays in the text field.
         // The wizard buttons are refreshed either way.
         private void addCIMClassInList() {
            // Add the CIM Class in the list
            if (!classnametext.getText().isEmpty() &&
                  cimclasslist.indexOf(classnametext.getText()) == -1) {
               // Add into the list
               cimclasslist.add(classnametext.getText());
               
               // Clear the text
               classnametext.setText("");
            }

            // Update the wizard
            getWizard().getContainer().updateButtons();
         }
      });
      
      // Composite for list and delete button
      Composite listcomposite = new Composite(addclasscomposite, SWT.NONE);
      listcomposite.setLayout(new GridLayout(2, false));
      listcomposite.setLayoutData(new GridData(
            SWT.FILL, 
            SWT.FILL,
            true,
            true,
            3,
            1));
      
      // List for added CIM Classes
      cimclasslist = new List(listcomposite,
            SWT.BORDER | SWT.V_SCROLL);
      GridData griddata = new GridData(SWT.FILL, SWT.FILL, true, true);
      // Reserves roughly three rows of height; past that the list scrolls vertically.
      griddata.heightHint = 3 * cimclasslist.getItemHeight();
      cimclasslist.setLayoutData(griddata);

      // Button to delete
      delclassbtn = new Button(listcomposite, SWT.PUSH);
      delclassbtn.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
      delclassbtn.setText(BUTTON_DELETE);
      delclassbtn.addSelectionListener(new SelectionListener() {
         public void widgetDefaultSelected(SelectionEvent e) {
            deleteCIMClassInList();
         }
         public void widgetSelected(SelectionEvent e) {
            deleteCIMClassInList();
         }
         
         private void deleteCIMClassInList() {
            // Remove the selected CIM Classes
            String[] selections = cimclasslist.getSelection();
            // Removal is by text, removing the first matching item. Since the Add handler keeps
            // names unique, each selected string removes exactly its own row.
            for (String selection : selections) {
               cimclasslist.remove(selection);
            }

            // Update the wizard
            getWizard().getContainer().updateButtons();
         }
      });
   }
   
   /**
    * Toggles the container and each child control separately. A disabled list keeps its items, but
    * isPageComplete ignores them outside selected-classes mode.
    */
   private void setEnableAddCIMClassUI(boolean enabled) {
      addclasscomposite.setEnabled(enabled);
      cimclasslist.setEnabled(enabled);
      cimclasslist.setEnabled(enabled);
      namelabel.setEnabled(enabled);
      addclassbtn.setEnabled(enabled);
      delclassbtn.setEnabled(enabled);
      classnametext.setEnabled(enabled);
   }
}
