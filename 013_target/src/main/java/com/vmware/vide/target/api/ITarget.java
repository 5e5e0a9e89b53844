package com.vmware.vide.target.api;

import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A logical representation of a host on which various utilities can be executed.
 * 
 */
public interface ITarget {
   /**
    * Returns the name of the target.
    * 
    * @return name
    */
   public String getName();

   /**
    * Returns the hostname/IP of the target.
    * 
    * @return hostname
    */
   public String getHostName();

   /**
    * Returns description of the target.
    * 
    * @return description
    */
   public String getDescription();

   /**
    * Returns string that should be used to identify the target within UI's
    * 
    * @return label to be used within UI's
    */
   public String getLabel();

   /**
    * Sets the name of the target. Only should be invoked by TargetManager to set internal
    * values for use on target properties pages.
    */
   public void setName(String name);

   /**
    * Set the host name of this target. Only should be invoked by TargetManager to set internal
    * values for use on target properties pages.
    */
   public void setHostName(String newHostname);

   /**
    * Sets the description of the target. Only should be invoked by TargetManager to set internal
    * values for use on target properties pages.
    */
   public void setDescription(String description);

   /**
    * Gets the target type of the target. Will be used to determine whether further queries can be
    * performed.
    * 
    * @return the ITargetManager.TARGET_TYPE_ of the target
    */
   public String getTargetType();

   /**
    * Helper function to get if the Target is a Visor type target.
    * 
    * @return true if target is connected and the ESX version is different than unknown.
    * @throws Exception
    */
   public boolean isVisor() throws Exception;

   /**
    * Helper function to get the ESX version of the target. The connection must be established prior
    * to calling this function.
    * 
    * @return the ESX version string or unknown if associated connection is not established.
    * @throws Exception
    */
   public String getESXVersion() throws Exception;

   /**
    * Returns the service instance object.
    * 
    * @return ServiceInstance object 
    * @throws Exception
    */
   public ServiceInstance getServiceInstance() throws Exception;

   /**
    * Connects to this target for executing commands
    * 
    * @param monitor
    *           a progress monitor or <code>null</code> if progress is not of interest
    * @throws Exception
    *            if unable to connect to the target
    */
   public void connect(IProgressMonitor monitor) throws Exception;

   /**
    * Terminate the connection to this target
    * 
    * @throws Exception
    *            if problems occurred terminating the connection
    */
   public void disconnect() throws Exception;

   /**
    * @return true if this target is currently connected; false otherwise
    */
   public boolean isConnected();

   /**
    * Return the userID (not including context) of the current connection. This only relates to certain types (such as esx) and 
    * will return null if N/A, such as local connection.
    *  
    * @return The userID, or null
    */
   public String getUserId();

   /**
    * Set the userID (not including context) of the current connection. This only relates to certain types (such as esx) 
    * When called, the ITarget should obtain a new connection or connections.
    * 
    * @param userId The userID
    */
   public void setUserId(String userId);

   /**
    * Set password for the current connection (could affect username), where in most cases that should be in the vcusername
    * 
    * @param password  The password as String
    * @param storePW   if true, password should be persisted in XML, otherwise only stored in memory
    */
   public void setPassword(String password, boolean storePW);

   /**
    * Get password for the current connection.
    * You can request the cached password to be always returned wherever you called this method or the password
    * that was used to authenticate with the current connection
    * 
    * @param storePW true to always get the cached password where ever you called this method
    * @return The password as String, or null if unspecified
    */
   public String getPassword(boolean storePW);

   /**
    * Upload the file to the target. The paths will be specific to the remote target.
    * 
    * @param localFile
    *           the local file to upload
    * @param remotePath
    *           the path to upload to on the target
    * @param monitor
    *           a progress monitor or <code>null</code> if progress is not of interest
    * @throws Exception
    *            when failed to upload the file
    */
   public void uploadFile(File localFile, String remotePath, IProgressMonitor monitor) throws Exception;

