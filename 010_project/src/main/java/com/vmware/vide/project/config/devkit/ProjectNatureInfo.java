/*
 * Reads one nature node of the kit into a nature id, an insertion-ordered map of named options and
 * the list of valid paths. getProperties resolves every option against a given project file. Its
 * accessor hands back the very map being filled, so an option's value pattern can use the values
 * of options that come before it.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.config.wizard.project.IProjectDataAccessor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One "project.projectnature" node of a kit: the nature id, its options (project properties) and
 * its paths.
 */
public class ProjectNatureInfo {
   private final DevkitInfo parent;
   private final String natureid;
   private final LinkedHashMap<String, ProjectProperty> properties = new LinkedHashMap<String, ProjectProperty>();
   private final List<ProjectNaturePath> paths = new ArrayList<ProjectNaturePath>();

   public ProjectNatureInfo(DevkitInfo parent, Object config) {
      this.parent = parent;
      this.natureid = ConfigUtil.lookupString(config, "id");
      for (Object option : ConfigUtil.lookupList(config, "option")) {
         String name = ConfigUtil.lookupString(option, "name");
         // Options without a name are dropped. A repeated name replaces the earlier property but
         // keeps the first position, since LinkedHashMap keeps insertion order when a key is put
         // again.
         if (name != null && !name.isEmpty()) {
            properties.put(name, new ProjectProperty(name, ConfigUtil.lookupString(option, "value"),
                  ConfigUtil.lookupString(option, "value_pattern")));
         }
      }
      for (Object path : ConfigUtil.lookupList(config, "path")) {
         ProjectNaturePath p = new ProjectNaturePath(natureid, path);
         // Paths without a name are dropped here without notice.
         if (p.isValid()) {
            paths.add(p);
         }
      }
   }

   public boolean isValid() {
      // Options and paths may be empty. Only the parent and a non-empty nature id are required.
      return parent != null && natureid != null && !natureid.isEmpty();
   }

   public String getNatureId() {
      return natureid;
   }

   /**
    * The value of the option with this name, or null.
    */
   public String getProperty(String propertyId) {
      ProjectProperty p = properties.get(propertyId);
      return (p == null) ? null : p.getValue();
   }

   public LinkedHashMap<String, ProjectProperty> getOrderedProjectProperties() {
      // The live map is returned, so any change a caller makes alters this nature.
      return properties;
   }

   /**
    * The option values; values read from a project file come from the given file.
    */
   public Map<String, String> getProperties(final File projectFile) {
      final Map<String, String> values = new HashMap<String, String>();
      // getCurrentProperties returns the map the loop below fills, so it grows while the options
      // are resolved.
      IProjectDataAccessor accessor = new IProjectDataAccessor() {
         @Override
         public File getFirstFindProjectFile() {
            return projectFile;
         }

         @Override
         public Map<String, String> getCurrentProperties() {
            return values;
         }
      };
      // Options are resolved in configuration order. If option B's pattern refers to option A, A
      // must be listed first, or its value is not there yet.
      for (ProjectProperty p : properties.values()) {
         String value = p.getValue(accessor);
         // Unresolved options are left out, so a missing key means no value was found.
         if (value != null) {
            values.put(p.getName(), value);
         }
      }
      return values;
   }

   public List<ProjectNaturePath> getProjectNaturePaths() {
      return paths;
   }
}
