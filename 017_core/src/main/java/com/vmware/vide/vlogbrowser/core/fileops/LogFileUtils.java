package com.vmware.vide.vlogbrowser.core.fileops;

import com.jcraft.jsch.JSchException;
import com.vmware.vide.target.api.ICommandOutputChangedEvent;
import com.vmware.vide.target.api.ICommandOutputListener;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.ITargetManagerInitListener;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.utils.digest.DigestHelper;
import com.vmware.vide.utils.local.ArchiveUtils;
import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;
import com.vmware.vide.vlogbrowser.core.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.services.files.RemoteFileIOException;

/**
 * Miscellaneous, commonly used utility methods for working with files.
 */
public class LogFileUtils {
   
   /**
    * Used both as the read chunk size and as the output buffer size for zip and gzip extraction.
    */
   public static final int ZIP_BUFFER_SIZE = 512;
   
   private static class WaitForRSEInit implements ITargetManagerInitListener {
       boolean initComplete;
       
       public WaitForRSEInit(boolean alreadyInitialized) {
           // Seeded from isInitialized() so that waitForInit() returns at once when initialization
           // has already finished.
           if (alreadyInitialized) {
               initComplete = true;
           } else {
               initComplete = false;
           }
       }
       
       /**
        * Only phase 0 marks initialization as done. Other phases still wake the waiters, which
        * re-check the flag and go back to waiting.
        */
       public synchronized void phaseComplete(int phase) {
           if (phase == 0) {
               initComplete = true;
           }
           notifyAll();
       }
       
       public synchronized void waitForInit() throws Exception {
           while (!initComplete) {
               try {
                   wait();
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
           }
       }
   }

   
   public static void uploadFile(ITarget target, String filePath, String destDir) throws Exception {
       target.connect(null);
       File file = new File(filePath);
       target.uploadFile(file, destDir, null);
   }
   
   /**
    * A thin abstraction over the {@link com.vmware.vide.target.api.ITarget#downloadFile(String, File, IProgressMonitor)
    * ITarget.downloadFile()}
    * method: the file is only downloaded if localFile does not exist yet or its length differs from the
    * remote file's length.
    * @param target the target connection to download the file from.
    * @param remoteFilePath the absolute path and filename of the file to download
    * @param localFile the {@link File File} object referencing the local destination file
    * @param monitor (optional) the progress monitor instance (mainly intended for GUI use.)
    * @throws Exception if there was an error accessing target or downloading the file.
    */
   public static void downloadFile(ITarget target, String remoteFilePath, File localFile, IProgressMonitor monitor)
           throws Exception {
       try {
          
           ITargetFile srcFile = target.getTargetFile(remoteFilePath, null);
           // A local file of the same length counts as current and its contents are not compared.
           // connect() is reached only when a download is actually needed.
           if (!localFile.exists() || srcFile.length() != localFile.length()) {
               target.connect(null);
               target.downloadFile(remoteFilePath, localFile, monitor);
           }
           
       } catch (RemoteFileIOException e) {
           
           Exception remoteException = e.getRemoteException();
           // Only this exact JSch message gets the sshd MaxSession hint. The RuntimeException
           // thrown here is not caught by the catch (Exception) clause below, because sibling
           // catch clauses do not handle each other's throws.
           if (remoteException instanceof JSchException && "channel is not opened.".equals(remoteException.getMessage())) {
            
               // Point the user at the remote SSH server's MaxSession setting
               StringBuilder sb = new StringBuilder();
               sb.append("SSH exception: ");
               sb.append(remoteException.getMessage());
               sb.append("\n");
               sb.append("Please verify on the remote machine's /etc/ssh/sshd_config that MaxSession is commented or, ");
               sb.append("if it is not, its value is > than 1.");
               
               throw new RuntimeException(sb.toString(), e);
           }
           throw e;
       } catch (Exception e) {
           StringBuilder sb = new StringBuilder();
           sb.append("Unable to download '");
           sb.append(remoteFilePath);
           sb.append("' from ");
           sb.append(target.getHostName());
           sb.append(": ");
           sb.append(e.getMessage());
           String message = sb.toString();
           
           throw new RuntimeException(message, e);
       }
   }
   
   
    public static File downloadBundle(ITarget target, String remoteFilePath, IProgressMonitor monitor) throws Exception {
        File bundleDir = new File(LogBrowserConsts.CACHE_DIR, "bundles");
        if (!bundleDir.exists()) {
            bundleDir.mkdirs();
        }

        // The local name is the trailing run of word characters and dots in the remote path, e.g.
        // "/tmp/vm-support.tgz" becomes "support.tgz". Remote files from different directories
        // with the same trailing name share one cache file.
        File dstFile = new File(bundleDir, getFilename(remoteFilePath));
        downloadFile(target, remoteFilePath, dstFile, monitor);

        return dstFile;
    }
   
   
   
