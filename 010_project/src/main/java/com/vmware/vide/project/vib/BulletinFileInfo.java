/*
 * Describes the bulletin XML file of a VIB project to the editor: its root tag, file name, default
 * template, schema and the form pages built for it. The schema file and both pages are created on
 * first request and cached in fields, so later calls return the same objects. The platforms design
 * page appears only while the file is valid and the property manager holds a "bulletin.platforms"
 * property bound to a VIB file, and the specific page only when some property has the root
 * "bulletin".
 */
package com.vmware.vide.project.vib;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.vib.ui.BulletinSpecificPage;
import com.vmware.vide.project.vib.ui.VIBDesignPage;

import java.io.File;

import org.eclipse.ui.forms.editor.IFormPage;

public class BulletinFileInfo extends VIBFileInfo {
   private static final String PAGE_NAME = "bulletin";

   private static final String PAGE_ID = "page_bulletin";

   private static final String ROOT_TAG = "bulletin";

   private static final String ROOT_PROPERTY = "bulletin.platforms";

   private static final String BULLETIN_XML = "bulletin.xml";

   private static final String TEMPLATE_XML = "bulletin-template.xml";

   /**
    * Resolved once, at class load, under the shared VIB sample path.
    */
   private static final File DEFAULT_TEMPLATE = VIBFileManager.VIB_SAMPLEPATH.append(TEMPLATE_XML).toFile();

   private static final String BULLETIN_XSDFILE = "/resources/xmlschemas/vib20-bulletin.xsd";

   VIBDesignPage platformpage;

   private BulletinSpecificPage specificPage;

   File schemaFile;

   public BulletinFileInfo(VIBFileManager filemanager) {
      super(filemanager, PAGE_NAME, ROOT_TAG, BULLETIN_XML, DEFAULT_TEMPLATE);
   }

   @Override
   public File getXSDSchemaFile() {
      if (schemaFile != null) {
         return schemaFile;
      }
      // Cached after the first lookup; a null result leaves the field null, so the next call looks
      // it up again.
      schemaFile = ProjectPlugin.getDefault().getResource(BULLETIN_XSDFILE);
      return schemaFile;
   }

   @Override
   public VIBDesignPage[] getDesignPages() {
      VIBProperty rootproperty = getPropertyManager().getProperty(ROOT_PROPERTY);
      // All three checks must pass, or an empty array is returned rather than null, so callers can
      // iterate the result without a null check.
      if (isValid() && (rootproperty != null) && (rootproperty.getVIBFile() != null)) {
         return new VIBDesignPage[] {
            getPlatformPage(rootproperty)
         };
      }
      return new VIBDesignPage[0];
   }

   /**
    * Create the specific pages when the property manager knows the bulletin
    * root.
    */
   private IFormPage[] createSpecificPages() {
      PropertyManager pm = getPropertyManager();
      VIBFileManager fm = getFileManager();
      // True when any property's root node name equals "bulletin"; when false, specificPage stays
      // null and the next getSpecificPages call tries again.
      if (pm.hasTheRoot(ROOT_TAG)) {
         specificPage = new BulletinSpecificPage(fm.getEditor(), this);
         return new IFormPage[] {
            specificPage
         };
      }
      return new IFormPage[0];
   }

   @Override
   public IFormPage[] getSpecificPages() {
      // Null means the page was never created or its creation was skipped.
      if (specificPage == null) {
         return createSpecificPages();
      }
      return new IFormPage[] {
         specificPage
      };
   }

   private VIBDesignPage getPlatformPage(VIBProperty rootproperty) {
      if (platformpage != null) {
         return platformpage;
      }
      // Built from the property passed on the first call; later calls reuse this page even if a
      // different property is given.
      platformpage =
         new VIBDesignPage(getFileManager().getEditor(), PAGE_ID, this, rootproperty, "platforms", "platforms",
                           "Software Platform", "List the platforms to which this software will apply.", null, null);

      return platformpage;
   }
}
