package com.vmware.vide.project.config.vib;

/**
 * VIB configuration information
 */
public class VIBFilesInfo {
   /**
    * The file name of the VIB files
    */
   private String filename;
   /**
    * The destination path to store the VIB file
    */
   private String destpath;
   /**
    * The VIB base XML file name
    */
   private String vibbase;
   /**
    * The name of the development kit base
    */
   private String devkitbase;

   /**
    * Constructor of VIBFilesInfo
    * @param filename The file name of the VIB XML
    * @param destpath The destination path to store the VIB file
    * @param vibbase The VIB base XML file name
    * @param devkitbase The name of the development kit base
    */
   VIBFilesInfo(String filename, String destpath, String vibbase, String devkitbase) {
      // Package-private. Every instance VIBData creates has a non-empty filename and at least one
      // non-null base; destpath may be null or empty.
      this.filename = filename;
      this.destpath = destpath;
      this.vibbase = vibbase;
      this.devkitbase = devkitbase;
   }

   /**
    * Get VIB file name
    * @return VIB file name
    */
   public String getFilename() {
      return filename;
   }

   /**
    * Get destination path of the VIB file
    * @return destination path of the VIB file
    */
   public String getDestpath() {
      // Null or empty places the file in the project location. A value without a leading '/' is
      // relative to it.
      return destpath;
   }

   /**
    * Get the VIB base XML file
    * @return The VIB base XML file
    */
   public String getVibbase() {
      return vibbase;
   }

   /**
    * Get the development kit base
    * @return The development kit base
    */
   public String getDevkitbase() {
      return devkitbase;
   }
}