   /**
    * Execute a command on the target and collect its return code and output lines.
    * 
    * @throws Exception 
    */
   public static CommandData executeCommand(ITarget target, String command) throws Exception {
       if (target == null) {
           throw new Exception("Error: cannot execute command '" + command + "' because target is null!");
       }
       target.connect(null);
       CommandData output = new CommandData();
       class OutputListener implements ICommandOutputListener {
           private List<String> lines = new ArrayList<String>();
           @SuppressWarnings("unused")
           private int count = 0;

           /**
            * Synchronized with getLines() so that lines appended by output callbacks are visible
            * to the thread that reads them.
            */
           public synchronized void commandOutputChanged(ICommandOutputChangedEvent event) {
               String[] output = event.getOutputLines();
               for (int i = 0; i < output.length; i++) {
                   lines.add(output[i]);
               }
               this.count += output.length;
           }

           public synchronized String[] getLines() {
               return lines.toArray(new String[lines.size()]);
           }
       }
       ICommandOutputListener outputListener = new OutputListener();
       try {
           int executeCommand = target.executeCommand(command, outputListener,
                   null);
           output.setReturnCode(executeCommand);
       } catch (Exception e) {
           System.out.println("Caught an exception trying to setReturnCode " + e.getMessage());
           e.printStackTrace();
           throw e;
       }
       // Lines are joined with "\n" and get no trailing newline. No output gives "".
       output.setOutput(arrayToString(((OutputListener) outputListener).getLines(), "\n"));
       return output;
 
   }// executeCommand
   
   public static ITarget getTarget(String targetName) throws Exception {
       waitForRSEInit();
       return TargetManagerPlugin.getTheTargetManager().findTarget(targetName);
   }
   
   @Deprecated
   public static String[] getAllTargetNames(IProgressMonitor myMonitor) throws Exception {
       myMonitor.subTask("Initializing Remote System Explorer...");
       waitForRSEInit();
       myMonitor.worked(1);
       myMonitor.subTask("Retrieving remote connection list...");
       ITarget[] targets = TargetManagerPlugin.getTheTargetManager().getTargets();
       List<String> targetList = new ArrayList<String>();
       targetList.add("localhost");
       for (int i=0; i<targets.length; i++) {
           String name = targets[i].getName();
           // "localhost" is always listed first, so targets named "localhost" or "local" in any
           // case are skipped to avoid a duplicate. myMonitor must be non-null.
           if (!name.equalsIgnoreCase("localhost") &&
               !name.equalsIgnoreCase("local")) {
               targetList.add(name);
           }
       }
       myMonitor.worked(1);
       return targetList.toArray(new String[targetList.size()]);
   }
   
   
   public static List<String> getTargetList(boolean prependLocalhost) throws Exception {
       ITarget[] targets = TargetManagerPlugin.getTheTargetManager().getTargets();
       List<String> targetList = new ArrayList<String>();
       if (prependLocalhost) {
           targetList.add("Local");
       }
       for (int i=0; i<targets.length; i++) {
           String name = targets[i].getName();
           // Names equal to "local" in any case are dropped even when prependLocalhost is false,
           // so "Local" appears at most once, and only at the front.
           if (!name.equalsIgnoreCase("Local") &&
               !name.equalsIgnoreCase("local")) {
               targetList.add(name);
           }
       }
       return targetList;

   }
   
