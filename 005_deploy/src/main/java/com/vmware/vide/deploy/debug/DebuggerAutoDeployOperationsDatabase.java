/*
 * Builds, once at construction, the set of enabled auto-deploy operations stored in a launch
 * configuration. Each serialized string in the configuration's operations list attribute is parsed
 * into a DebuggerAutoDeployOperation, and entries that fail to parse or are disabled are dropped.
 * Every kept operation gets a name unique within this database. It is wrapped in a
 * DebuggerFileExportDataReader keyed by that name and also listed as an AutoDeployOperation with
 * the same name and its pre- and post-commands. Callers can therefore go from a list entry to its
 * reader by name.
 */
package com.vmware.vide.deploy.debug;

import com.vmware.vide.deploy.AutoDeployOperation;
import com.vmware.vide.deploy.IAutoDeployOperationsDatabase;
import com.vmware.vide.deploy.IFileDeployExportDataReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class DebuggerAutoDeployOperationsDatabase implements IAutoDeployOperationsDatabase {

   private final HashMap<String, DebuggerFileExportDataReader> autoDeployOperationTable = new HashMap<String, DebuggerFileExportDataReader>();

   /**
    * Starts empty, so callers get an empty array if reading the attribute fails.
    */
   private AutoDeployOperation[] autoDeployOperations = new AutoDeployOperation[0];

   public DebuggerAutoDeployOperationsDatabase(ILaunchConfiguration configuration) {
      createDatabase(configuration);
   }

   /**
    * Returns the internal array itself, in the order the operations appear in the configuration.
    */
   public AutoDeployOperation[] getAutoDeployOperations() {
      return autoDeployOperations;
   }

   /**
    * Returns null for a name not in the table.
    */
   public IFileDeployExportDataReader getFileDeployExportDataReader(String uniqueName) {
      return autoDeployOperationTable.get(uniqueName);
   }

   private void createDatabase(ILaunchConfiguration configuration) {
      ArrayList<AutoDeployOperation> autoDeployOperationList;

      try {
         List<String> operations;
         // A missing attribute yields the empty default list, giving an empty database.
         operations = configuration.getAttribute("com.vmware.vide.debug.autodeploy.attr.operations",
                  new ArrayList<String>());
         autoDeployOperationList = new ArrayList<AutoDeployOperation>();
         for (String serializedOperation : operations) {
            DebuggerAutoDeployOperation autodeployOperation;
            autodeployOperation = new DebuggerAutoDeployOperation();
            if (autodeployOperation.initializeFromString(serializedOperation) == null) {
               continue;
            }
            if (!autodeployOperation.isEnabled()) {
               continue;
            }
            // Put the autodeploy operation into the map.
            String uniqueName = autodeployOperation.getName();
            // Duplicate names get a numeric suffix tried from 0 upward until one is free: a second
            // deploy becomes deploy_0, and a third becomes deploy_1.
            if (autoDeployOperationTable.containsKey(uniqueName)) {
               for (int i = 0;; i++) {
                  uniqueName = "" + autodeployOperation.getName() + "_" + i;
                  if (!autoDeployOperationTable.containsKey(uniqueName)) {
                     break;
                  }
               }
            }
            DebuggerFileExportDataReader fileDeployExportDataReader;
            fileDeployExportDataReader = new DebuggerFileExportDataReader(autodeployOperation);
            autoDeployOperationTable.put(uniqueName, fileDeployExportDataReader);
            autoDeployOperationList.add(new AutoDeployOperation(uniqueName, autodeployOperation
               .getPreCommands(), autodeployOperation.getPostCommands()));
         }
         autoDeployOperations = autoDeployOperationList
            .toArray(new AutoDeployOperation[autoDeployOperationList.size()]);
      }
      catch (CoreException e) {
         // Only getAttribute declares CoreException, and it runs before the loop, so on failure
         // the table stays empty and the array keeps its empty initial value.
         System.err.println("Failed to get the attribute com.vmware.vide.debug.autodeploy.attr.operations");
         e.printStackTrace();
      }
   }

   /**
    * Order follows the hash map's iteration, not the order of getAutoDeployOperations.
    */
   public IFileDeployExportDataReader[] getAllFileDeployExportDataReaders() {
      return autoDeployOperationTable.values().toArray(
         new DebuggerFileExportDataReader[autoDeployOperationTable.size()]);
   }

}
