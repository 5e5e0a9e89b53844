/*
 * Wizard data node under a WizardCategory that holds string properties read from its config node.
 * It is valid only when every required property resolves to a non-empty value, looking first in
 * its own properties and then up the category chain. The static createWizardData reads each known
 * data-type list from a category's config, builds one ProjectData per entry, and keeps only the
 * valid ones. Devkit information is found by climbing past categories to the owning
 * AbstractWizardType and is cached once found.
 */
package com.vmware.vide.project.config.wizard;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.config.devkit.DevkitInfo;
import com.vmware.vide.project.config.wizard.project.ProjectData;
import com.vmware.vide.project.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.core.resources.ResourcesPlugin;

public abstract class AbstractWizardData extends AbstractContent {
   /**
    * Process-wide table shared by every wizard node and by SearchVariable; the static block seeds
    * it with the workspace root location under WORKSPACE_LOC.
    */
   public static Hashtable<String, String> globalInfo = new Hashtable<String, String>();

   private static final String PROP_WORKSPACE_LOC = "WORKSPACE_LOC";
   public static final String DATATYPE_PROJECT = "projectinfo";

   static {
      globalInfo.put(PROP_WORKSPACE_LOC, ResourcesPlugin.getWorkspace()
            .getRoot().getLocation().toOSString());
   }

   private static final String[] datatypes = { DATATYPE_PROJECT };

   private String datatype;
   protected Hashtable<String, String> properties = new Hashtable<String, String>();
   protected boolean isvalid;
   protected WizardCategory parent;
   private DevkitInfo devkitinfo = null;

   public abstract String[] getPropertyTypes();

   public abstract String[] getRequiredPropertyTypes();

   /**
    * refreshConfig runs inside the constructor, so the subclass's getPropertyTypes and
    * getRequiredPropertyTypes are called before the subclass's own field initializers have run.
    */
   public AbstractWizardData(WizardCategory parent, String type, Object config) {
      this.parent = parent;
      this.datatype = type;

      refreshConfig(config);
   }

   public boolean isValid() {
      return this.isvalid;
   }

   public String getTitle() {
      return parent.getTitle();
   }

   public String getDescription() {
      return parent.getDescription();
   }

   public String getType() {
      return this.datatype;
   }

   /**
    * search the property from the wizard data. If it is not found, call parent
    * search routine.
    */
   public String getProperty(String type, boolean searchparent) {
      if (properties.containsKey(type)) {
         return Utils.replaceContent(properties.get(type), globalInfo);
      }

      // With searchparent the lookup moves to the owning category, which returns an empty string
      // rather than null when no category defines the property.
      if (searchparent)
         return parent.getProperty(type, searchparent);

      return null;
   }

   public void refreshConfig(Object config) {
      this.isvalid = false;
      if (config == null) {
         return;
      }

      try {
         // get the properties
         String[] types = this.getPropertyTypes();
         if (types != null) {
            for (int i = 0; i < types.length; i++) {
               String value = ConfigUtil.lookupString(config, types[i]);
               // Missing or empty config values are not stored, so a lookup for them falls through
               // to the parent category.
               if ((value != null) && (!value.isEmpty())) {
                  this.properties.put(types[i], value);
               }
            }
         }

         // Validity is set true before the required check so each early return leaves the final
         // answer; a null getRequiredPropertyTypes result throws and is caught, leaving the data
         // invalid.
         this.isvalid = true;
         String[] reqtypes = this.getRequiredPropertyTypes();
         // check all the required properties
         for (int i = 0; i < reqtypes.length; i++) {
            String value = getProperty(reqtypes[i], true);
            if ((value == null) || (value.isEmpty())) {
               this.isvalid = false;
               return;
            }
         }

      } catch (Exception e) {
         this.isvalid = false;
         e.printStackTrace();
      }
   }

   public DevkitInfo getDevkitInfo() {
      if (devkitinfo != null)
         return devkitinfo;

      // The result is cached only when a devkit is found; a null result is looked up again on the
      // next call.
      Object obj = parent.getParent();
      while (obj instanceof WizardCategory)
         obj = ((WizardCategory) obj).getParent();
      if (obj instanceof AbstractWizardType)
         devkitinfo = ((AbstractWizardType) obj).getDevkitInfo();

      return devkitinfo;
   }

   // static functions
   public static ArrayList<AbstractWizardData> createWizardData(
         WizardCategory parent, Object config) {
      ArrayList<AbstractWizardData> data = new ArrayList<AbstractWizardData>();
      for (int i = 0; i < datatypes.length; i++) {
         ArrayList<Object> types = ConfigUtil.lookupList(config, datatypes[i]);
         if ((types == null) || (types.size() == 0))
            continue;
         AbstractWizardData wdata = null;
         // only project data is supported
         if (datatypes[i].equals(DATATYPE_PROJECT)) {
            for (int j = 0; j < types.size(); j++) {
               wdata = new ProjectData(parent, types.get(j));
               if (wdata.isValid()) {
                  data.add(wdata);
               }
            }
         }
      }
      return data;
   }

   @Override
   public Object[] getChildren() {
      return new Object[] {};
   }

   @Override
   public boolean hasChildren() {
      return false;
   }

   @Override
   public String getText() {
      return datatype;
   }

   @Override
   public Object getParent() {
      return parent;
   }
}