   private static void waitForRSEInit() throws Exception {
       WaitForRSEInit waitForIt = new WaitForRSEInit(TargetManagerPlugin.getTheTargetManager().isInitialized());
       TargetManagerPlugin.getTheTargetManager().addInitListener(waitForIt);
       // The listener is registered before this second check. An init that completes after
       // registration is caught by phaseComplete, and one that completed before it is caught here,
       // so the wait cannot start after the last wake-up.
       if (!TargetManagerPlugin.getTheTargetManager().isInitialized()) {
           waitForIt.waitForInit();
       }
   }
   
   /**
    * Create a new remote system connection to a remote ESX host, using the supplied user credentials.<br/>
    * Does nothing if the remote connection specified by targetName already exists.
    * @param targetName The logical name for the connection  to create
    * @param hostNetName The network hostname for the remote ESX host
    * @param userID SSH user ID for connecting
    * @param pswd SSH password for connecting to the remote ESX host
    * @throws Exception if there was an error while creating the new remote ESX connection
    */
   public static void createESXTarget(String targetName, String hostNetName, String userID, String pswd)
           throws Exception {
       // getTarget() waits for remote system initialization, so this call blocks until it is done.
       // An existing name keeps its host and credentials unchanged.
       if (getTarget(targetName) != null) {
           return;
       }
       String targetType = "esx";
       ITarget myTarget = TargetManagerPlugin.getTheTargetManager().createTarget(targetType, targetName, hostNetName);
       myTarget.setUserId(userID);
       myTarget.setPassword(pswd, true);
   }
   
   
   /**
    * Converts an array of Strings into a single String, using delimiter as the string delimiter.<br/>
    * @param stringArray A array of Strings to convert
    * @param delimiter A String, used as a delimiter
    * @return A String corresponding to the input array of Strings, formatted according to delimiter
    */
   public static String arrayToString(String[] stringArray, String delimiter) {
       // An empty array gives "". The delimiter goes only between elements, e.g. {"a","b"} with
       // "," gives "a,b".
       StringBuffer resultBuffer = new StringBuffer();
       if (stringArray.length > 0) {
           resultBuffer.append(stringArray[0]);
           for (int i = 1; i < stringArray.length; i++) {
               resultBuffer.append(delimiter);
               resultBuffer.append(stringArray[i]);
           }
       }
       return resultBuffer.toString();
   }
   
   
   /**
    * Run a command on the local filesystem
    * @param localCommand A fully-configured command string array
    * @param parentDir The directory to execute the command from
    * @return CommandData object containing the return code and output of the executed command
    * @throws Exception on any error
    */
   public static CommandData runLocalCommand(String[] localCommand, String parentDir) throws Exception {
       CommandData returnData = new CommandData();
       ProcessBuilder processBuilder = new ProcessBuilder(localCommand);
       processBuilder.directory(new File(parentDir));
       Process proc = processBuilder.start();
       InputStream input = proc.getInputStream();
       BufferedReader reader = new BufferedReader(new InputStreamReader(input));
       String line = null;
       StringBuffer resultBuffer = new StringBuffer();
       try {
           // stdout is drained before waitFor() so the process cannot block on a full pipe. Each line
           // is prefixed with "\n", so the lines "a" and "b" give "\na\nb", and no output gives "".
           while ((line = reader.readLine()) != null) {
               resultBuffer.append("\n");
               resultBuffer.append(line);
           }
           returnData.setReturnCode(proc.waitFor());
       } finally {
           reader.close();
           proc.getErrorStream().close();
           proc.getOutputStream().close();
       }
       returnData.setOutput(resultBuffer.toString());
       return returnData;
   }
   

   
   /**
    * Recursively delete a file or a directory with all of its contents.
    * @param directoryTree the file or directory to delete
    * @return true if everything was deleted, false otherwise
    */
   public static boolean deleteDirTree(File directoryTree) {
       if (directoryTree.isFile()) {
           return directoryTree.delete();
       }

       // list() returns null for a path that is not a readable directory, including one that does
       // not exist. In that case a plain delete() decides the result.
       if (directoryTree.list() == null || directoryTree.list().length == 0) {
           return directoryTree.delete();
       }

       File[] dirContents = directoryTree.listFiles();
       if (dirContents != null) {
           for (File file : dirContents) {
               // Deletion stops at the first failure and leaves the rest of the tree in place.
               if (!deleteDirTree(file)) {
                   return false;
               }
           }

       }

       return directoryTree.delete();
   }
   
   

