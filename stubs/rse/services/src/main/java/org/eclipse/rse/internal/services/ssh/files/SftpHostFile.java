/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.services.ssh.files;

import com.jcraft.jsch.SftpATTRS;

import org.eclipse.rse.services.files.IHostFile;

/** A remote file described by its SFTP attributes (null attributes: the file does not exist). */
public class SftpHostFile implements IHostFile {
   private final String parent;
   private final String name;
   private final SftpATTRS attrs;

   public SftpHostFile(String parent, String name, SftpATTRS attrs) {
      this.parent = parent;
      this.name = name;
      this.attrs = attrs;
   }

   public String getName() {
      return name;
   }

   public String getParentPath() {
      return parent;
   }

   public String getAbsolutePath() {
      if (parent == null) {
         return name;
      }
      return parent.endsWith("/") ? parent + name : parent + "/" + name;
   }

   public boolean isDirectory() {
      return attrs != null && attrs.isDir();
   }

   public boolean isFile() {
      return attrs != null && !attrs.isDir();
   }

   public boolean isRoot() {
      return parent == null;
   }

   public boolean exists() {
      return attrs != null;
   }

   public long getModifiedDate() {
      return attrs == null ? 0 : attrs.getMTime() * 1000L;
   }

   public long getSize() {
      return attrs == null ? 0 : attrs.getSize();
   }

   public boolean canRead() {
      return attrs != null && (attrs.getPermissions() & 0444) != 0;
   }

   public boolean canWrite() {
      return attrs != null && (attrs.getPermissions() & 0222) != 0;
   }
}
