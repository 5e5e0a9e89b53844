/*
 * Binds each public static String field below to the message key of the same name in the
 * RSEResources properties bundle through Eclipse NLS. The static initializer fills them once, when
 * the class is first loaded, so a field is usable only after that.
 */
package com.vmware.vide.rse;

import org.eclipse.osgi.util.NLS;

public class RSEResources extends NLS {
   /**
    * Base name of the properties bundle that NLS resolves against this class's loader.
    */
   private static String BUNDLE_NAME = "com.vmware.vide.rse.RSEResources";

   public static String RPMCommand;
   public static String ESXUPDATECommand;
   public static String ESXUPDATE_VIB_OPTION;
   public static String ESXUPDATE_OFFLINE_BUNDLE_OPTION;
   public static String ESXCLICommand;
   public static String ESXCLI_VIB_OPTION;
   public static String ESXCLI_OFFLINE_BUNDLE_OPTION ;
   public static String Visor_PYTHONPATH;
   public static String Remote_TMP_dir;
   public static String VMList_FilterType;
   public static String LUNList_FilterType;
   public static String HBAList_FilterType;
   public static String DSList_FilterType;
   public static String VSwitchList_FilterType;
   public static String PNicList_FilterType;   

   
   public static String TypeInfo_VirtualMachine;
   public static String TypeInfo_SCSILun;
   public static String TypeInfo_HBA;
   public static String TypeInfo_DataStore;
   public static String TypeInfo_VSwitch;
   public static String TypeInfo_PNic;   

	static {
		// NLS matches keys by field name, so renaming a field without renaming its key breaks the
		// lookup for that field.
		NLS.initializeMessages(BUNDLE_NAME, RSEResources.class);
	}
}