   /**
    * Compute an MD5 hash of plainText.
    * @param plainText The text to compute the hash on
    * @return The MD5 hashcode of plainText
    * @throws Exception If there is any error during hashing
    */
   public static String computeMD5Hash(String plainText) throws Exception {
       return DigestHelper.getMd5(plainText);
   }
   
   /**
    * Pad a leading part of a String with zeros. 
    * @param missingLeadingZeros String to check for missing leading zeros (e.g. "123")
    * @param places total size desired for missingLeadingZeros with leading zeros
    * @return String padded with leading zeros (e.g. 000123 for (missingLeadingZeros "123", places 6)
    */
   public static String padZeros(String missingLeadingZeros, int places) {
       String leadingZeros = "";
       // A string already at or over places characters is returned unchanged.
       for (int i=0; i < places - missingLeadingZeros.length(); i++) {
           leadingZeros = leadingZeros + "0";
       }
       return leadingZeros + missingLeadingZeros;
   }
   
   /**
    * Return a string composed from path and glue, where every instance of a path separator
    * ('/' or '\' or ':') and every '.' is replaced with the value of glue.
    * @param path string containing path separators
    * @param glue character to glue together path's path parts
    * @return a string composed from path and glue, where every instance of a path separator
    * ('/' or '\' or ':') and every '.' is replaced with the value of glue
    */
   public static String concatPath(String path, char glue) {
       String returnStr = new String(path);
       // For example, "C:\logs/a.txt" with '_' gives "C__logs_a_txt".
       returnStr = returnStr.replace('/', glue);
       returnStr = returnStr.replace('\\', glue);
       returnStr = returnStr.replace(':', glue);
       returnStr = returnStr.replace('.', glue);
       return returnStr;
   }
   
   /**
    * Copy a (local) file from src to dest
    * @param src A File representing the source filename
    * @param dest A File representing the destination filename
    * @throws Exception When an error occurs while copying
    */
   public static void localFileCopy(File src, File dest) throws Exception {
       if (!src.exists() || !src.canRead()) {
           throw new Exception("Cannot read from source file");
       } else {
           // dest is removed first so that createNewFile() below can succeed. If something still
           // occupies the name, createNewFile() returns false and the copy is refused.
           if (dest.isDirectory()) {
               deleteDirTree(dest);
           } else {
               dest.delete();
           }
           boolean newFileCreated = dest.createNewFile();
           if (!newFileCreated) {
               throw new Exception("Destination file could not be created or overwritten.");
           } else {
               FileChannel srcChannel = new FileInputStream(src).getChannel();
               FileChannel destChannel = new FileOutputStream(dest).getChannel();
               try {
                   srcChannel.transferTo(0, srcChannel.size(), destChannel);
               } catch (Exception e) {
                   // Bailout!
                   throw new Exception("Failed to copy " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() +
                                       " " + e.getMessage());
               } finally {
                   if (srcChannel != null) {
                       srcChannel.close();
                   }
                   if (destChannel != null) {
                       destChannel.close();
                   }
               }
           }
       }
   }
      
   /**
    * Extract a file from a gzipped, tarred archive with Java.
    * @param tgzFile The String containing the pathname of the archive to expand
    * @param srcFile The path inside the archive of the file to pull out
    * @param destFile A chosen destination filename for srcFile
    * @throws Exception On any error
    */
   public static void extractFileFromTgz(String tgzFile, String srcFile, File destFile) throws Exception {
       GZIPInputStream gis = new GZIPInputStream(
                                              new FileInputStream(new File(tgzFile)));
       TarInputStream tarInStrm = new TarInputStream(gis);
       TarEntry tarEntry = null;
       try {
           do { // find srcFile inside archive and don't open directories!
               tarEntry = tarInStrm.getNextEntry();
           } while (tarEntry != null && (tarEntry.isDirectory() || !tarEntry.getName().equals(srcFile))); 
           if (tarEntry != null) {
               File targetDir = destFile.getParentFile();
               if (targetDir != null) {
                   targetDir.mkdirs(); // create target destination directories
               }
               FileOutputStream outFile = new FileOutputStream(destFile);
               try {
                   tarInStrm.copyEntryContents(outFile);
               } finally {
                   outFile.close();
               }
           }
       } finally {
           tarInStrm.close();
       }
   }
   
