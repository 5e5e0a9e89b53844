/*
 * Stores named auto deploy operations in a project's persistent properties under the qualifier
 * "com.vmware.vide.deploy". The operation names live in one property named by key, each name
 * preceded by "auto*deploy*". Each operation's pre and post command text sits in its own property
 * whose local name is key + "pre commands" or key + "post commands", followed by the operation
 * name. Reads turn a missing property into a null name list or empty command strings. Writes print
 * failures to stderr and carry on. Instances are created only through createBuilderDatabase.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * class AutoDeployOperationsDatabase
 * 
 * The database for auto deploy operations according to their keys.
 * 
 */
public class AutoDeployOperationsDatabase implements
      IAutoDeployOperationsDatabase {
   public static final String BUILDER_AUTODEPLOYS_PROPERTY_KEY =
         "builder auto deploy operations";
   public static final String POST_COMMANDS_KEY = "post commands";
   public static final String PRE_COMMANDS_KEY = "pre commands";

   private IProject project;
   private String key;
   private QualifiedName autoDeploys;
   private final String AUTO_DEPLOY_PREFIX = "auto*deploy*";
   /**
    * split takes a regular expression in which '*' is special, so the separator is the escaped
    * form of the prefix.
    */
   private final String AUTO_DEPLOY_PREFIX_SEPALATOR = "auto\\*deploy\\*";

   private AutoDeployOperationsDatabase(IProject project, String key) {
      this.project = project;
      this.key = key;
      autoDeploys =
            new QualifiedName("com.vmware.vide.deploy", key);
   }

   public String[] getAutoDeployOperationNames() {
      String operations = null;
      try {
         operations = project.getPersistentProperty(autoDeploys);
      } catch (CoreException e) {
         // Do nothing if properties does not exist - operations == null
      }

      if (operations != null && !operations.isEmpty()) {
         // Removing the first prefix and splitting on the rest: "auto*deploy*Aauto*deploy*B" gives
         // ["A", "B"]. A name that itself contains the prefix text would be split into two names.
         return operations.substring(AUTO_DEPLOY_PREFIX.length()).split(
               AUTO_DEPLOY_PREFIX_SEPALATOR);
      }

      // Returns null rather than an empty array when nothing is stored, and callers test for null.
      return null;
   }

   @Override
   public AutoDeployOperation[] getAutoDeployOperations() {
      List<AutoDeployOperation> operations = new ArrayList<AutoDeployOperation>();
      String[] opNames = getAutoDeployOperationNames();

      if (opNames != null) {
         for (String opName : opNames) {

            String preCommands = null;
            String postCommands = null;

            // Key, "pre commands" and the name are joined with no separator.
            QualifiedName q =
                  new QualifiedName("com.vmware.vide.deploy", key
                        + PRE_COMMANDS_KEY + opName);

            try {
               preCommands = project.getPersistentProperty(q);
            } catch (CoreException e) {
               // Do nothing and use the default null preCommands
            }

            if (preCommands == null) {
               preCommands = "";
            }

            q =
                  new QualifiedName("com.vmware.vide.deploy", key
                        + POST_COMMANDS_KEY + opName);

            try {
               postCommands = project.getPersistentProperty(q);
            } catch (CoreException e) {
               // Do nothing and use the default null postCommands
            }

            if (postCommands == null) {
               postCommands = "";
            }

            operations.add(new AutoDeployOperation(opName, preCommands,
                  postCommands));
         }
      }

      return operations
            .toArray(new AutoDeployOperation[operations.size()]);
   }

   /**
    * Rewrites only the name list and leaves the command properties untouched; an empty array
    * stores an empty string.
    */
   public void setAutoDeployOperations(String[] operations) {
      StringBuffer newOperations = new StringBuffer();

      for (String op : operations) {
         newOperations.append(AUTO_DEPLOY_PREFIX + op);
      }

      try {
         project.setPersistentProperty(autoDeploys, newOperations.toString());
      } catch (CoreException e) {
         System.err.println("Failed to set the deploy operations list");
      }
   }

   /**
    * Per-operation commands are written before the name list. A null command string removes that
    * property, as setPersistentProperty treats null as removal.
    */
   public void setAutoDeployOperations(AutoDeployOperation[] operations) {
      StringBuffer newOperations = new StringBuffer();

      for (AutoDeployOperation op : operations) {
         if (op.getName() == null || op.getName().isEmpty()) {
            continue;
         }
         newOperations.append(AUTO_DEPLOY_PREFIX + op.getName());

         QualifiedName q =
               new QualifiedName("com.vmware.vide.deploy", key
                     + PRE_COMMANDS_KEY + op.getName());

         try {
            project.setPersistentProperty(q, op.getPreCommands());
         } catch (CoreException e) {
            System.err
                  .println("Failed to set the pre commands for the deploy operation "
                        + op.getName());
         }

         q =
               new QualifiedName("com.vmware.vide.deploy", key
                     + POST_COMMANDS_KEY + op.getName());

         try {
            project.setPersistentProperty(q, op.getPostCommands());
         } catch (CoreException e) {
            System.err
                  .println("Failed to set the post commands for the deploy operation "
                        + op.getName());
         }
      }

      try {
         project.setPersistentProperty(autoDeploys, newOperations.toString());
      } catch (CoreException e) {
         System.err.println("Failed to set the deploy operations list");
      }
   }

   /**
    * Whatever getDifference returns becomes the new name list through the names-only overload, so
    * the command properties stay in place. A null or empty result stores "", which reads back as
    * no operations.
    */
   public void deleteAutoDeployOperations(String[] deletedOperations) {
      String[] currentOperations = getAutoDeployOperationNames();

      if (currentOperations == null) {
         // If no element in the DB currently, no need for deletion.
         return;
      }

      String[] diffs =
            Utilities.getDifference(currentOperations,
                  deletedOperations);

      if (diffs != null && diffs.length > 0) {
         setAutoDeployOperations(diffs);
      } else {
         try {
            project.setPersistentProperty(autoDeploys, "");
         } catch (CoreException e) {
            System.err.println("Failed to clear the deploy operations list");
         }
      }
   }

   @Override
   public IFileDeployExportDataReader getFileDeployExportDataReader(String name) {
      // The name is handed to FileDeployExportData.restore; any failure is printed and yields
      // null, so arrays from getAllFileDeployExportDataReaders can hold null entries.
      FileDeployExportData exportConfigData = new FileDeployExportData();

      try {
         exportConfigData.restore(name);
         return exportConfigData;
      } catch (Exception e) {
         e.printStackTrace();
         System.err
               .println("Failed to restore the deploy operation " + name);
         return null;
      }
   }
   
   /**
    * The only way to create an instance, because the constructor is private.
    */
   public static AutoDeployOperationsDatabase createBuilderDatabase(IProject project) {
      return new AutoDeployOperationsDatabase(project, BUILDER_AUTODEPLOYS_PROPERTY_KEY);
   }

   @Override
   public IFileDeployExportDataReader[] getAllFileDeployExportDataReaders() {
      String[] names = getAutoDeployOperationNames();
      if (names == null) {
         // No operations stored for this project
         return new IFileDeployExportDataReader[0];
      }
      IFileDeployExportDataReader[] readers = new IFileDeployExportDataReader[names.length];
      
      for (int i = 0; i < names.length; i++) {
         readers[i] = getFileDeployExportDataReader(names[i]);
      }
      
      return readers;
   }
}
