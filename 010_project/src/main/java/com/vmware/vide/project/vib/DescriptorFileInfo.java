/*
 * Describes the descriptor XML file, rooted at "vib", and marks it as the primary VIB file of the
 * project. The schema lookup prefers a RELAX NG file installed on disk and falls back to the XSD
 * bundled with the plugin, caching whichever it finds. A single relationships design page is built
 * on first request, and only while the file is valid and the "vib.relationships" property is bound
 * to a VIB file.
 */
package com.vmware.vide.project.vib;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.vib.ui.VIBDesignPage;

import java.io.File;

/**
 * Descriptor file infomation kept in this class, including <br>
 * 1. Default template and schema file <br>
 * 2. design page entry <br>
 *
 */
public class DescriptorFileInfo extends VIBFileInfo {
   private static final String PAGE_NAME = "descriptor";

   private static final String PAGE_ID = "page_descriptor";

   private static final String ROOT_TAG = "vib";

   private static final String ROOT_PROPERTY = "vib.relationships";

   private static final String DESCRIPTOR_XML = "descriptor.xml";

   private static final String TEMPLAGE_XML = "descriptor-template.xml";

   /**
    * Resolved once, at class load, under the shared VIB sample path.
    */
   private static final File DEFAULT_TEMPLATE = VIBFileManager.VIB_SAMPLEPATH.append(TEMPLAGE_XML)
                                                               .toFile();

   private static final String DESCRIPTOR_XSDFILE = "/resources/xmlschemas/vib20-descriptor.xsd";

   /**
    * Absolute path on the local file system, outside the plugin's bundled resources.
    */
   private static final String DESCROPTOR_RNGFILE_FROM_VIBSUITE = "/opt/vmware/vibtools/schemas/vib20-descriptor.rng";

   private VIBDesignPage relationshipspage;

   private File schemafile;

   public DescriptorFileInfo(VIBFileManager filemanager) {
      super(filemanager, PAGE_NAME, ROOT_TAG, DESCRIPTOR_XML, DEFAULT_TEMPLATE);
   }

   @Override
   public boolean isPrimaryVIBfile() {
      // Always true for descriptors; the bulletin file info does not override this method.
      return true;
   }

   @Override
   public File getXSDSchemaFile() {
      if (schemafile != null) {
         return schemafile;
      }
      // try to use schema file from vibsuite first
      schemafile = new File(DESCROPTOR_RNGFILE_FROM_VIBSUITE);
      // When the installed file exists it is cached and returned, so this method can hand back a
      // RELAX NG file instead of the XSD.
      if (schemafile.exists()) {
         return schemafile;
      }
      // if vibsuite not exists, use schema file in project
      schemafile = ProjectPlugin.getDefault().getResource(DESCRIPTOR_XSDFILE);
      return schemafile;
   }

   @Override
   public VIBDesignPage[] getDesignPages() {
      VIBProperty rootproperty = getPropertyManager().getProperty(ROOT_PROPERTY);
      // All three checks must pass, or an empty array is returned rather than null.
      if (isValid() && (rootproperty != null) && (rootproperty.getVIBFile() != null)) {
         return new VIBDesignPage[] {
            getRelationshipsPage(rootproperty)
         };
      }
      return new VIBDesignPage[0];
   }

   private VIBDesignPage getRelationshipsPage(VIBProperty rootproperty) {
      if (relationshipspage != null) {
         return relationshipspage;
      }
      // Built once from the property passed on the first call; later calls return this same page.
      relationshipspage =
         new VIBDesignPage(getFileManager().getEditor(), PAGE_ID, this, rootproperty, "relationships",
                           "relationships", "VIB's Relationships with Other VIBs",
                           "This section defines a VIB's relationships with other VIBs or with external entities.",
                           null, null);

      return relationshipspage;
   }

}