   public static void decompressFileInZipArchive(File archiveFile, String internalFilePath, File targetFile)
                                        throws ZipException,IOException {
       ZipFile zipFile = new ZipFile(archiveFile);
       try {
           // getEntry looks up the exact stored entry name. An existing targetFile is overwritten.
           ZipEntry zipEntry = zipFile.getEntry(internalFilePath);
           InputStream zipInputStrm = zipFile.getInputStream(zipEntry);
           
           BufferedInputStream buffInputStrm = new BufferedInputStream(zipInputStrm);
           
           byte[] byteBuffer = new byte[ZIP_BUFFER_SIZE];
           
           FileOutputStream fileOutputStrm = new FileOutputStream(targetFile);
           BufferedOutputStream buffOutputStrm = new BufferedOutputStream(fileOutputStrm, ZIP_BUFFER_SIZE);
           
           int count = 0;
           while ((count = buffInputStrm.read(byteBuffer, 0, ZIP_BUFFER_SIZE)) != -1) {
               buffOutputStrm.write(byteBuffer, 0, count);
           }
           
           buffOutputStrm.flush();
           buffOutputStrm.close();
           buffInputStrm.close();
       } finally {
           zipFile.close();
       }
       
   }
   
   public static void decompressGzipFile(File gZipFile, String outputFilePath) throws IOException{
       
       FileInputStream fileInputStrm = new FileInputStream(gZipFile);
       GZIPInputStream gZipInputStrm = new GZIPInputStream(fileInputStrm);
       byte[] byteBuffer = new byte[ZIP_BUFFER_SIZE];
       
       // An existing file at outputFilePath is overwritten.
       FileOutputStream fileOutputStrm = new FileOutputStream(outputFilePath);
       BufferedOutputStream buffOutputStrm = new BufferedOutputStream(fileOutputStrm, ZIP_BUFFER_SIZE);
       int count = 0;
       try {
           while ((count = gZipInputStrm.read(byteBuffer, 0, ZIP_BUFFER_SIZE)) != -1) {
               buffOutputStrm.write(byteBuffer,0,count);
           }
           
           buffOutputStrm.flush();
       } finally {
           try {
               buffOutputStrm.close();
           } finally {
               gZipInputStrm.close();
           }
       }

   }
   
