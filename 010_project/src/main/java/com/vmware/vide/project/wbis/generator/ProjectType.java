package com.vmware.vide.project.wbis.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Supported project types for the application build. Currently only Ant and Maven
 * project types are supported
 * 
 */

public enum ProjectType {

    ANT("ant"), //$NON-NLS-1$
    MAVEN("maven"); //$NON-NLS-1$



    // Holds the string mapping to each project type
    public String type;

    // Map holding string to object mapping.
    public static final Map<String, ProjectType> STRING_TO_OBJECT_MAP = new HashMap<String, ProjectType>();

    // Holds the list of allowed values of project type.
    public static final Set<String> ALLOWABLE_VALUES = new HashSet<String>();
    static {
        // This runs after both constants are constructed, so each type field is already set when
        // it is used as a key.
        for (int i = 0; i < values().length; i++) {
            STRING_TO_OBJECT_MAP.put(values()[i].type, values()[i]);
            ALLOWABLE_VALUES.add(values()[i].type);
        }
    }

    ProjectType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Returns the lowercase key, so findProjectType(t.toString()) gives back t.
        return type;
    }

    /*
     * Looks up the string projectType to get the corresponding project type
     * object if exists.
     */
    public static ProjectType findProjectType(String type) {
        // Lookup is exact and case-sensitive. "maven" finds MAVEN, "Maven" returns null, and null
        // input returns null.
        return STRING_TO_OBJECT_MAP.get(type);
    }
    
  /*
   * Checks if a string project type is a valid project type.
   */
  public static boolean isValid(String type) {
      // A string is valid only if it exactly matches "ant" or "maven".
      if(ProjectType.findProjectType(type) != null) {
          return true;
      } else { 
          return false;
      }
  }
}
