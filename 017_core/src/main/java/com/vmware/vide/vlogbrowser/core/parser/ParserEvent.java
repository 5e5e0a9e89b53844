package com.vmware.vide.vlogbrowser.core.parser;

/**
 * Sent when the parser has finished one file of a log.
 */
public class ParserEvent {
   private final int fileIndex;
   private final int numberOfFiles;

   public ParserEvent(int fileIndex, int numberOfFiles) {
      this.fileIndex = fileIndex;
      this.numberOfFiles = numberOfFiles;
   }

   public int getFileIndex() {
      return fileIndex;
   }

   public int getNumberOfFiles() {
      return numberOfFiles;
   }
}