   /**
    * Download the file from the target.
    * 
    * @param remotePath
    *           the absolute path to read the file from on the target
    * @param localFile
    *           the location of the local path to upload to
    * @param monitor
    *           a progress monitor or <code>null</code> if progress is not of interest
    * @throws Exception
    *            when failed to upload the file
    */
   public void downloadFile(String remotePath, File localFile, IProgressMonitor monitor)
            throws Exception;

   /**
    * Reads the contents of a file located at the given path. Only the leading maxBytesToRead number
    * of bytes will be read.
    * 
    * @param remotePath The remote path of the file to read
    * @param maxBytesToRead The maximum number of bytes to read
    * @param monitor A progress monitor
    * @return A byte array of the file's contents bounded by maxBytesToRead
    * @throws Exception Thrown if the file is not readable or if a connection cannot be made
    *         to the target
    */
   public byte[] readRemoteFile(String remotePath, int maxBytesToRead, IProgressMonitor monitor) throws Exception;

   /**
    * Get a file reference for a given path. Only the representation of the file is obtained and not
    * constructed. Actual creation will be done on call to mkdir or mkdirs.
    * <p>
    * Notes:
    * <ul>
    * <li>in cases where the actual file retrieved from the target (e.g., several HttpFiles
    * representing the same file), the implementation must ensure that the reference equality is
    * consistent</li>
    * <li>TargetFile objects returned from this method should include details such as:
    * <ul>
    * <li>connection information not available in path</li>
    * <li>file system type</li>
    * <li>path separator, e.g., '/' or '\' (note this should also be available in the other
    * getParentFile method)</li>
    * <li>all other attributes described in the other getParentFile method below</li>
    * </ul>
    * </li>
    * </ul>
    * 
    * @param path
    *           The absolute path of the file, such as /usr/bin/tar.
    * @param monitor
    *           a progress monitor or <code>null</code> if progress is not of interest
    * @return a file reference
    */
   public ITargetFile getTargetFile(String path, IProgressMonitor monitor) throws Exception;

   /**
    * Get a file reference for a child of a given file reference. Only the representation of the
    * file is obtained and not constructed. Actual creation will be done on call to mkdir or
    * mkdirs.
    * <p>
    * Notes:
    * <ul>
    * <li>in cases where the actual file retrieved from the target (e.g., several HttpFiles
    * representing the same file), the
    * implementation must ensure that the reference equality is consistent</li>
    * </ul>
    * 
    * @param parent
    *           The parent for the file
    * @param child
    *           The child file name
    * @param monitor
    *           a progress monitor or <code>null</code> if progress is not of interest
    * @return a file reference
    */
   public ITargetFile getTargetFile(ITargetFile parent, String child, IProgressMonitor monitor) throws Exception;

   /**
    * Execute a command on the target that should block until the command is complete.
    * 
    * @param command
    *           the command to execute
    * @param outputListener
    *           a listener to report command output or <code>null</code> if not of interest
    * @param monitor
    *           a progress monitor or <code>null</code> if progress is not of interest
    * @return the exit code as a integer or -404 if command can't be launched due to program not
    *         found
    * @throws Exception
    *            when failed to execute the command
    */
   public int executeCommand(String command, final ICommandOutputListener outputListener, IProgressMonitor monitor) throws Exception;

   /**
    * Execute a command on a provided the target asynchronously.
    * 
    * @param command
    *           the command to execute
    * @param listener
    *           a listener to called back when command completed
    * @throws Exception
    *            when failed to execute the command asynchronously
    */
   public void executeCommandAsync(String command, ICommandOutputListener listener) throws Exception;

   /**
    * Get a handle to an instantiation of a command, which can be used to execute the command
    * multiple times.
    * 
    * @param command
    *          the full path or basename of a command to execute
    * @return The instantiated ITargetProcess object
    * @throws Exception
    */
   public ITargetProcess getTargetProcess(String command) throws Exception;

   /**
    * Reports whether a session can be established with the target.
    * Must be overriden by subclasses to account for indirect targets
    * (e.g. SshTarget)
    * 
    * @return true if connection supported; false otherwise
    */
   public boolean isSupportSsh();
   
   /**
    * Reports whether a file system is available through this target
    * @return true if file system is available; false otherwise
    */
   public boolean isFileSystemSupported();
 
}
