/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.files.ui.resources;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.rse.subsystems.files.core.SystemIFileProperties;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.ui.view.ISystemEditableRemoteObject;

/**
 * A remote file with its local copy in the workspace project RemoteSystemsTempFiles, at
 * connection-name/absolute-path.
 */
public class SystemEditableRemoteFile implements ISystemEditableRemoteObject {
   public static final String TEMP_PROJECT = "RemoteSystemsTempFiles";
   private final IRemoteFile remoteFile;

   public SystemEditableRemoteFile(IRemoteFile remoteFile) {
      this.remoteFile = remoteFile;
   }

   public IRemoteFile getRemoteFile() {
      return remoteFile;
   }

   private static IProject tempProject() throws CoreException {
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(TEMP_PROJECT);
      if (!project.exists()) {
         project.create(new NullProgressMonitor());
      }
      if (!project.isOpen()) {
         project.open(new NullProgressMonitor());
      }
      return project;
   }

   public IResource getLocalResource() {
      try {
         return tempProject().getFile(new Path(remoteFile.getHost().getAliasName()).append(remoteFile.getAbsolutePath()));
      } catch (CoreException e) {
         throw new IllegalStateException(e);
      }
   }

   public String getLocalPath() {
      return getLocalResource().getLocation().toOSString();
   }

   public boolean download(IProgressMonitor monitor) throws Exception {
      IFile file = (IFile) getLocalResource();
      create(file.getParent());
      remoteFile.getParentRemoteFileSubSystem().download(remoteFile, getLocalPath(), remoteFile.getEncoding(), monitor);
      file.refreshLocal(IResource.DEPTH_ZERO, monitor);
      SystemIFileProperties properties = new SystemIFileProperties(file);
      properties.setRemoteFileTimeStamp(remoteFile.getLastModified());
      properties.setEncoding(remoteFile.getEncoding());
      properties.setReadOnly(!remoteFile.canWrite());
      properties.setDirty(false);
      return true;
   }

   private static void create(IContainer container) throws CoreException {
      if (container instanceof IFolder && !container.exists()) {
         create(container.getParent());
         ((IFolder) container).create(true, true, new NullProgressMonitor());
      }
   }
}