   /**
    * Pull out a file from a .tar.gz or .zip archive residing on the local filesystem.
    * For .tar.gz archives on Windows the Java extraction (extractFileFromTgz) is used.
    * Otherwise, the local tar command extracts the file's parent directory from the archive
    * into a temp unpack directory before the file is copied to targetFile.
    * @param srcArchivePath The source archive containing desired file
    * @param srcLogFilePath The file (relative to srcArchivePath) to pull out of srcArchivePath
    * @param targetFile The destination for the file
    * @param uniqueId id used for the temp unpack directory
    * @param unpackDirs receives the temp unpack directories that were used
    * @param raFile the file whose parent directory gets unpacked
    * @throws Exception if there was some error unpacking the file
    */
   public static void extractFileFromArchive(String srcArchivePath,
                                             String srcLogFilePath,
                                             File targetFile,
                                             String uniqueId,
                                             Set<TempUnpackDir> unpackDirs,
                                             RAFile raFile) throws Exception {
       List<String> localCommandsRun = new ArrayList<String>();
       File archive = new File(srcArchivePath);
       if (ArchiveUtils.isGZipTarFile(archive)) {
           // On Windows the archive is read in Java, and no temp unpack directory is created or
           // added to unpackDirs.
           if (Utils.isPlatformWindows()) {
               extractFileFromTgz(srcArchivePath, srcLogFilePath, targetFile);
           } else {
               TempUnpackDir tempUnpackDir = new TempUnpackDir(uniqueId, raFile);
               tempUnpackDir.createLocal();
               String parentInArchive = getParentDir(raFile.getSrcFilePath());
               String commandParam = "tar -xzf " + escapeSpaces(srcArchivePath) + " " +
                                     " -C " + tempUnpackDir.toString() + " " +
                                     escapeSpaces(parentInArchive);
               // commandParam, with its escaped spaces, serves only as the key in
               // localCommandsRun. The command actually run is the argument list built below.
               if (!localCommandsRun.contains(commandParam)) {
                   // Pass the arguments directly to tar so that no shell interprets the paths
                   List<String> localCommand = new ArrayList<String>();
                   localCommand.add("tar");
                   localCommand.add("-xzf");
                   localCommand.add(srcArchivePath.trim());
                   localCommand.add("-C");
                   localCommand.add(tempUnpackDir.toString());
                   // When the file has no parent directory inside the archive, no member is named
                   // and tar unpacks the whole archive.
                   if (!parentInArchive.trim().isEmpty()) {
                       localCommand.add(parentInArchive.trim());
                   }
                   // tar runs with the archive's parent directory as its working directory, and
                   // only its stdout is collected.
                   runLocalCommand(localCommand.toArray(new String[localCommand.size()]),
                                   getParentDir(srcArchivePath));
                   localCommandsRun.add(commandParam);
                   unpackDirs.add(tempUnpackDir);
               }
               // No separator is inserted here, so tempUnpackDir.toString() and srcLogFilePath
               // must between them supply the one that joins them.
               srcLogFilePath = tempUnpackDir.toString() + srcLogFilePath;
               localFileCopy(new File(srcLogFilePath), targetFile);
           }
       } else if (ArchiveUtils.isZipFile(archive)) {
           decompressFileInZipArchive(archive, srcLogFilePath, targetFile);
       }
   }

   /**
    * Chop off the last part of fullPath after the last path separator.
    * Example: pathSep = "\", fullPath = "C:\\Foo\bar\baz" returns "C:\\Foo\bar\"
    * @param fullPath The full path string
    * @param pathSep The path separator; the OS-default one is used if null or empty
    * @return the parent directory of fullPath
    */
   public static String getParentDir(String fullPath, String pathSep) {
       if (fullPath == null || fullPath.length() == 0) {
           return "";
       }
       if (pathSep == null || pathSep.isEmpty()) {
           pathSep = File.separator;
       }
       // Only the given separator is searched, so with the default separator on Windows a
       // '/'-separated path returns "". The result keeps the trailing separator, e.g.
       // "/var/log/x.log" gives "/var/log/".
       int sepLoc = fullPath.lastIndexOf(pathSep);
       if (sepLoc == -1) {
           return "";
       } else {
           return fullPath.substring(0, sepLoc+1);
       }
   }
   
   /**
    * Default method for getParentDir(String, String), using the default path separator ("/" or "\")
    * @param fullPath The full path string
    * @return the parent directory of fullPath
    */
   public static String getParentDir(String fullPath) {
       return getParentDir(fullPath, null);
   }
   
   /**
    * Extract the filename portion of a fully-specified path
    * @param fullPath The full path and filename
    * @return the filename portion of fullPath
    */
   public static String getFileName(String fullPath) {
       if (fullPath == null || fullPath.length() == 0) {
           return "";
       }
       return new File(fullPath).getName();
   }
   
   /**
    * For a given path+file name, extract the leading part of the filename
    * up to the first dot or digit
    * @param fullPath The full path and filename
    * @return the leading part of the filename up to the first dot or digit
    */
   public static String getFileNameWithoutExt(String fullPath) {
       String fileName = getFileName(fullPath);
       // Keeps the leading run of characters that are neither dots nor digits, e.g.
       // "vmkernel.1.gz" gives "vmkernel" and "syslog2.log" gives "syslog". A name that starts
       // with a dot or a digit gives "".
       return getSubStringByRegEx(fileName, "^([^\\.\\d]+)", 0);
   }
   
