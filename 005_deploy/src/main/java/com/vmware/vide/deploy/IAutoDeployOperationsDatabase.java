package com.vmware.vide.deploy;

/**
 * A source of auto deploy operations and of the file deploy settings they refer to.
 */
public interface IAutoDeployOperationsDatabase {
   AutoDeployOperation[] getAutoDeployOperations();

   IFileDeployExportDataReader getFileDeployExportDataReader(String name);

   IFileDeployExportDataReader[] getAllFileDeployExportDataReaders();
}
