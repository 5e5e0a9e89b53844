/*
 * Holds one template-file entry: source location (base path, source path, file), destination path
 * and file name, permission text, four flags, a linked-resource destination and file list, and the
 * raw replace-text and condition nodes. Everything is set once in the constructor and only read
 * back through getters. The fields are final, but the array and lists are stored and returned by
 * reference, so a caller that changes them changes the template.
 */
package com.vmware.vide.project.config.wizard.project;

import java.util.List;

/**
 * One "templatefile" node: where the files come from, where they go and how they are filled in.
 */
public class Template {
   private final String baseSourcePath;
   private final String file;
   private final String destpath;
   private final String destfilename;
   private final String sourcepath;
   private final String filePermission;
   private final boolean projectfile;
   private final boolean remote;
   private final boolean recursive;
   private final boolean binary;
   private final String linkedresourceDestpath;
   private final String[] linkedresourceFiles;
   /**
    * Kept as untyped Object nodes; nothing here parses or checks them.
    */
   private final List<Object> replacetexts;
   private final List<Object> conditions;
   /**
    * Read back through ignoreNoSrc(), which, unlike the other boolean getters, has no is prefix.
    */
   private final boolean ignoreNoSrc;

   /**
    * Fifteen positional values, with runs of Strings and booleans side by side, so arguments in
    * the wrong order still compile; keep calls in the field order.
    */
   public Template(String baseSourcePath, String file, String destpath, String destfilename,
         String sourcepath, String filePermission, boolean projectfile, boolean remote,
         boolean recursive, boolean binary, String linkedresourceDestpath,
         String[] linkedresourceFiles, List<Object> replacetexts, List<Object> conditions,
         boolean ignoreNoSrc) {
      this.baseSourcePath = baseSourcePath;
      this.file = file;
      this.destpath = destpath;
      this.destfilename = destfilename;
      this.sourcepath = sourcepath;
      this.filePermission = filePermission;
      this.projectfile = projectfile;
      this.remote = remote;
      this.recursive = recursive;
      this.binary = binary;
      this.linkedresourceDestpath = linkedresourceDestpath;
      this.linkedresourceFiles = linkedresourceFiles;
      this.replacetexts = replacetexts;
      this.conditions = conditions;
      this.ignoreNoSrc = ignoreNoSrc;
   }

   public String getBaseSourcePath() {
      return baseSourcePath;
   }

   public String getSourcepath() {
      return sourcepath;
   }

   public String getFile() {
      return file;
   }

   public String getDestpath() {
      return destpath;
   }

   public String getDestfilename() {
      return destfilename;
   }

   public String getFilePermission() {
      return filePermission;
   }

   public boolean isProjectfile() {
      return projectfile;
   }

   public boolean isRemote() {
      return remote;
   }

   public boolean isRecursive() {
      return recursive;
   }

   public boolean isBinary() {
      return binary;
   }

   public boolean ignoreNoSrc() {
      return ignoreNoSrc;
   }

   public String getLinkedresourceDestpath() {
      return linkedresourceDestpath;
   }

   /**
    * Returns the stored array itself, not a copy.
    */
   public String[] getLinkedresourceFiles() {
      return linkedresourceFiles;
   }

   public List<Object> getReplacetexts() {
      return replacetexts;
   }

   public List<Object> getConditions() {
      return conditions;
   }
}
