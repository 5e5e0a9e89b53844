/*
 * Builds the overview tab of the VIB editor: it sorts the property manager's properties into
 * editable ones, shown as UIBlock rows in one section, and hyperlink ones, each shown as a link
 * section, plus a build section when the file manager reports a build command. Clicking a hovered
 * link asks the file manager to activate the design page named by that link's href. A set of
 * properties whose text value fails its input format is kept, and the add-map, remove and find
 * methods enable the build button only while that set is empty. findErrorsOnPage does nothing
 * until createFormContent has collected the properties.
 */
package com.vmware.vide.project.vib.ui;

import com.vmware.vide.project.vib.PropertyManager;
import com.vmware.vide.project.vib.VIBFileInfo;
import com.vmware.vide.project.vib.VIBProperty;
import com.vmware.vide.vxmleditor.Activator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * 
 * Overview Page for VIB Editor
 * 
 */
public class VIBOverviewPage extends FormPage implements IVIBFormPage {
   /**
    * Widget data key holding the href of the link under the pointer, written on hover and read on
    * mouse up.
    */
   private static final String ID_PAGE = "VIBOverviewPage";
   private static final String PAGE_TITLE = "VIB Editor";
   private static final String VIBINFO_SECTION = "VIB Package Information";
   private static final String KEY_HREF = "href";

   private VIBEditor vibeditor;
   /**
    * One block per editable property, all refreshed together by refresh.
    */
   private List<UIBlock> uiblocks = new ArrayList<UIBlock>();
   /**
    * Null until createFormContent calls collectVIBProperties.
    */
   private List<VIBProperty> vibproperties;
   private List<VIBProperty> hyperlinkproperties;
   /**
    * Passed to buildVIBPackage; it is written only from a radio button's selection listener, so it
    * stays null until the user picks a type.
    */
   private String buildtype;
   /**
    * Backs isDirty; set through setDirty and cleared after a save.
    */
   private boolean isupdated;

   /**
    * Null until createBuildSection runs, which is why enableBuildButton checks it.
    */
   public Button buildvibbutton;

   /**
    * Properties currently failing validation; a hash set, so adding the same property twice keeps
    * one entry.
    */
   private Set<VIBProperty> errorSet;


   public VIBOverviewPage(VIBEditor editor) {
      super(editor, ID_PAGE, PAGE_TITLE);
      this.vibeditor = editor;
      isupdated = false;
      errorSet = new HashSet<VIBProperty>();
   }

   /**
    * @see org.eclipse.ui.forms.editor.FormPage#isDirty()
    */
   public boolean isDirty() {
      return isupdated;
   }

   /**
    * @see org.eclipse.ui.forms.editor.FormPage#doSave(org.eclipse.core.runtime.IProgressMonitor)
    */
   public void doSave(IProgressMonitor monitor) {
      super.doSave(monitor);
      // Cleared only after the superclass save returns, so the page reports clean from then on.
      isupdated = false;
   }

   /**
    * @see com.vmware.vide.project.vib.ui.IVIBFormPage#setDirty(boolean)
    */
   public void setDirty(boolean dirty) {
      isupdated = dirty;
   }

   /**
    * @see com.vmware.vide.project.vib.ui.IVIBFormPage#getVIBEditor()
    */
   public VIBEditor getVIBEditor() {
      return vibeditor;
   }

   /**
    * @see com.vmware.vide.project.vib.ui.IVIBFormPage#getVIBFileInfo()
    */
   public VIBFileInfo getVIBFileInfo() {
      return null;
   }

   /**
    * Refreshes all property widgets from the given VIB file.
    */
   public void refresh(VIBFileInfo basevibfile) {
      // Every block refreshes from the same file, in creation order.
      for (UIBlock uiblock : uiblocks) {
         uiblock.refresh(basevibfile);
      }
   }

