/*
 * Keeps deploy operations in the plug-in's preference store. Each operation's XML is stored under
 * the prefix plus its name. One index property holds every name, each with the prefix in front, so
 * "a" and "b" give "deploy*adeploy*b". extractOperations splits the index back into names. The
 * interface methods restore a FileDeployExportData for each listed name.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

public class FileDeployOperationsDatabase implements IAutoDeployOperationsDatabase {
   private static final String PROPERTY_DEPLOY_OPERATIONS = "deploy-operations";
   /**
    * The prefix is both a key prefix and the separator in the index, which is why
    * FileDeployExportData rejects names that contain it.
    */
   final static String DEPLOY_PROPERTY_PREFIX = "deploy*";

   /**
    * Registers the name in the index before writing the value under the prefixed key.
    */
   public static void put(String operationName, String value) {
      IPreferenceStore preference = Activator.getDefault().getPreferenceStore();
      putOperationName(preference, operationName);
      preference.setValue(DEPLOY_PROPERTY_PREFIX + operationName, value);
   }

   /**
    * Appends the name only if it is not already listed, so saving over an existing operation keeps
    * one index entry.
    */
   private static void putOperationName(IPreferenceStore preference, String operationName) {
      String [] operationNames = getOperationNames(preference);
      for (String name : operationNames) {
         if (name.equals(operationName)) {
            return;
         }
      }

      String names = preference.getString(PROPERTY_DEPLOY_OPERATIONS);
      preference.setValue(PROPERTY_DEPLOY_OPERATIONS, names + DEPLOY_PROPERTY_PREFIX + operationName);
   }
   
   private static String[] getOperationNames(IPreferenceStore preference){
      String names = preference.getString(PROPERTY_DEPLOY_OPERATIONS);
      return extractOperations(names);
   }
   
   public static String[] getOperationNames(){
      IPreferenceStore preference = Activator.getDefault().getPreferenceStore();
      return getOperationNames(preference);
   }
   
   public static String get(String operationName) {
      IPreferenceStore preference = Activator.getDefault().getPreferenceStore();
      return preference.getString(DEPLOY_PROPERTY_PREFIX + operationName);
   }

   /**
    * First rewrites the index without the given names. It then sets each removed value to an empty
    * string instead of deleting the key. Names not in the index are still blanked.
    */
   public static void remove(String[] operations) {
      IPreferenceStore preference = Activator.getDefault().getPreferenceStore();
      removeOperationNames(preference, operations);
      for (String name : operations) {
         preference.setValue(DEPLOY_PROPERTY_PREFIX + name, "");
      }
   }

   /**
    * Rebuilds the index from the names that are kept, in their original order.
    */
   private static void removeOperationNames(IPreferenceStore preference, String[] operations) {
      String[] operationNames = getOperationNames(preference);
      StringBuffer ops = new StringBuffer();

      for (String operationName : operationNames) {
         boolean found = false;
         for (String operation : operations) {
            if (operationName.equals(operation)) {
               found = true;
               break;
            }
         }
         if (!found) {
            ops.append(DEPLOY_PROPERTY_PREFIX + operationName);
         }
      }
      preference.setValue(PROPERTY_DEPLOY_OPERATIONS, ops.toString());
   }

   public static void addListener(IPropertyChangeListener listener) {
      IPreferenceStore preference = Activator.getDefault().getPreferenceStore();
      preference.addPropertyChangeListener(listener);
   }

   public static void removeListener(IPropertyChangeListener listener) {
      IPreferenceStore preference = Activator.getDefault().getPreferenceStore();
      preference.removePropertyChangeListener(listener);
   }

   public static boolean isDeployOperationsProperty(String property) {
      return property.equals(PROPERTY_DEPLOY_OPERATIONS);
   }
   
   /**
    * "deploy*adeploy*b" loses its leading prefix to give "adeploy*b", and splitting on the escaped
    * separator gives ["a", "b"]. A null string, or one that does not start with the prefix, such
    * as an empty index, gives an empty array.
    */
   public static String[] extractOperations(String internalOperations) {
      if (internalOperations != null && internalOperations.startsWith(DEPLOY_PROPERTY_PREFIX)) {
         return internalOperations.substring(DEPLOY_PROPERTY_PREFIX.length()).split("deploy\\*");
      }
      return new String[] {};
   }

   @Override
   public IFileDeployExportDataReader[] getAllFileDeployExportDataReaders() {
      final String[] names = FileDeployOperationsDatabase.getOperationNames();
      ArrayList<FileDeployExportData> readers = new ArrayList<FileDeployExportData>();
      for (String name : names) {
         FileDeployExportData reader = new FileDeployExportData();
         try {
            reader.restore(name);
         } catch (Exception e) {
            e.printStackTrace();
            continue;
         }
         readers.add(reader);
      }
      return readers.toArray(new FileDeployExportData[readers.size()]);
   }
   
   @Override
   public AutoDeployOperation[] getAutoDeployOperations() {
      final String[] names = FileDeployOperationsDatabase.getOperationNames();
      ArrayList<AutoDeployOperation> ops = new ArrayList<AutoDeployOperation>();
      for (String name : names) {
         ops.add(new AutoDeployOperation(name, "", "")); 
      }
      return ops.toArray(new AutoDeployOperation[ops.size()]);
   }

   @Override
   public IFileDeployExportDataReader getFileDeployExportDataReader(String name) {
      FileDeployExportData reader = new FileDeployExportData();
      try {
         reader.restore(name);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
      return reader;
   }
}
