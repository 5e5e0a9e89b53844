package com.vmware.vide.logging.supportbundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * <p>
 * Template class that can be used to add a file to the log bundle for transferring off the system for later analysis.
 * To use, simply pass in a File object to the constructor, and register the instance with the SBR
 * <p>
 * The name and description values displayed in the bundle manager when determining if the contribution should be added
 * to the bundle.
 * <p>
 * The file handle will be read when the actual bundle is created.
 * <p>
 * Null will be returned by {@link #getInputStream()} when the file handle cannot be loaded. It is possible that File
 * objects passed in will be a result of a File#listFiles value. In which case, it may be possible that the file no
 * longer exists or can be loaded once it's actually requested for packaging.
 * <p>
 * 
 * @see File
 */
public class FileBundleContribution
      implements ISupportBundleContribution {

   /**
    * The backing file reference
    */
   private final File file;

   /**
    * User-readable string name displayed to the user
    */
   private final String name;

   /**
    * User-readable string description.
    */
   private final String description;

   /**
    * Creates a new instance of an {@link FileBundleContribution} where the user-readable name is obtained from the
    * name of the file.
    * 
    * @param inFile
    *           reference to the file.
    */
   public FileBundleContribution(File inFile) {
      // Only this constructor dereferences the file here, so a null file fails at construction
      // instead of later.
      file = inFile;
      name = file.getName();
      description = name;
   }

   /**
    * Creates a new instance of an {@link FileBundleContribution} where the name and description are the same.
    * 
    * @param inFile
    *           reference to the file.
    * @param inName
    *           user-readable name used as the name and description of the file.
    */
   public FileBundleContribution(File inFile,
         String inName) {
      file = inFile;
      name = inName;
      description = name;
   }

   /**
    * Creates a new instance of an {@link FileBundleContribution} for use with a File object.
    * 
    * @param inFile
    *           reference to the file.
    * @param inName
    *           user-readable name of the file.
    * @param inDescription
    *           user-readable description of the file.
    */
   public FileBundleContribution(File inFile,
         String inName,
         String inDescription) {
      file = inFile;
      name = inName;
      description = inDescription;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public InputStream getInputStream() {
      InputStream result;
      try {
         // Opened fresh on every call, at bundle time rather than construction, so a file deleted
         // or created in between is handled then. The caller owns the stream and must close it.
         result = new FileInputStream(file);
      } catch (FileNotFoundException e1) {
         String message =
               "Unable to include file '" + file.getAbsolutePath() + "' in WB log bundle.  This might be normal "
                     + "depending on the platform and configuration.  Exception='" + e1.getMessage();
         // The failure goes only to standard error and is not rethrown.
         System.err.println(message);
         // Null tells the caller this entry is unavailable. Callers must check for it rather than
         // expect an exception.
         result = null;
      }

      return result;
   }
}