   /**
    * Extract a subportion of a string. srcStr is sifted through with regEx.
    * Group regExGroup is extracted from the desired Nth match of regEx.
    * @param srcStr The full string to sift through
    * @param regEx The regular expression used to parse srcStr
    * @param regExGroup The group to extract from regEx
    * @param desiredMatchIndex The (1-based) match to stop at
    * @return subportion of srcStr corresponding to regEx/regExGroup combination
    */
   private static String getSubStringByRegEx(String srcStr, String regEx, int regExGroup, int desiredMatchIndex) {
       // desiredMatchIndex 1 stops at the first match, and Integer.MAX_VALUE runs on to the last.
       // With no match the result is "". A match whose group cannot be read (a group that took no
       // part in the match, or an out-of-range index) keeps the previous match's value.
       String retStr = "";
       Pattern regexMatch = Pattern.compile(regEx);
       Matcher matcher = regexMatch.matcher(srcStr);
       int startIdx = 0, endIdx = 0;
       int matchCount = 0;
       while (matcher.find()) {
           matchCount++;
           try {
               startIdx = matcher.start(regExGroup);
               endIdx = matcher.end(regExGroup);
               retStr = srcStr.substring(startIdx, endIdx);
           } catch (Exception e) {
               // Do nothing explicitly here: retStr keeps its previous value
           }
           if (matchCount == desiredMatchIndex) {
               break;
           }
       };
       return retStr;
   }
   
   public static String getSubStringByRegEx(String srcStr, String regEx, int regExGroup) {
       return getSubStringByRegEx(srcStr, regEx, regExGroup, 1);
   }
   
   public static String getLastSubStringByRegEx(String srcStr, String regEx, int regExGroup) {
       return getSubStringByRegEx(srcStr, regEx, regExGroup, Integer.MAX_VALUE);
   }

      
   /**
    * Generate a nicely-formatted, numbered, line-delimited string of the full list of RAFile objects
    * followed by their total size
    * @param raFiles A List of RAFiles to stringify
    * @return formatted String full of the stringified list of RAFile objects
    */
   public static String getFileListStr(List<RAFile> raFiles) {
       StringBuffer retBuff = new StringBuffer(100);
       long totalSizeInBytes = 0;
       for (int i = 0; i < raFiles.size(); i++) {
           totalSizeInBytes += raFiles.get(i).getSizeInBytes();
           retBuff.append(i +  ". " + raFiles.get(i).toDisplayString() + "\n");
       }
       // The digits after the dot are the leftover bytes (0 to 1023) padded to three places, e.g.
       // 1536 bytes prints as "1.512 KB". Entries are numbered from 0.
       retBuff.append("\nTotal Size = " + (totalSizeInBytes / 1024) + "." + 
                      padZeros(Long.toString((totalSizeInBytes % 1024)), 3) + " KB");
       return retBuff.toString();
   }
   
   /**
    * Given an amount of time in milliseconds, convert it to a signed string with days, hours, minutes
    * and seconds.  For example, 10000 converts to "+10.0s", and 60000 converts to "+1m ".
    * @param timeInMillis the time, in milliseconds
    * @return A formatted string describing the amount of time
    */
   public static String formatElapsedTime(long timeInMillis) {
       // Zero gets no sign. Units that are zero are omitted, and seconds appear only when there is
       // a sub-minute remainder, with the milliseconds unpadded. For example, 60000 gives "+1m "
       // with a trailing space, and 90061001 gives "+1d 1h 1m 1.1s".
       if (timeInMillis == 0) return "0";
       String sign = (timeInMillis < 0) ? "-" : "+";
       timeInMillis = Math.abs(timeInMillis);
       long days = (timeInMillis / 86400000L);
       long dayFraction = timeInMillis % 86400000L;
       long hours = (dayFraction / 3600000L);
       long hourFraction = dayFraction % 3600000L;
       long minutes = (hourFraction / 60000L);
       long minuteFraction = hourFraction % 60000L;
       long seconds = (minuteFraction / 1000);
       long secondFraction = minuteFraction % 1000;
       return sign    +
              (days    > 0 ? (days    + "d ")           : "") +
              (hours   > 0 ? (hours   + "h ")           : "") + 
              (minutes > 0 ? (minutes + "m ")           : "") + 
              (minuteFraction > 0 ? (seconds + "." + secondFraction + "s") : "");
   }
   
