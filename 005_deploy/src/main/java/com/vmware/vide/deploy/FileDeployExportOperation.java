/*
 * Walks each chosen root, creating folders and writing files through the exporter below the
 * destination path. A cancel or a Cancel answer to the overwrite prompt ends the walk with
 * InterruptedException. Overwrite answers hold for the rest of the run: ALL stops prompting and
 * NO_ALL skips every later file.
 */
package com.vmware.vide.deploy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.dialogs.IOverwriteQuery;

/**
 * Copies workspace resources to a "target:folder" destination through a FileDeployExporter. With
 * the lead-up structure each resource keeps its full workspace path below the folder; otherwise a
 * file goes straight into the folder and a container brings its own subtree. A file or folder that
 * fails does not stop the others; run reports the failures together at the end.
 */
public class FileDeployExportOperation {
   private final IResource resource;
   /**
    * When non-null, this list is used and the single resource is ignored.
    */
   private final List<IResource> resources;
   private final IPath destination;
   private final FileDeployExporter exporter;
   private final IOverwriteQuery overwriteCallback;
   /**
    * Defaults to true, so without a setter call each root gets its workspace parent path recreated
    * below the destination.
    */
   private boolean createLeadupStructure = true;
   private boolean overwriteFiles = false;
   /**
    * Set by a NO_ALL answer; from then on every file is skipped without asking.
    */
   private boolean skipAllFiles = false;
   /**
    * Filled by the recursive export calls and joined one per line into the IOException that run
    * throws.
    */
   private final List<String> errors = new ArrayList<String>();

   public FileDeployExportOperation(IResource resource, List<IResource> resources, String destinationPath,
         IOverwriteQuery overwriteImplementor) {
      this.resource = resource;
      this.resources = resources;
      this.destination = new Path(destinationPath);
      this.exporter = new FileDeployExporter(destinationPath);
      this.overwriteCallback = overwriteImplementor;
   }

   public void setCreateLeadupStructure(boolean value) {
      createLeadupStructure = value;
   }

   public void setOverwriteFiles(boolean value) {
      overwriteFiles = value;
   }

   public void run(IProgressMonitor monitor) throws InterruptedException, IOException {
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      // With both the list and the resource null there are no roots, so nothing is exported and no
      // exception is raised.
      List<IResource> roots = new ArrayList<IResource>();
      if (resources != null) {
         roots.addAll(resources);
      } else if (resource != null) {
         roots.add(resource);
      }
      monitor.beginTask("Deploying to " + destination, roots.size());
      try {
         for (IResource r : roots) {
            IPath path = destination;
            if (createLeadupStructure) {
               // Example: destination "t:/opt" and root /proj/src/A.c create /opt/proj and
               // /opt/proj/src, and the file lands at /opt/proj/src/A.c. A project root's parent
               // is the workspace root, whose path has no segments.
               for (String segment : r.getParent().getFullPath().segments()) {
                  path = path.append(segment);
                  exporter.createFolder(path);
               }
            }
            export(r, path, monitor);
            monitor.worked(1);
         }
         if (!errors.isEmpty()) {
            throw new IOException(String.join("\n", errors));
         }
      } finally {
         monitor.done();
      }
   }

   private void export(IResource r, IPath folder, IProgressMonitor monitor) throws InterruptedException {
      // Checked at every resource, so a cancel stops a recursive walk between files.
      if (monitor.isCanceled()) {
         throw new InterruptedException();
      }
      IPath path = folder.append(r.getName());
      if (r instanceof IFile) {
         // The prompt runs only while overwriteFiles is off and a callback exists, and it is asked
         // for every file, whether or not the destination already has it.
         if (!overwriteFiles && overwriteCallback != null) {
            if (skipAllFiles) {
               return;
            }
            String answer = overwriteCallback.queryOverwrite(path.toString());
            if (IOverwriteQuery.CANCEL.equals(answer)) {
               throw new InterruptedException();
            } else if (IOverwriteQuery.NO.equals(answer) || IOverwriteQuery.NO_ALL.equals(answer)) {
               // NO skips this file only; NO_ALL also turns on skipAllFiles.
               skipAllFiles = IOverwriteQuery.NO_ALL.equals(answer);
               return;
            } else if (IOverwriteQuery.ALL.equals(answer)) {
               // ALL writes this file and stops further prompts; YES or any other answer writes
               // this file only.
               overwriteFiles = true;
            }
         }
         monitor.subTask(r.getFullPath().toString());
         try {
            // A failed write is recorded and the walk goes on with the next resource.
            exporter.write((IFile) r, path);
         } catch (Exception e) {
            errors.add("Failed to deploy " + r.getFullPath() + ": " + e.getMessage());
         }
      } else if (r instanceof IContainer && r.isAccessible()) {
         exporter.createFolder(path);
         try {
            for (IResource child : ((IContainer) r).members()) {
               export(child, path, monitor);
            }
         } catch (CoreException e) {
            // members() fails before any child is exported, so the folder is left created but
            // empty.
            errors.add("Failed to read " + r.getFullPath() + ": " + e.getMessage());
         }
      }
   }
}
