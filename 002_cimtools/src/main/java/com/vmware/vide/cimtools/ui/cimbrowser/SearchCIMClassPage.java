/*
 * A wizard page that lets the user pick one CIM class from a host's sorted class set, by typing a
 * name prefix or by selecting from a filtered table. Each key release refreshes the table, whose
 * content provider queries getCIMClasses with the current text, and then checks whether the first
 * row exactly matches the text. The chosen CIMClassData is stored as widget data on the text box
 * under KEY_CIMCLASSDATA. That stored value is what completes the page and what
 * getSelectedCimClassData returns.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;

import java.util.SortedSet;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class SearchCIMClassPage extends WizardPage {
   private static final String WIZARDPAGE_TITLE =
         "Search a CIM Class";
   private static final String WIZARDPAGE_DESCRIPTION =
         "Select a CIM class";
   private static final String LABEL_CIMCLASS =
         "CIM Class";

   private static final String ERROR_NOCIMCLASS =
         "CIM class not found";
   
   private static final String KEY_CIMCLASSDATA =
         "CIMClassData";
   
   /**
    * Stays null when no host is given; getCIMClasses then returns only the error text. It is
    * queried with String bounds in subSet.
    */
   private SortedSet<Object> allclasses;
   private Text classtext;
   String inputtext;
   private TableViewer classviewer;
   private Table classtable;
   
   protected SearchCIMClassPage(CIMHost _cimhost, String _inputtext) {
      super(WIZARDPAGE_TITLE);
      setTitle(WIZARDPAGE_TITLE);
      setDescription(WIZARDPAGE_DESCRIPTION);   
      inputtext = _inputtext;
      if(_cimhost != null) {
         allclasses = _cimhost.getSortedCIMClasses();
      }
   }

   @Override
   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      setControl(composite);
      composite.setLayout(new GridLayout(2, false));
      composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      
      Label classlabel = new Label(composite, 8);
      classlabel.setText(LABEL_CIMCLASS);
      classlabel.setData("name", "ClassLabel");
      classlabel.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, false));
      
      classtext = new Text(composite, SWT.BORDER);
      classtext.setData("name", "Classname");
      classtext.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
      classtext.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent e) {
            //nothing in here
         }
         @Override
         public void keyReleased(KeyEvent e) {
            // The refresh must come first so that row 0 reflects the new text before
            // getTypedCIMClassData reads it. Storing a null match clears any earlier selection,
            // and updateButtons then re-reads isPageComplete. For example, typing CIM_Fo when
            // CIM_Foo is the first match stores null, while typing CIM_Foo stores that class.
            classviewer.refresh();
            classtext.setData(KEY_CIMCLASSDATA, getTypedCIMClassData());
            getWizard().getContainer().updateButtons();
         }
      });
      // Setting text from code fires no key events, so the initial text only filters the table and
      // leaves the page incomplete until the user types or selects.
      classtext.setText(inputtext);
      
      classtable = new Table(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
      classtable.setHeaderVisible(false);
      classtable.setLinesVisible(false);
      classtable.setData("name", "ClassTable");
      
      GridData griddata = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
      // Fixes the table's preferred height at 200 pixels, while FILL lets it grow with the dialog.
      griddata.heightHint = 200;
      classtable.setLayoutData(griddata);
      
      classviewer = new TableViewer(classtable);
      classviewer.setData("name", "ClassViewer");
      classviewer.setLabelProvider(new LabelProvider() {
         @Override
         public String getText(Object element) {
            if(element instanceof CIMClassData) {
               return ((CIMClassData)element).getCIMClassName();
            }
            // This branch displays the ERROR_NOCIMCLASS string, which is the only element that is
            // not CIMClassData.
            return element.toString();
         }
      });
      
      classviewer.setContentProvider(new IStructuredContentProvider() {
         @Override
         public Object[] getElements(Object inputElement) {
            // The input object is ignored, and each refresh recomputes the rows from the current
            // text.
            return getCIMClasses();
         }         
         @Override
         public void dispose() {
            //do nothing
         }         
         @Override
         public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            //do nothing
         }
      });
      classviewer.addSelectionChangedListener(new ISelectionChangedListener() {
         @Override
         public void selectionChanged(SelectionChangedEvent event) {
            // Starts with an empty array so that a non-structured selection is ignored.
            Object[] selections = new Object[0];
            ISelection selection = event.getSelection();
            if(selection instanceof IStructuredSelection) {
               selections = ((IStructuredSelection)selection).toArray();
            }              
            // Only the first selected row counts, and the error-text row is skipped because it is
            // not CIMClassData.
            if(selections.length > 0 && selections[0] instanceof CIMClassData) {
               CIMClassData classdata = (CIMClassData)selections[0];
               // This setText fires no key event, so keyReleased does not overwrite the stored
               // selection.
               classtext.setText(classdata.getCIMClassName());
               classtext.setData(KEY_CIMCLASSDATA, classdata);
               getWizard().getContainer().updateButtons();
            }
         }
      });
      // Setting the input triggers the first fetch, and because the initial text is already in
      // place, the table opens filtered by it.
      classviewer.setInput(this);
   }
   
   @Override
   public boolean isPageComplete() {
      if(classtext.getData(KEY_CIMCLASSDATA) != null) {
         return true;
      }
      return false;
   }
   
   /**
    * Get matching CIM classes.
    * @return matching classes, or a single error text when no classes are known
    */
   public Object[] getCIMClasses() {
      // A null or empty class set yields the single error text instead of an empty table.
      if(allclasses != null && !allclasses.isEmpty()) {
         String classname = classtext.getText();
         if(classname.isEmpty()) {
            //return all CIM class
            return allclasses.toArray();
         } else {
            //return matching CIM class
            return allclasses.subSet(classname, classname + Character.MAX_VALUE).toArray();
         }
      }
      return new Object[]{ERROR_NOCIMCLASS};
   }
   
   /**
    * Get selected CIM class data.
    * @return selected class data or null
    */
   public CIMClassData getSelectedCimClassData() {
      Object data = classtext.getData(KEY_CIMCLASSDATA);
      return (data instanceof CIMClassData)? (CIMClassData)data : null;
   }
   
   /**
    * Get CIM class data typed in the text box.
    * @return class data whose name equals the typed text, or null
    */
   private CIMClassData getTypedCIMClassData() {
      // Under a sorted prefix range, the exact name, if present, sorts before its longer matches,
      // so only row 0 needs checking.
      if(classtable.getItemCount() == 0) {
         return null;
      } else {
         Object data = classtable.getItem(0).getData();
         if(!(data instanceof CIMClassData)) {
            return null;
         }
         CIMClassData classdata = (CIMClassData)data;
         // Requires exact equality: a prefix match alone returns null and keeps the page
         // incomplete.
         return classdata.getCIMClassName().equals(classtext.getText())? classdata : null;
      } 
   }
}
