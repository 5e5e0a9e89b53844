/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.files.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/** What is known about the local copy of a remote file, kept as persistent properties of the copy. */
public class SystemIFileProperties {
   private static final String QUALIFIER = "org.eclipse.rse.subsystems.files.core";
   private final IResource resource;

   public SystemIFileProperties(IResource resource) {
      this.resource = resource;
   }

   private String get(String key) {
      try {
         return resource.getPersistentProperty(new QualifiedName(QUALIFIER, key));
      } catch (CoreException e) {
         return null;
      }
   }

   private void set(String key, String value) {
      try {
         resource.setPersistentProperty(new QualifiedName(QUALIFIER, key), value);
      } catch (CoreException e) {
         // the resource is gone; nothing to remember
      }
   }

   /** Whether the local copy has changes not yet uploaded. */
   public boolean getDirty() {
      return Boolean.parseBoolean(get("dirty"));
   }

   public void setDirty(boolean dirty) {
      set("dirty", Boolean.toString(dirty));
   }

   public String getEncoding() {
      return get("encoding");
   }

   public void setEncoding(String encoding) {
      set("encoding", encoding);
   }

   /** The modification time of the remote file when it was downloaded. */
   public long getRemoteFileTimeStamp() {
      String s = get("remoteTimeStamp");
      return s == null ? 0 : Long.parseLong(s);
   }

   public void setRemoteFileTimeStamp(long timeStamp) {
      set("remoteTimeStamp", Long.toString(timeStamp));
   }

   /** Whether the remote file was read-only when it was downloaded. */
   public boolean getReadOnly() {
      return Boolean.parseBoolean(get("readOnly"));
   }

   public void setReadOnly(boolean readOnly) {
      set("readOnly", Boolean.toString(readOnly));
   }
}