   /**
    * Collects editable and hyperlink properties from the property manager.
    */
   private void collectVIBProperties() {
      // Both lists are rebuilt on each call, so earlier results are dropped.
      vibproperties = new ArrayList<VIBProperty>();
      hyperlinkproperties = new ArrayList<VIBProperty>();
      PropertyManager manager = vibeditor.getVIBFileManager().getPropertyManager();
      for (VIBProperty property : manager.getAllProperties()) {
         if (property != null) {
            // Null properties are skipped; hyperlink properties need a VIB file, and the rest also
            // need isVIB and must not be relationships, platforms or hyperlink-widget properties.
            if (property.isHyperlinkProperty()) {
               if (property.getVIBFile() != null) {
                  hyperlinkproperties.add(property);
               }
            } else if (!property.isRelationshipsProperty()
                  && !property.isPlatformsProperty() && !property.isHyperlinkWidget()) {
               if (property.isVIB() && property.getVIBFile() != null) {
                  vibproperties.add(property);
               }
            }
         }
      }
   }

   /**
    * Creates form content for this Overview page.
    */
   protected void createFormContent(IManagedForm mform) {
      // Collect all editable properties.
      collectVIBProperties();

      // Properties are collected first because the section code below reads both lists.
      super.createFormContent(mform);
      ScrolledForm form = mform.getForm();
      FormToolkit toolkit = mform.getToolkit();

      form.setText(PAGE_TITLE);
      form.setBackgroundImage(Activator.getDefault().getImage("from_background.gif"));
      toolkit.getHyperlinkGroup().setHyperlinkUnderlineMode(HyperlinkGroup.UNDERLINE_HOVER);
      toolkit.decorateFormHeading(form.getForm()); // for correct banner display

      IMessageManager msgmanager = mform.getMessageManager();

      // Active a Grid layout for overview page.
      GridLayout layout = new GridLayout();
      // Two columns place the property section and the link column side by side.
      layout.numColumns = 2;
      layout.marginHeight = 10;
      layout.marginWidth = 6;
      layout.horizontalSpacing = 20;
      form.getBody().setLayout(layout);
      GridData griddata = new GridData(GridData.FILL_BOTH);
      griddata.horizontalAlignment = GridData.FILL;
      griddata.grabExcessHorizontalSpace = true;
      griddata.heightHint = 300;
      form.setLayoutData(griddata);

      // The property section appears only with at least one editable property, while the link
      // column is always created, even if it stays empty.
      if (!vibproperties.isEmpty()) {
         createVIBPropertySection(form, msgmanager, toolkit);
      }

      createLinkSections(form, toolkit);

      // Pushes any messages registered on the manager while the sections were built.
      msgmanager.update();
   }

