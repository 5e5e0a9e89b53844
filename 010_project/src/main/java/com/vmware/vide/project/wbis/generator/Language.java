package com.vmware.vide.project.wbis.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Supported Languages for the application build. Currently only java is supported
 * 
 */

public enum Language {

    JAVA("java"), //$NON-NLS-1$
    PYTHON("python"), //$NON-NLS-1$
    PHP("php"); //$NON-NLS-1$

    // Holds the string mapping to each language type
    public String language;

    public static final Map<String, Language> STRING_TO_OBJECT_MAP = new HashMap<String, Language>();

    // Holds the list of allowed values of language.
    public static final Set<String> ALLOWABLE_VALUES = new HashSet<String>();
    static {
        // This runs after all constants are constructed, so each language field is already set
        // when it is used as a key.
        for (int i = 0; i < values().length; i++) {
            STRING_TO_OBJECT_MAP.put(values()[i].language, values()[i]);
            ALLOWABLE_VALUES.add(values()[i].language);
        }
    }

    Language(String language) {
        this.language = language;
    }

    @Override
    public String toString() {
        return language;
    }

    /*
     * Looks up the string language to get the corresponding language object if
     * exists.
     */
    public static Language findLanguage(String language) {
        // Lookup is exact and case-sensitive. "java" finds JAVA, "Java" returns null, and null
        // input returns null.
        return STRING_TO_OBJECT_MAP.get(language);
    }

    /*
     * Checks if a string language is a valid language.
     */
    public static boolean isValid(String language) {
        // PYTHON and PHP count as valid here, although ProjectFactory returns a generator only for
        // JAVA.
        if (Language.findLanguage(language) != null) {
            return true;
        } else {
            return false;
        }
    }
}
