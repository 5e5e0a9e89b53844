/*
 * Static helpers connect Eclipse workspace resources, local java.io files and OSGi bundle
 * locations. The workspace lookups start from an absolute file path: findFileParentContainers maps
 * the file's parent directory to workspace containers, and findFileParentProject and
 * refreshFileParent both build on that result. The bundle helpers look up a bundle by id through
 * the platform and turn its root or a relative entry into a local file URL with FileLocator. They
 * throw IOException when the bundle or its directory cannot be found. findFilesInContainer walks a
 * container tree breadth-first and collects the files whose names match.
 */
package com.vmware.vide.utils.resource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class ResourceUtils {

   /**
    * Resolves the resource's location URI to a local absolute path; a null resource gives null
    * instead of an exception.
    */
   public static String getResourceAbsolutePath(IResource resource) {
      if (resource != null) {
         return new File(resource.getLocationURI()).getAbsolutePath();
      } else {
         return null;
      }
   }

   public static List<IFile> findFilesInContainer(IContainer parentFolder, String regex,
         boolean checkChildFolders) throws CoreException {

      // Passes no ignored folder names, so when checkChildFolders is true every subfolder is
      // walked.
      return findFilesInContainer(parentFolder, regex, checkChildFolders, null);
   }

   public static List<IFile> findFilesInContainer(IContainer parentFolder, String regex,
         boolean checkChildFolders, Set<String> ignoreFolders) throws CoreException {
      List<IFile> results = new ArrayList<IFile>();
      // A null or non-existent container gives an empty list, never null.
      if (parentFolder == null || !parentFolder.exists()) {
         return results;
      }
      // Works as a FIFO queue through remove(0), so results come level by level; a root holding
      // a.txt and folder sub/b.txt, with regex ".*\\.txt", gives [a.txt, sub/b.txt].
      List<IContainer> foldersToProcess = new ArrayList<IContainer>();
      foldersToProcess.add(parentFolder);
      while (!foldersToProcess.isEmpty()) {
         IContainer parent = foldersToProcess.remove(0);
         if (parent != null) {
            // A CoreException from members(), for example on an inaccessible container, propagates
            // to the caller and discards any partial results.
            IResource[] children = parent.members();
            for (IResource child : children) {
               if (child instanceof IFile) {
                  IFile childFile = (IFile) child;
                  // matches() must match the whole name, so "txt" does not match "a.txt" but
                  // ".*\\.txt" does.
                  if (childFile.getName().matches(regex)) {
                     results.add(childFile);
                  }
               } else if (checkChildFolders && child instanceof IContainer) {
                  // Ignored folders are compared by simple name at any depth, not by path.
                  if (ignoreFolders == null || !ignoreFolders.contains(child.getName())) {
                     foldersToProcess.add((IContainer) child);
                  }
               }
            }
         }
      }
      return results;
   }

   public static IContainer[] findFileParentContainers(String fileAbsolutePath) {
      try {
         // Returns null for a null path, a missing file, or a parent that is not an existing
         // directory.
         if (fileAbsolutePath == null) {
            return null;
         }
         File scriptFile = new File(fileAbsolutePath);

         if (!scriptFile.exists()) {
            return null;
         }
         File parentFile = scriptFile.getParentFile();
         if (parentFile == null || !parentFile.exists() || !parentFile.isDirectory()) {
            return null;
         }
         IWorkspaceRoot workSpaceRoot = ResourcesPlugin.getWorkspace().getRoot();
         // The result may hold several containers for the same directory, or none when it lies
         // outside the workspace.
         return workSpaceRoot.findContainersForLocationURI(parentFile.toURI());
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static String getWorkspaceDir() {
      IWorkspace ws = ResourcesPlugin.getWorkspace();
      IWorkspaceRoot root = ws.getRoot();
      IPath path = root.getLocation();
      return path.toOSString();
   }

   public static IProject findFileParentProject(String fileAbsolutePath) {
      IContainer[] parentContainers = findFileParentContainers(fileAbsolutePath);
      if (parentContainers == null || parentContainers.length == 0) {
         return null;
      }
      // Only the first container is checked, and it is a project only when the file sits directly
      // in a project root; for /ws/proj/src/a.c the parent is the folder src, so this returns
      // null.
      IContainer projectContainer = parentContainers[0];
      if (projectContainer instanceof IProject) {
         return (IProject) projectContainer;
      }
      return null;
   }

   public static void refreshFileParent(String fileAbsolutePath, IProgressMonitor progressMonitor) {
      // A null monitor is replaced so the calls below can use it without checks.
      if (progressMonitor == null) {
         progressMonitor = new NullProgressMonitor();
      }
      try {
         IContainer[] parentContainers = findFileParentContainers(fileAbsolutePath);
         if (parentContainers != null) {
            for (IContainer parent : parentContainers) {
               progressMonitor.beginTask("Refreshing parent folder", IProgressMonitor.UNKNOWN);
               // Depth one refreshes the parent and its direct children, which is enough to make a
               // newly written file visible to the workspace.
               parent.refreshLocal(IContainer.DEPTH_ONE, progressMonitor);
               progressMonitor.done();
            }
         }
      } catch (Exception e) {
         // Refresh errors are printed and swallowed, so a failed refresh never reaches the caller.
         e.printStackTrace();
      }
   }

   public static File getJavaFile(IFile file) throws CoreException {
      if (file == null) {
         return null;
      }
      URI uri;
      if (file.isLinked()) {
         uri = file.getRawLocationURI();
      } else {
         uri = file.getLocationURI();
      }
      // With EFS.NONE nothing is cached, so a store that is not on the local file system yields
      // null.
      return EFS.getStore(uri).toLocalFile(EFS.NONE, new NullProgressMonitor());
   }

   /**
    * Will provide a java file or directory that represents a bundle with the
    * specified id (returned file is always a directory). Please note that
    * plugin files in disguise using "*.jar" extension - will be a directory.
    * 
    * @param bundleId
    * @return the java file for the specified bundle id
    * @throws IOException
    */
    @SuppressWarnings("hiding")
    public static File getBundleFile(String bundleId) throws IOException {
      // Please note that plugin files in disguise using "*.jar" extension
      // will be a directory.
      Bundle bundle = Platform.getBundle(bundleId);
      // The platform gives null for an unknown bundle id; this becomes an IOException that carries
      // the id.
      if (bundle == null) {
         throw new IOException("Unable to find bundle with id='" + bundleId + "'"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      URL locationUrl = bundle.getEntry("/"); //$NON-NLS-1$
      // toFileURL turns the bundle-relative root entry into a file: URL on local disk, and its
      // path names the directory.
      URL fileUrl = FileLocator.toFileURL(locationUrl);
      String path = fileUrl.getPath();
      File bundleDir = new File(path);

      // Fails when the resolved directory is absent on disk, instead of returning a File that does
      // not exist.
      if (!bundleDir.exists()) {
         throw new IOException("Bundle directory doesn't exist '" + bundleDir.getAbsolutePath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return bundleDir;
   }

   /**
    * Will compute the absolute path from a bundle id and a relative path inside
    * of the bundle.
    * 
    * @param bundleId
    *           the id or name of the bundle
    * @param path
    *           the path relative to the bundle directory
    * 
    * @return an absolute path of the file relative to the specified bundle and
    *         path
    * @throws IOException
    */
   public static File getFileRelativeToBundle(String bundleId, String path) throws IOException {
      Bundle bundle = Platform.getBundle(bundleId);
      if (bundle == null) {
         throw new IOException("Unable to find bundle with id='" + bundleId + "'"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // An empty path, ".", or "./" means the bundle root and is resolved the same way as in
      // getBundleFile.
      if (path == null || path.isEmpty() || path.equals(".") || path.equals("./")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         URL locationUrl = bundle.getEntry("/"); //$NON-NLS-1$
         URL fileUrl = FileLocator.toFileURL(locationUrl);
         String bundleDirPath = fileUrl.getPath();
         File bundleDir = new File(bundleDirPath);
         if (!bundleDir.exists()) {
            throw new IOException("Bundle directory doesn't exist '" + bundleDir.getAbsolutePath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
         }

         return bundleDir;
      }

      Path epath = new Path(path);

      // Absolute paths are returned unchanged without consulting the bundle; a relative one such
      // as "scripts/run.sh" is found inside the bundle and converted to a local file URL.
      if (!epath.isAbsolute()) {
         // translate the relative path into absolute path
         URL bundleURL = FileLocator.find(bundle, epath, null);
         URL fileURL = bundleURL == null ? null : FileLocator.toFileURL(bundleURL);
         if (fileURL == null) {
            // Thrown both when the entry is missing from the bundle and when it cannot be
            // converted to a file URL.
            throw new IOException("Unable to locate segment '" + path + "' inside of bundle '" + bundleId + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
         }
         epath = new Path(fileURL.getFile());
      }

      // No existence check is made here, unlike the bundle-root branch.
      File resolvedFile = epath.toFile();

      return resolvedFile;
   }

   public static String getBundleVersion(String bundleId) {
      Bundle bundle = Platform.getBundle(bundleId);
      if (bundle == null) {
         // A missing bundle gives null here, where the other bundle helpers throw.
         return null;
      }
      Version v = bundle.getVersion();
      return v.toString();
   }

   /**
    * Private constructor, utility class is not instantiable
    */
   private ResourceUtils() {
   }
}
