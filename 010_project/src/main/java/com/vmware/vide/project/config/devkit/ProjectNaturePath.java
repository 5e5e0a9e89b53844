/*
 * Reads one path node of a nature and supplies the defaults: the title falls back to the name, the
 * description and initial path to "", and the filter name to the filter. getInitialPath and
 * updateInitialPath share one plug-in preference per nature and path name, which lets a chosen
 * path be offered again next time.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.ProjectPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * One "path" of a project nature, shown in the new project wizard as a path field with a Browse
 * button. The last path chosen is remembered in the plug-in preferences.
 */
public class ProjectNaturePath {
   private final String natureid;
   private final String name;
   private final String title;
   private final String desc;
   private final String initialPath;
   private final boolean dir;
   private final boolean required;
   private final String filter;
   private final String filterName;

   public ProjectNaturePath(String natureid, Object config) {
      this.natureid = natureid;
      this.name = ConfigUtil.lookupString(config, "name");
      String t = ConfigUtil.lookupString(config, "title");
      this.title = (t == null) ? name : t;
      String d = ConfigUtil.lookupString(config, "description");
      this.desc = (d == null) ? "" : d;
      String p = ConfigUtil.lookupString(config, "initial_path");
      this.initialPath = (p == null) ? "" : p;
      this.dir = ConfigUtil.lookupBoolean(config, "dir", "true", false);
      this.required = ConfigUtil.lookupBoolean(config, "required", "true", false);
      this.filter = ConfigUtil.lookupString(config, "filter");
      String fn = ConfigUtil.lookupString(config, "filter_name");
      this.filterName = (fn == null) ? filter : fn;
   }

   public boolean isValid() {
      return name != null && !name.isEmpty();
   }

   public String getName() {
      return name;
   }

   public String getTitle() {
      return title;
   }

   public String getDesc() {
      return desc;
   }

   private String getPreferenceKey() {
      // For nature "n1" and path "sdk" the key is "naturepath.n1.sdk", so natures that have paths
      // with the same name keep separate values.
      return "naturepath." + natureid + "." + name;
   }

   /**
    * The path the user chose last time, or the configured initial path.
    */
   public String getInitialPath() {
      // Without a plug-in instance, only the configured initial path is returned.
      ProjectPlugin plugin = ProjectPlugin.getDefault();
      if (plugin != null) {
         // IPreferenceStore.getString returns "" for a key that was never set, so an empty value
         // falls back to the configured path.
         String saved = plugin.getPreferenceStore().getString(getPreferenceKey());
         if (!saved.isEmpty()) {
            return saved;
         }
      }
      return initialPath;
   }

   public void updateInitialPath(String path) {
      ProjectPlugin plugin = ProjectPlugin.getDefault();
      // A null path is ignored. Storing "" makes getInitialPath fall back to the configured path,
      // because it treats an empty value as unset.
      if (plugin != null && path != null) {
         IPreferenceStore store = plugin.getPreferenceStore();
         store.setValue(getPreferenceKey(), path);
      }
   }

   public boolean isDir() {
      return dir;
   }

   public boolean isRequired() {
      return required;
   }

   public String getFilter() {
      return filter;
   }

   public String getFilterName() {
      return filterName;
   }
}
