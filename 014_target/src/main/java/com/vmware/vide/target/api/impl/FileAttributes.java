/*
 * Parses one line of terse stat output for a path and answers type, owner-permission, size and
 * modification-time queries from it. The constructor strips the leading name, splits the rest on
 * whitespace and decodes the mode once; size and time are parsed from their tokens on each call.
 */
package com.vmware.vide.target.api.impl;

public class FileAttributes {

   private static final int ATTR_FILESIZE = 0;

   private static final int ATTR_RAWMODE = 2;

   private static final int ATTR_MTIME = 11;

   private static final int NUM_TOKENS = 14;

   /**
    * Standard POSIX st_mode masks in octal; the file type is the masked value, e.g. raw mode hex
    * 41ed is octal 040755, which masked gives 040000, a directory.
    */
   private static final int S_IFMT = 0170000;

   private static final int S_IFLNK = 0120000;

   private static final int S_IFREG = 0100000;

   private static final int S_IFDIR = 0040000;

   private static final int S_IRUSR = 0400;

   private static final int S_IWUSR = 0200;

   private String[] tokens;

   private int permissions;

   /**
    * 
    * @param name
    *           String
    * @param buf
    *           String
    * @throws Exception
    */
   public FileAttributes(String name, String buf) throws Exception {
      String tmpBuf = buf.trim();
      if (!tmpBuf.startsWith(name)) {
         throw new Exception("stat output must start with the file name");
      }
      tmpBuf = tmpBuf.substring(name.length()).trim();
      tokens = tmpBuf.split("\\s+");
      if (tokens.length < NUM_TOKENS) {
         throw new Exception("stat output must contain " + NUM_TOKENS
                  + " tokens");
      }
      // The mode token is hexadecimal; 81a4 gives octal 0100644, a regular file with the owner
      // read and write bits set.
      permissions = Integer.parseInt(tokens[ATTR_RAWMODE], 16);
   }

   /**
    * 
    * @return boolean
    */
   public boolean isFile() {
      return (permissions & S_IFMT) == S_IFREG;
   }

   /**
    * 
    * @return boolean
    */
   public boolean isDir() {
      return (permissions & S_IFMT) == S_IFDIR;
   }

   /**
    * 
    * @return boolean
    */
   public boolean isLink() {
      return (permissions & S_IFMT) == S_IFLNK;
   }

   /**
    * 
    * @return boolean
    */
   public boolean isReadable() {
      return (permissions & S_IRUSR) == S_IRUSR;
   }

   /**
    * 
    * @return boolean
    */
   public boolean isWriteable() {
      return (permissions & S_IWUSR) == S_IWUSR;
   }

   /**
    * 
    * @return long
    */
   public long getSize() {
      return Long.parseLong(tokens[ATTR_FILESIZE]);
   }

   /**
    * 
    * @return long
    */
   public long getModifiedTime() {
      return Long.parseLong(tokens[ATTR_MTIME]) * 1000;
   }

}