   /**
    * Creates a section for vib properties.
    * 
    * @param form
    *           VIB information page
    * @param mmanager
    *           message manager
    * @param toolkit
    *           UI toolkit
    */
   private void createVIBPropertySection(ScrolledForm form, IMessageManager mmanager,
         FormToolkit toolkit) {
      Section section = toolkit.createSection(form.getBody(), Section.TWISTIE
            | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
      section.setText(VIBINFO_SECTION);

      Composite parent = toolkit.createComposite(section);
      section.setClient(parent);
      GridData gd = new GridData(GridData.FILL_BOTH);
      gd.horizontalAlignment = GridData.FILL;
      section.setLayoutData(gd);
      GridLayout glayout = new GridLayout();
      glayout.horizontalSpacing = 10;
      glayout.numColumns = 3;
      glayout.marginTop = 10;
      parent.setLayout(glayout);

      for (VIBProperty property : vibproperties) {
         // Each block receives this page and the message manager, in the order the property
         // manager listed the properties.
         uiblocks.add(new UIBlock(this, toolkit, parent, mmanager, property));
      }
   }

   /**
    * Creates a section for each hyperlink property and, if available, the build section.
    * 
    * @param form
    * @param toolkit
    */
   private void createLinkSections(ScrolledForm form, FormToolkit toolkit) {
      Composite parent = toolkit.createComposite(form.getBody());
      GridData gd = new GridData(GridData.FILL_BOTH);
      parent.setLayoutData(gd);
      GridLayout glayout = new GridLayout();
      glayout.horizontalSpacing = 10;
      glayout.numColumns = 1;
      parent.setLayout(glayout);
      toolkit.paintBordersFor(parent);

      for (VIBProperty property : hyperlinkproperties) {
         String title = property.getHyperlinkTitle();
         String formtext = property.getHyperlinkFormText();
         // A hyperlink property without both a title and form text gets no section.
         if ((title != null) && (formtext != null)) {
            createHyperlinkSection(parent, toolkit, title, property.getDescription(), formtext);
         }
      }

      if (vibeditor.getVIBFileManager().isVIBBuildCommandAvailable()) {
         createBuildSection(parent, toolkit);
      }
   }

   /**
    * Creates a common hyperlink section.
    */
   private void createHyperlinkSection(Composite parent, FormToolkit toolkit, String title,
         String description, String formtext) {
      Section section = toolkit.createSection(parent, Section.TWISTIE
            | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
      Composite composite = toolkit.createComposite(section);
      section.setClient(composite);
      // The title must have at least one character, as capitalizeFirstCharOnly takes a
      // one-character substring.
      section.setText(capitalizeFirstCharOnly(title));
      section.setDescription(description);

      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.widthHint = 100;
      section.setLayoutData(gd);

      GridLayout layout = new GridLayout();
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      layout.numColumns = 2;
      layout.marginTop = 10;
      composite.setLayout(layout);

      final FormText hyperlinktext = toolkit.createFormText(composite, true);
      gd = new GridData(GridData.GRAB_HORIZONTAL);
      hyperlinktext.setLayoutData(gd);

      // The text is parsed as form-text markup (tags on) and plain URLs are not turned into links.
      hyperlinktext.setText(formtext, true, false);
      // Hover state is tracked here because the mouse listener below only sees the click, not
      // which link it hit.
      hyperlinktext.addHyperlinkListener(new HyperlinkAdapter() {
         public void linkEntered(HyperlinkEvent e) {
            if (e.getHref() != null) {
               hyperlinktext.setData(KEY_HREF, e.getHref());
            }
         }

         public void linkExited(HyperlinkEvent e) {
            // Clearing on exit makes a click outside any link do nothing.
            hyperlinktext.setData(KEY_HREF, null);
         }
      });

      // The design page of the hovered link is activated on mouse up.
      hyperlinktext.addMouseListener(new MouseListener() {
         public void mouseUp(MouseEvent e) {
            Object o = hyperlinktext.getData(KEY_HREF);
            if (o != null) {
               // The href string names the design page to activate.
               vibeditor.getVIBFileManager().activateDesignPage(o.toString(), true);
            }
         }

         public void mouseDown(MouseEvent e) {
         }

         public void mouseDoubleClick(MouseEvent e) {
         }
      });

   }

   /**
    * Creates a build section
    * 
    * @param parent
    *           container
    * @param toolkit
    *           UI toolkit
    */
   private void createBuildSection(Composite parent, FormToolkit toolkit) {
      Section section = toolkit.createSection(parent, Section.TWISTIE
            | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
      Composite composite = toolkit.createComposite(section);
      section.setClient(composite);
      section.setText("Build VIB Package");

      GridData gd = new GridData(GridData.FILL_BOTH);
      section.setLayoutData(gd);
      GridLayout layout = new GridLayout();
      layout.marginWidth = 10;
      layout.marginHeight = 10;
      layout.numColumns = 3;
      composite.setLayout(layout);

      String[] types = vibeditor.getVIBFileManager().getBuildTypes();
      // With no build types, no radio group is shown and buildtype stays null when building.
      if (types.length > 0) {
         createBuildTypeSelection(toolkit, composite, vibeditor.getVIBFileManager()
               .getDefaultBuildType(), types);
      }

      buildvibbutton = toolkit.createButton(composite, "Build VIB Package", SWT.PUSH);
      buildvibbutton.setSelection(true);
      gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
      buildvibbutton.setLayoutData(gd);
      buildvibbutton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            vibeditor.getVIBFileManager().buildVIBPackage(buildtype);
         }
      });

      // The initial state reflects whatever errors are already in the set when the section is
      // built.
      enableBuildButton(!isErrorOnPage());
   }

