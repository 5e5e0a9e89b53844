/*
 * Represents one absolute path on an SSH-capable target and snapshots its attributes when
 * constructed. The constructor runs stat -t through the target and, for a symbolic link, readlink
 * -f plus a second stat on the link target; the queries below answer from these cached results and
 * never run stat again. delete, mkdir and mkdirs run shell commands through target.executeCommand
 * but do not refresh the snapshot, so a new TargetFile is needed to see their effect. listFiles
 * turns the names from list into TargetFiles under this file's canonical path.
 */
package com.vmware.vide.target.api.impl;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.impl.ssh.RemoteProcess;
import com.vmware.vide.target.util.PathUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public class TargetFile implements ITargetFile {

   private static final String COMMAND_FAILED_FORMAT =
            "Command failed (RC %d) - %s: %s";

   private static final String ENOENT_MESSAGE = "No such file or directory";

   /**
    * Matched case-insensitively anywhere in a failed command's message, which includes its
    * standard error, to treat a missing path as a non-existent file rather than an error.
    */
   private static final Pattern ENOENT_PATTERN =
            Pattern.compile(ENOENT_MESSAGE, Pattern.CASE_INSENSITIVE);

   private ITarget target;

   private String path;

   /**
    * Shell-quoted form of path, used in the commands built on this path.
    */
   private String quotedPath;

   private String canonicalPath;

   private FileAttributes attributes;

   /**
    * Set only when path is a symbolic link; it stays null for plain files and directories, so
    * isCanonicalDirectory is false for an ordinary directory.
    */
   private FileAttributes canonicalAttributes;

   /**
    * 
    * @param target
    *           ITarget
    * @param path
    *           String
    * @throws Exception
    */
   public TargetFile(ITarget target, String path) throws Exception {
      this.target = target;
      this.path = path;
      quotedPath = PathUtility.enQuoteUnix(path);
      attributes = getAttributes(path, quotedPath);
      if (attributes != null) {
         // stat does not follow links by default, so a link is seen as a link; readlink -f then
         // gives the fully resolved target, whose attributes are stored separately.
         if (isLink()) {
            String command = "readlink -f " + quotedPath;
            List<String> output = runCommand(command);
            if (output.isEmpty()) {
               throw new Exception("No output returned from readlink: "
                        + quotedPath);
            }
            canonicalPath = output.get(0);
            canonicalAttributes =
                     getAttributes(canonicalPath,
                              PathUtility.enQuoteUnix(canonicalPath));
         } else {
            // Non-links and missing paths get a lexical canonical path without any remote call.
            canonicalPath = getCanonicalPath(path);
         }
      } else {
         canonicalPath = getCanonicalPath(path);
      }
   }

   private List<String> runCommand(String command) throws Exception {
      List<String> output = new ArrayList<String>();
      RemoteProcess process =
               (RemoteProcess) target.getTargetProcess(command);
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // Standard error is collected into a buffer so that a non-zero exit can report it in the
         // exception message.
         process.setErrorStream(stream);
         BufferedReader reader =
                  new BufferedReader(new InputStreamReader(
                           process.getInputStream()));
         process.run();
         String line = null;
         // All standard output is read before waitFor, so the exit code is checked only after the
         // stream ends.
         while ((line = reader.readLine()) != null) {
            output.add(line);
         }
         int rc = process.waitFor();
         if (rc != 0) {
            throw new Exception(String.format(COMMAND_FAILED_FORMAT, rc,
                     command, stream.toString()));
         }
      } finally {
         // Runs on success and failure, stopping a process that is still active when reading or
         // waiting threw.
         if (process.isActive()) {
            process.destroy(); // just to be sure
         }
      }
      return output;
   }

   private FileAttributes getAttributes(String path, String quotedPath)
            throws Exception {
      FileAttributes attributes = null;
      String command = "stat -t " + quotedPath;
      try {
         List<String> output = runCommand(command);
         // Only the first output line is parsed; empty output also leaves the result null.
         if (!output.isEmpty()) {
            attributes =
                     new FileAttributes(path, output.get(0));
         }
      } catch (Exception e) {
         if (ENOENT_PATTERN.matcher(e.getMessage()).find()) {
            // return null if file does not exist
         } else {
            // Any other failure, including a malformed stat line rejected by FileAttributes,
            // propagates to the caller.
            throw e;
         }
      }
      return attributes;
   }

   private String getCanonicalPath(String path) {
      // Resolves the path lexically, without touching the target: empty and "." parts are dropped
      // and ".." pops one level, never above root; "/a/./b/../c//" gives "/a/c" and "/.." gives
      // "/".
      Stack<String> stack = new Stack<String>();
      for (String part : path.split("/")) {
         if ((part.isEmpty()) || (part.equals("."))) {
            continue;
         }
         if (part.equals("..")) {
            if (!stack.isEmpty()) {
               stack.pop();
            }
         } else {
            stack.push(part);
         }
      }
      StringBuffer buffer = new StringBuffer();
      // Iterating a Stack visits elements from bottom to top, so the parts come out in root-first
      // order.
      for (String part : stack) {
         buffer.append("/");
         buffer.append(part);
      }
      if (buffer.length() == 0) {
         buffer.append("/");
      }
      return buffer.toString();
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#getTarget()
    */
   public ITarget getTarget() {
      return target;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#getParent()
    */
   public String getParent() {
      // Uses java.io.File on the local platform; the root path has no parent and yields null.
      return new File(path).getParent();
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITargetFile#getParentTargetFile(org
    * .eclipse.core.runtime.IProgressMonitor)
    */
   public ITargetFile getParentTargetFile(IProgressMonitor monitor)
            throws Exception {
      return target.getTargetFile(getParent(), monitor);
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#getAbsolutePath()
    */
   public String getAbsolutePath() {
      return path;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#getCanonicalPath()
    */
   public String getCanonicalPath() {
      return canonicalPath;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#canRead()
    */
   public boolean canRead() {
      if (attributes == null) {
         return false;
      }
      // Reflects the owner read bit from the snapshot, not whether the connected user can read the
      // file.
      return attributes.isReadable();
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#canWrite()
    */
   public boolean canWrite() {
      if (attributes == null) {
         return false;
      }
      return attributes.isWriteable();
   }

   /**
    * 
    * @return boolean
    */
   public boolean isDirectory() {
      if (attributes == null) {
         return false;
      }
      return attributes.isDir();
   }

   /**
    * 
    * @return boolean
    */
   public boolean isLink() {
      if (attributes == null) {
         return false;
      }
      return attributes.isLink();
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#isCanonicalDirectory()
    */
   public boolean isCanonicalDirectory() {
      if (canonicalAttributes == null) {
         return false;
      }
      return canonicalAttributes.isDir();
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#isFile()
    */
   public boolean isFile() {
      if (attributes == null) {
         return false;
      }
      return attributes.isFile();
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#lastModified()
    */
   public long lastModified() {
      if (attributes == null) {
         return 0;
      }
      return attributes.getModifiedTime();
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#exists()
    */
   public boolean exists() {
      if (attributes != null) {
         return true;
      }
      return false;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#length()
    */
   public long length() {
      // Unlike the other queries there is no null check, so call this only when exists() is true.
      return attributes.getSize();
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITargetFile#delete(org.eclipse.core
    * .runtime.IProgressMonitor)
    */
   public void delete(IProgressMonitor monitor) throws Exception {
      // based on existence and dir/file, set the command
      String command = null;
      // A missing file is a silent no-op; a directory is removed recursively, while a link, even
      // one to a directory, is removed with rm -f as the link itself.
      if (exists()) {
         if (isDirectory()) {
            command = "rm -rf " + quotedPath;
         } else {
            command = "rm -f " + quotedPath;
         }
      }
      if (command == null) {
         return;
      }
      int rc = target.executeCommand(command, null, monitor);
      if (rc != 0) {
         throw new Exception("Unable to delete file: " + quotedPath);
      }

   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITargetFile#list(org.eclipse.core.runtime
    * .IProgressMonitor)
    */
   public String[] list(IProgressMonitor monitor) throws Exception {
      String[] files = null;
      String path = null;
      // Returns null for a missing path or a non-directory; ls -1 yields one name per line,
      // relative to the directory and without hidden entries.
      if (exists()) {
         if (isDirectory()) {
            path = quotedPath;
         } else if (isLink() && isCanonicalDirectory()) {
            path = PathUtility.enQuoteUnix(canonicalPath);
         }
         if (path != null) {
            String command = "ls -1 " + path;
            List<String> output = runCommand(command);
            files = output.toArray(new String[output.size()]);
         }
      }
      return files;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITargetFile#listFiles(org.eclipse.core
    * .runtime.IProgressMonitor)
    */
   public ITargetFile[] listFiles(IProgressMonitor monitor) throws Exception {
      ITargetFile[] targetFiles = null;
      String[] files = list(monitor);
      if (files != null) {
         targetFiles = new TargetFile[files.length];
         for (int i = 0; i < files.length; i++) {
            // Each child is constructed through the target, running at least one remote stat per
            // entry.
            targetFiles[i] = target.getTargetFile(this, files[i], monitor);
         }
         return targetFiles;
      }
      return targetFiles;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITargetFile#mkdir(org.eclipse.core.runtime
    * .IProgressMonitor)
    */
   public boolean mkdir(IProgressMonitor monitor) throws Exception {
      boolean created = false;
      // Returns false without throwing when the path already existed, as a file or directory, or
      // when mkdir exits non-zero; the cached snapshot still reports the path as missing
      // afterwards.
      if (!exists()) {
         // create command
         String command = "mkdir " + quotedPath;
         int rc = target.executeCommand(command, null, monitor);
         if (rc == 0) {
            created = true;
         }
      }
      return created;
   }

   public boolean mkdirs(IProgressMonitor monitor) throws Exception {
      boolean created = false;
      if (!exists()) {
         // create command
         String command = "mkdir -p " + quotedPath;
         // -p also creates missing parent directories and does not fail if the directory already
         // exists.
         int rc = target.executeCommand(command, null, monitor);
         if (rc == 0) {
            created = true;
         }
      }
      return created;
   }
}