   /**
    * A convenience wrapper for formatElapsedTime(long), for formatting a Date object
    * @param myDate The date to convert
    * @return formatElapsedTime of myDate
    */
   public static String formatElapsedTime(Date myDate) {
       return formatElapsedTime(myDate.getTime());
   }
   
   /**
    * The values from the supplied Calendar instance are extracted/concatenated in order
    * into a loginsight-manifest-friendly formatted date string:
    * {yyyy-M-d H:m:s}
    * @param c the Calendar object to convert to a formatted string
    * @return a string containing the returned date of c as relates to
    *         the loginsight manifest format.
    */
   public static String formatManifestDate(Calendar c) {
       // Fields are not zero-padded, unlike in the Date overload, and they are read in the
       // Calendar's own time zone.
       String theString =
       c.get(Calendar.YEAR) + "-" +
       // Add 1 because months start at 0
       (c.get(Calendar.MONTH) + 1) + "-" +
       c.get(Calendar.DAY_OF_MONTH) +
       " " + c.get(Calendar.HOUR_OF_DAY) + ":" +
       c.get(Calendar.MINUTE) + ":" +
       c.get(Calendar.SECOND);
       return theString;
   }
   
   /**
    * Formats a date as "yyyy-MM-dd HH:mm:ss" for the LogInsight manifest file
    * @param d the Date to convert to a formatted string
    * @return a string formatted as the LogInsight manifest expects the datetime
    */
   public static String formatManifestDate(Date d) {
       // Uses the JVM default time zone. A new formatter is made on each call because
       // SimpleDateFormat instances are not thread-safe.
       SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       return formatter.format(d);
   }
   
   /**
    * Check whether objArr contains value.
    * 
    * This method simply checks whether any of the objects in objArr has
    * its equals() method return true.  For example, this method could be used with
    * Strings (case sensitive) or Integers by default.  For other data types, the object's
    * equals() method should be overridden appropriately
    * @param objArr The array of objects to check in
    * @param value the value to look for
    * @return true if objArr contains value, false otherwise or if objArr is empty or value is null
    */
   public static boolean arrayContains(Object[] objArr, Object value) {
       if (objArr == null || objArr.length == 0 || value == null) {
           return false;
       }
       // Each element is the receiver of equals(), so every element checked before a match must be
       // non-null.
       for (Object objArrValue : objArr) {
           if (objArrValue.equals(value)) {
               return true;
           }
       }
       return false;
   }
   
   /**
    * Escape whitespace in the given input string, so that the string can be passed to shell.
    * For example, replace
    *  "/home/user/foo bar/yo yo.txt" with
    *  "/home/user/foo\ bar/yo\ yo.txt"
    * @param inputStr The string in which to escape space(s)
    * @return trimmed input string with whitespace escaped.
    */
   public static String escapeSpaces(String inputStr) {
       // Every whitespace character, tabs and newlines included, gets a backslash.
       // quoteReplacement is needed because a bare backslash in a replacement string acts as an
       // escape.
       return inputStr.trim().replaceAll("\\s", java.util.regex.Matcher.quoteReplacement("\\ "));
   }
   
   /**
    * Get the filename (not full path) from a path or URL, e.g.
    * "vmlinux" for "/depot/overhead/vmlinux"
    * @param absPath the absolute path to search for the filename within
    * @return the filename portion of absPath, or null if there is none
    */
   public static String getFilename(String absPath) {
       
       Matcher m = Pattern.compile("[\\.\\w]+$").matcher(absPath);
       
       if (m.find()) {
           return m.group();
       } else {
           return null;
       }
   }
   
   /**
    * Get the parent directory portion of a path,
    * e.g. dir/sub/foo.txt becomes dir/sub/
    * matches everything before the last path separator
    * @param absPath the absolute path to search for the parent
    *        directory within.
    * @return everything before the last path separator in absPath
    */
   public static String getDirectory(String absPath) {
       // Only '/' counts as a separator here, because \/ inside the regex class is an escaped
       // slash, so a path that uses only '\' returns null. The greedy .* makes the match end at
       // the last '/', e.g. "dir/sub/foo.txt" gives "dir/sub/".
       Matcher m = Pattern.compile(".*[\\/]").matcher(absPath);
       if (m.find()) {
           return m.group();
       } else {
           return null;
       }
   }
}
