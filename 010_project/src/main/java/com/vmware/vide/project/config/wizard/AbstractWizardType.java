/*
 * Root of a wizard content tree for one devkit. The static factory reads an id and an enabled flag
 * from a config node and builds a new-project or import-project wizard, whose constructor reads
 * the expandtree flag and the list of categories. A wizard type is valid only when it has a devkit
 * and at least one valid category. It has no parent, so upward walks end here, and categories and
 * wizard data climb to it for devkit information.
 */
package com.vmware.vide.project.config.wizard;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.config.devkit.DevkitInfo;

import java.util.ArrayList;

public abstract class AbstractWizardType extends AbstractContent {
   /**
    * wizard type to import a project from a directory to the workspace.
    */
   public static final String WIZARDTYPE_IMPORT_PROJECT = "import_project";
   /** wizard type to create a project from scratch */
   public static final String WIZARDTYPE_NEW_PROJECT = "new_project";

   private static String[] wizardtypes = { WIZARDTYPE_NEW_PROJECT,
         WIZARDTYPE_IMPORT_PROJECT, };

   private static final String TAG_ID = "id";
   private static final String TAG_ENABLED = "enabled";
   private static final String TAG_EXPANDTREE = "expandtree";

   /**
    * the wizard type: new_project, import project
    */
   private String wizardtype;
   private DevkitInfo devkitinfo;
   /**
    * specifies to expand the category in wizard page if expandtree is true
    */
   private boolean expandtree;

   /** list of available categories under this wizard type */
   private ArrayList<WizardCategory> categories = new ArrayList<WizardCategory>();

   protected boolean isvalid = false;

   public AbstractWizardType(String type, DevkitInfo devkitinfo,
         Object configinfo) {
      this.wizardtype = type;
      this.devkitinfo = devkitinfo;
      // Categories are filled by this call, so the validity check below must follow it.
      refreshConfig(configinfo);

      if (this.devkitinfo != null && this.categories.size() > 0)
         isvalid = true;
   }

   public boolean isValid() {
      return isvalid;
   }

   /**
    * @return the wizardtype
    */
   public String getWizardType() {
      return wizardtype;
   }

   public String getDevkitName() {
      return this.devkitinfo.getName();
   }

   public String getDevkitId() {
      return this.devkitinfo.getId();
   }

   public DevkitInfo getDevkitInfo() {
      return this.devkitinfo;
   }

   public boolean isExpandTree() {
      return this.expandtree;
   }

   public void refreshConfig(Object info) {
      if (info == null) {
         return;
      }

      try {
         // When info is null the method returns before this line, and expandtree keeps its default
         // of false.
         expandtree = ConfigUtil.lookupBoolean(info, TAG_EXPANDTREE, "true",
               false);
         ArrayList<Object> nodes = ConfigUtil.lookupList(info,
               WizardCategory.TAG_CATEGORY);
         // Without a category list the wizard keeps no categories and so ends up invalid.
         if (nodes == null) {
            return;
         }

         for (int i = 0; i < nodes.size(); i++) {
            WizardCategory category = createCategory(this, nodes.get(i));
            // createCategory already returns null for invalid categories; isValid is asked again
            // here, which reruns any validators the category has.
            if ((category == null) || (!category.isValid())) {
               continue;
            }
            this.categories.add(category);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public WizardCategory createCategory(AbstractWizardType wizardtype,
         Object config) {
      WizardCategory category = new WizardCategory(wizardtype, config);
      if (category.isValid()) {
         return category;
      }

      return null;
   }

   // static function to create wizardtype
   public static AbstractWizardType createWizardType(DevkitInfo devkit,
         Object config) {
      String type = ConfigUtil.lookupString(config, TAG_ID);
      // A config without an id, or whose enabled lookup is false, yields no wizard.
      if ((type == null)
            || (!ConfigUtil.lookupBoolean(config, TAG_ENABLED, "true", false))) {
         return null;
      }

      // Ids that are not in wizardtypes fall through to the null return below.
      for (int i = 0; i < wizardtypes.length; i++) {
         if (type.equals(wizardtypes[i])) {
            if (type.equals(WIZARDTYPE_IMPORT_PROJECT))
               return new ImportProjectWizard(devkit, config);
            else if (type.equals(WIZARDTYPE_NEW_PROJECT))
               return new NewProjectWizard(devkit, config);
         }
      }
      return null;
   }

   @Override
   public Object[] getChildren() {
      return categories.toArray(new WizardCategory[categories.size()]);
   }

   @Override
   public boolean hasChildren() {
      if (this.categories.size() > 0)
         return true;
      return false;
   }

   @Override
   public String getText() {
      // The text is the devkit name and version joined by one space; it needs a non-null devkit.
      return devkitinfo.getName() + " " + devkitinfo.getVersion();
   }

   @Override
   public Object getParent() {
      return null;
   }
}
