package com.vmware.vide.vlogbrowser.core.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One source log file (on a host, possibly inside an archive) and its staged copy, which is read
 * as a random access file.
 * <p>
 * The natural order is by the last number in the file name (a name without a number counts as 0),
 * inverted when higher numbers mean older files, then by path, so older files come first.
 */
public class RAFile implements Comparable<RAFile> {
   private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)\\D*$");

   private String srcFilePath;
   private String srcFileHost;
   private String srcArchivePath;
   private Date srcFileTimestamp;
   private int sizeInBytes;
   private char srcSeparator = '/';
   private boolean seqNumInvertedForSort;
   private String targetFilePath;
   private boolean canceled;
   private RandomAccessFile randAccFile;

   public RAFile() {
   }

   public String getSrcFilePath() {
      return srcFilePath;
   }

   public void setSrcFilePath(String srcFilePath) {
      this.srcFilePath = srcFilePath;
   }

   public String getSrcFileHost() {
      return srcFileHost;
   }

   public void setSrcFileHost(String srcFileHost) {
      this.srcFileHost = srcFileHost;
   }

   /**
    * The archive holding the file, null when it is not in an archive.
    */
   public String getSrcArchivePath() {
      return srcArchivePath;
   }

   public void setSrcArchivePath(String srcArchivePath) {
      this.srcArchivePath = srcArchivePath;
   }

   public Date getSrcFileTimestamp() {
      return srcFileTimestamp;
   }

   public void setSrcFileTimestamp(Date srcFileTimestamp) {
      this.srcFileTimestamp = srcFileTimestamp;
   }

   public int getSizeInBytes() {
      return sizeInBytes;
   }

   public void setSizeInBytes(int sizeInBytes) {
      this.sizeInBytes = sizeInBytes;
   }

   public char getSrcSeparator() {
      return srcSeparator;
   }

   public void setSrcSeparator(char srcSeparator) {
      this.srcSeparator = srcSeparator;
   }

   public boolean isSeqNumInvertedForSort() {
      return seqNumInvertedForSort;
   }

   public void setSeqNumInvertedForSort(boolean seqNumInvertedForSort) {
      this.seqNumInvertedForSort = seqNumInvertedForSort;
   }

   /**
    * The file name of the source file.
    *
    * @param stripGz true to leave out a ".gz" extension
    */
   public String getSrcFileName(boolean stripGz) {
      String name = srcFilePath.substring(srcFilePath.lastIndexOf(srcSeparator) + 1);
      if (stripGz && name.endsWith(".gz")) {
         name = name.substring(0, name.length() - 3);
      }
      return name;
   }

   public void setTargetFilePath(String targetFilePath) {
      this.targetFilePath = targetFilePath;
   }

   /**
    * The staged copy of the file, null until the file has been staged.
    *
    * @param fullPath true for the whole path, false for the file name
    */
   public String getTargetFilePath(boolean fullPath) {
      if (targetFilePath == null || fullPath) {
         return targetFilePath;
      }
      return new File(targetFilePath).getName();
   }

   public boolean isCanceled() {
      return canceled;
   }

   public void setCanceled(boolean canceled) {
      this.canceled = canceled;
   }

   /**
    * The staged copy, opened for reading on first use.
    */
   public synchronized RandomAccessFile getRandAccFile() throws IOException {
      if (randAccFile == null) {
         if (targetFilePath == null) {
            throw new IOException("File '" + toDisplayString() + "' has not been staged");
         }
         randAccFile = new RandomAccessFile(targetFilePath, "r");
      }
      return randAccFile;
   }

   public synchronized void closeRandAccFile() throws IOException {
      if (randAccFile != null) {
         randAccFile.close();
         randAccFile = null;
      }
   }

   private long getSeqNum() {
      Matcher m = LAST_NUMBER.matcher(getSrcFileName(true));
      long seq = 0;
      if (m.find()) {
         try {
            seq = Long.parseLong(m.group(1));
         } catch (NumberFormatException e) {
            // a number too long to be a sequence number
         }
      }
      return seqNumInvertedForSort ? -seq : seq;
   }

   @Override
   public int compareTo(RAFile other) {
      int result = Long.compare(getSeqNum(), other.getSeqNum());
      return result != 0 ? result : String.valueOf(srcFilePath).compareTo(String.valueOf(other.srcFilePath));
   }

   /**
    * host:archive:path of the source file.
    */
   public String toDisplayString() {
      return srcFileHost + ":" + (srcArchivePath == null ? "" : srcArchivePath + ":") + srcFilePath;
   }

   public String toShortDisplayString() {
      return getSrcFileName(false);
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof RAFile)) {
         return false;
      }
      return toDisplayString().equals(((RAFile) obj).toDisplayString());
   }

   @Override
   public int hashCode() {
      return toDisplayString().hashCode();
   }

   @Override
   public String toString() {
      return toDisplayString();
   }
}