   /**
    * Creates a radio button group for selecting build type string.
    * 
    * @param parent
    * @param types
    * @param defvalue
    */
   public void createBuildTypeSelection(FormToolkit toolkit, Composite parent, String defvalue,
         String[] types) {
      Composite composite = toolkit.createComposite(parent);
      GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
      composite.setLayoutData(gd);

      GridLayout layout = new GridLayout();
      layout.marginRight = 30;
      layout.marginWidth = 10;
      layout.numColumns = 1;
      composite.setLayout(layout);

      toolkit.createLabel(composite, "Select VIB Build Type");
      for (final String type : types) {
         final Button button = toolkit.createButton(composite, type, SWT.RADIO);
         // Only the type equal to the default is shown selected; equals on the type string also
         // works when the default is null.
         if (type.equals(defvalue)) {
            button.setSelection(true);
         }
         GridData griddata = new GridData();
         griddata.horizontalIndent = 10;
         button.setLayoutData(griddata);

         button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               // A radio change fires events on both the old and the new button, so only the one
               // now selected writes buildtype.
               if (button.getSelection()) {
                  buildtype = button.getText();
               }
            }
         });
      }
   }

   public static String capitalizeFirstCharOnly(String text) {
      // Requires non-null text with at least one character; only the first character changes, e.g.
      // "build type" becomes "Build type" and "vIB" becomes "VIB".
      String first = text.substring(0, 1);
      return first.toUpperCase() + text.substring(1);
   }

   /**
    * Tell if there an error on the overview page.
    * 
    * @return true if the error set is not empty
    */
   private boolean isErrorOnPage() {
      return !errorSet.isEmpty();
   }

   /**
    * Enable the build vib button in overview page
    */
   public void enableBuildButton(boolean enable) {
      // Calls made before the build section exists, or when no build command is available, are
      // ignored.
      if (buildvibbutton != null) {
         buildvibbutton.setEnabled(enable);
      }
   }

   /**
    * Adds a property to the error set of this page.
    * 
    * @param errorProperty
    */
   @Override
   public void addErrorOnPage(VIBProperty errorProperty) {
      // Unlike the other error methods this leaves the button alone; findErrorsOnPage updates it
      // after its loop.
      errorSet.add(errorProperty);
   }

   /**
    * Adds a set of properties to the error set of this page and updates the build button.
    * 
    * @param errorProperties
    */
   public void addErrorMaptoOverviewPage(Set<VIBProperty> errorProperties) {
      // The button is updated once after all properties are added.
      errorSet.addAll(errorProperties);
      enableBuildButton(!isErrorOnPage());
   }

   /**
    * Removes a property from the error set of this page and updates the build button.
    * 
    * @param errorProperty
    */
   @Override
   public void removeErrorOnPage(VIBProperty errorProperty) {
      errorSet.remove(errorProperty);
      enableBuildButton(!isErrorOnPage());
   }

   /**
    * Returns the error set of this page.
    * 
    * @return Set<VIBProperty> of properties with errors on this page.
    */
   @Override
   public Set<VIBProperty> getErrorSet() {
      return this.errorSet;
   }

   /**
    * Finds errors in all the text fields that have an input format and adds them to the error
    * set of this page.
    */
   public void findErrorsOnPage() {
      // Before the form is built there are no properties to check.
      if (vibproperties == null) {
         return;
      }

      // Starting from an empty set drops properties that were fixed since the last check.
      this.errorSet.clear();
      for (VIBProperty prop : vibproperties) {
         if (prop.isTextWidget() && (prop.getInputFormat() != null)) {
            String propString = prop.getPropertyValue();
            // A missing value is checked as the empty string, so an unset field passes only if its
            // format accepts "".
            if (propString == null) {
               propString = "";
            }
            // String.matches needs the whole value to match, e.g. format "[0-9]+" rejects "12a"
            // but accepts "12".
            if (propString.matches(prop.getInputFormat())) {
               removeErrorOnPage(prop);
            } else {
               addErrorOnPage(prop);
            }
         }
      }
      // Needed when no property has a format, since then the loop never touched the button after
      // the set was cleared.
      enableBuildButton(!isErrorOnPage());
   }
}
