package com.vmware.vide.target.api;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A logical representation of a file on a ITarget.
 */
public interface ITargetFile {
   /**
    * Gets the associated ITarget.
    */
   public ITarget getTarget();

   /**
    * Achieves two goals:
    * <ol>
    * <li>gets the path of the parent file
    * <li>ensures that at least one file separator (e.g., '/') is included in the path (return
    * header will affect the header that will be displayed to the user)
    * <li>
    * <li>The scheme (e.g., smb:) is also included</li>
    * </ol>
    * Examples:
    * <ul>
    * <li>given an absolute path of '/r1/content/folder-A/', it should be parsed to return
    * '/r1/content/'</li>
    * <li>given an absolute path of 'C:', it should be parsed to return 'C:\'</li>
    * <li>given and absolute path of 'smb://server.example/share//dir/stuff.bat', it should be parsed to
    * return 'smb://server.example/share/dir/'</li>
    * </ul>
    * 
    * @return the parent
    */
   public String getParent();

   /**
    * Convenience when the actual ITargetFile is wanted. Can be invoked on the result of
    * getAbsolutePath().
    */
   public ITargetFile getParentTargetFile(IProgressMonitor monitor) throws Exception;

   /**
    * Returns the absolute path. Paths should be provided in the form of a String to support remote
    * paths in a native form.
    */
   public String getAbsolutePath();

   /**
    * Canonical form of the path, which may differ from getAbsolutePath().
    */
   public String getCanonicalPath();

   public boolean canRead();

   public boolean canWrite();

   public boolean isDirectory();

   public boolean isFile();

   public long lastModified();

   public boolean exists();

   public long length();

   /**
    * Removes the file on the target. It takes a monitor and may throw because the work happens on
    * the remote side.
    */
   public void delete(IProgressMonitor monitor) throws Exception;

   /**
    * Entry names of this directory. listFiles returns the same entries as ITargetFile references.
    */
   public String[] list(IProgressMonitor monitor) throws Exception;

   public ITargetFile[] listFiles(IProgressMonitor monitor) throws Exception;

   /**
    * getTargetFile only builds a reference, so a directory exists on the target only after mkdir
    * or mkdirs succeeds. mkdirs also creates missing parents.
    */
   public boolean mkdir(IProgressMonitor monitor) throws Exception;

   public boolean mkdirs(IProgressMonitor monitor) throws Exception;
}
