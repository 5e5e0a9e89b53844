/*
 * Exposes one DebuggerAutoDeployOperation to file export. Every getter forwards to the wrapped
 * operation, so later changes to that operation show through.
 */
package com.vmware.vide.deploy.debug;

import com.vmware.vide.deploy.IFileDeployExportDataReader;

import java.util.List;

import org.eclipse.core.resources.IResource;

public class DebuggerFileExportDataReader implements IFileDeployExportDataReader {

   /**
    * Set once by the constructor; a null argument would make each getter throw
    * NullPointerException.
    */
   DebuggerAutoDeployOperation operation;

   public DebuggerFileExportDataReader(DebuggerAutoDeployOperation autoDeployOperation) {
      operation = autoDeployOperation;
   }

   public boolean getCreateEntireDirsOption() {
      return operation.getCreateEntireDirs();
   }

   public String getName() {
      return operation.getName();
   }

   public List<IResource> getResources() {
      return operation.getResources();
   }

   public String getTargetDestination() {
      return operation.getTargetDestination();
   }

   public String getTargetType() {
      return operation.getTargetType();
   }
}
