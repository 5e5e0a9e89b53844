/*
 * Finds log files that match directory and file-name patterns, on local disk, on remote targets or
 * inside tgz and zip bundles, and stages copies of them for parsing. getFileList expands each
 * configured source into location and pattern pairs and calls getMatchingFiles. That method either
 * lists directories directly or gets a bundle's contents as text shaped like tar or unzip
 * listings, produced by a shell command or built in-process, and parseFileList turns those lines
 * into RAFile records. Bundle listings are kept in a static cache keyed by host and path, and are
 * reused only while the bundle's modification time is unchanged. stageLogFiles then copies,
 * extracts or downloads each RAFile into a subdirectory of the configuration's staging directory,
 * turns .gz and .sol files into plain logs, and adds the batch to the manifest, which
 * loadFilesFromManifest reads back.
 */
package com.vmware.vide.vlogbrowser.core.fileops;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.utils.path.RemotePath;
import com.vmware.vide.utils.local.ArchiveUtils;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.model.LocationAndFilePattern;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.ManifestFile;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;
import com.vmware.vide.vlogbrowser.core.parser.SolFileParser;
import com.vmware.vide.vlogbrowser.core.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileManager {
   private static final Logger logger = LoggerFactory
         .getLogger(LogFileManager.class);
   /**
    * Configuration this manager serves; its unique ID names the staging directory, and its config
    * path is passed to every ManifestFile created here.
    */
   protected ConfigParser cfgParser;
   /**
    * Root of all staged copies: LogBrowserConsts.CACHE_DIR plus the configuration's unique ID, so
    * each configuration stages into its own tree.
    */
   protected File stagingDirectory;
   /**
    * Manifest of staged files; set by loadFilesFromManifest, or created on demand at the end of
    * stageLogFiles, which appends each staged batch to it.
    */
   protected ManifestFile mfstFile;

   /**
    * isLocalHost accepts this name only as an exact, case-sensitive match; LOCALHOSTURL below is
    * accepted in any case.
    */
   public static final String LOCALHOST = "Local";
   public static final String LOCALHOSTURL = "localhost";
   public static final String SHELL_EXEC = "/bin/sh";
   public static final String SHELL_CMD_SWITCH = "-c";

   public static final String SHELL_LS_CMD = "ls";
   public static final String SHELL_TAR_CMD = "tar";
   // Regex:
   //
   // [-rwx]+\s+\d+\s+\S+\s+\S+\s+(\d+)\s(\d\d\d\d-\d\d-\d\d\s\d\d:\d\d)\s
   public static final String GNU_LS_PARAMS = " -l --time-style=long-iso ";
   /**
    * The filename group is 3 although GNU_LS_LINE_REGEX holds only two groups, because
    * parseFileList appends a third group for the file name after these leading fields.
    */
   public static final int GNU_LS_LINE_REGEX_FILENAME_GROUP = 3;
   public static final String GNU_LS_LINE_REGEX = "[-rwx]+\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s(\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d)\\s";
   public static final String LONG_ISO_TIMESTAMP = "yyyy-MM-dd HH:mm";
   /**
    * Parse formats that parseFileList tries in order, where the first success wins;
    * SimpleDateFormat keeps mutable state, so every use in this class works on a clone of the
    * shared instance.
    */
   private static final DateFormat LONG_ISO_TIMESTAMP_FORMATS[] = {
         new SimpleDateFormat(LONG_ISO_TIMESTAMP) };

   // Regex:
   //
   // [-rwx]+\s+\d+\s+\S+\s+\S+\s+(\d+)\s(\w\w\w\s\w\w\w\s+\d+\s\d\d:\d\d:\d\d\s\d\d\d\d)\s
   public static final String BUSYBOX_LS_PARAMS = " -lu -e ";
   public static final int BUSYBOX_LS_LINE_REGEX_FILENAME_GROUP = 3;
   public static final String BUSYBOX_LS_LINE_REGEX = "[-rwx]+\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s(\\w\\w\\w\\s\\w\\w\\w\\s+\\d+\\s\\d\\d:\\d\\d:\\d\\d\\s\\d\\d\\d\\d)\\s";
   public static final String BUSYBOX_LS_TIMESTAMP = "EEE MMM d HH:mm:ss yyyy";
   /**
    * Date formats for the busybox-style listing; the long-ISO form is a fallback for date text
    * that does not fit the first pattern.
    */
   private static final DateFormat BUSYBOX_LS_TIMESTAMP_FORMATS[] = {
      new SimpleDateFormat(BUSYBOX_LS_TIMESTAMP),
      new SimpleDateFormat(LONG_ISO_TIMESTAMP) };

   public static final String SHELL_UNZIP_CMD = "unzip";
   public static final String UNZIP_LIST_PARAMS = " -l ";
   public static final String UNZIP_EXTRACT_PARAMS = " ";
   /**
    * Matches the leading size and "MM-dd-yy HH:mm" columns of an "unzip -l" line; group 1 is the
    * size, group 2 the date, and parseFileList appends the name as group 3.
    */
   public static final String UNZIP_LIST_LINE_REGEX = "\\s*(\\d+)\\s+(\\d\\d-\\d\\d-\\d\\d \\d+:\\d\\d)\\s+";
   public static final int UNZIP_LIST_LINE_REGEX_FILENAME_GROUP = 3;
   public static final String UNZIP_LIST_TIMESTAMP = "MM-dd-yy HH:mm";
   private static final DateFormat UNZIP_LIST_TIMESTAMP_FORMATS[] = {
         new SimpleDateFormat(UNZIP_LIST_TIMESTAMP),
         new SimpleDateFormat(LONG_ISO_TIMESTAMP) };

   // Regex:
   //
   // [-rwx]+\s+\S+\s+(\d+)\s(\d\d\d\d-\d\d-\d\d\s\d\d:\d\d(:\d\d)*)\s
   public static final String TGZ_LIST_PARAMS = " -tzvf ";
   public static final String TGZ_EXTRACT_PARAMS = " -xzf ";
   public static final String TGZ_CHANGE_DIR_PARAM = " -C ";
   /**
    * Group 4 because the tar line regex has an optional seconds group, (:\d\d)*, as group 3 ahead
    * of the appended name group.
    */
   public static final int TAR_LINE_REGEX_FILENAME_GROUP = 4;
   public static final String TAR_LINE_REGEX = "[-rwx]+\\s+\\S+\\s+(\\d+)\\s(\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d(:\\d\\d)*)\\s";
   public static final String TAR_TIMESTAMP = "yyyy-MM-dd HH:mm:ss";
   /**
    * The format with seconds is tried first; a listing whose time stops at minutes fails it and is
    * parsed by the long-ISO fallback.
    */
   private static final DateFormat TAR_TIMESTAMP_FORMATS[] = {
         new SimpleDateFormat(TAR_TIMESTAMP),
         new SimpleDateFormat(LONG_ISO_TIMESTAMP) };

   // REMARK (under MacOSX):
   // this is a example for tar -tvzf output
   // -rw-r--r-- 0 user staff 16 Jan 10 2012
   // ./hbrlogs/hostd-20120110-173750.log-0.gz
   public static final String MAC_TAR_LINE_REGEX = "[-rwx]+\\s+\\S+\\s\\S+\\s+\\S+\\s+(\\d+)\\s+(\\S+\\s+\\d+\\s+\\d+[\\:0-9]*)\\s";
   public static final String MAC_TAR_TIMESTAMP1 = "MMM dd HH:mm";
   public static final String MAC_TAR_TIMESTAMP2 = "MMM dd  yyyy";
   /**
    * Tried in order: a time-of-day form, then a year form, then long-ISO; each date is parsed with
    * whichever fits first.
    */
   private static final DateFormat MAC_TAR_TIMESTAMP_FORMATS[] = {
         new SimpleDateFormat(MAC_TAR_TIMESTAMP1),
         new SimpleDateFormat(MAC_TAR_TIMESTAMP2),
         new SimpleDateFormat(LONG_ISO_TIMESTAMP) };
   public static final int MAC_TAR_LINE_REGEX_FILENAME_GROUP = 3;


   /**
    * Only derives the staging directory path; nothing is created on disk until prepareStagingDir
    * or stageLogFiles runs.
    */
   public LogFileManager(ConfigParser cfgParser) throws Exception {
      this.cfgParser = cfgParser;
      String cfgFilePathID = cfgParser.getUniqueID();
      stagingDirectory = new File(LogBrowserConsts.CACHE_DIR, cfgFilePathID);
   }


   /**
    * True for LOCALHOST exactly, or for LOCALHOSTURL in any case, such as "LOCALHOST" or
    * "Localhost"; every other name, including "local", is treated as remote.
    */
   public static boolean isLocalHost(String host) {
      if (host.equals(LOCALHOST) || (host.equalsIgnoreCase(LOCALHOSTURL))) {
         return true;
      } else {
         return false;
      }
   }


   /**
    * Wraps a value in single quotes for /bin/sh and turns each embedded quote into close-quote,
    * escaped quote, reopen; for example a'b becomes 'a'\''b'. The remote commands below apply it
    * twice to nest one quoted string inside a /bin/sh -c argument.
    */
   private static String quoteForShell(String value) {
      return "'" + value.replace("'", "'\\''") + "'";
   }


   /**
    * Copies each RAFile into the staging tree from a local path, a local archive, a remote path or
    * a remote archive, then turns .gz and .sol copies into plain logs and records the staged path
    * on the RAFile. Cancellation marks the remaining files canceled and skips the manifest update.
    * A staging failure marks the file and the monitor canceled and is rethrown with a wrapped
    * message.
    */
   public void stageLogFiles(final List<RAFile> raFiles,
         final IProgressMonitor myMonitor, final BaseLogWorker logWorker)
   throws Exception {

      // Remote unpack commands already issued in this call, so several files from the same archive
      // and directory trigger only one remote extraction.
      List<String> remoteCommandsRun = new ArrayList<String>();
      Set<TempUnpackDir> unpackDirs = new HashSet<TempUnpackDir>();
      // Two units per file, one for the copy or download and one for the step at the loop end,
      // plus two for cleanup and manifest; three files give 8 units.
      myMonitor.beginTask("", raFiles.size() * 2 + 2);

      myMonitor.setTaskName("Copying log files to staging directory");
      boolean isCanceled = false;

      for (RAFile raFile : raFiles) {

         try {
            // Once canceled, every later file is also marked canceled and skipped; the loop keeps
            // running so that each RAFile gets its flag.
            if ((logWorker != null && logWorker.areAllJobsCanceled())
                  || myMonitor.isCanceled()) {
               isCanceled = true;
               raFile.setCanceled(true);
               continue;
            }
            String parentDir = LogFileUtils.getParentDir(raFile
                  .getSrcFilePath());
            // Files are grouped by an MD5 of host plus source directory, so two hosts with the
            // same directory, or two directories holding the same file name, stage into different
            // subdirectories.
            String hashTargetDir = LogFileUtils.computeMD5Hash(raFile
                  .getSrcFileHost() + parentDir);
            String targetDirPath = stagingDirectory.getAbsolutePath()
                  + File.separator + hashTargetDir;
            File targetDir = new File(targetDirPath);
            if (!targetDir.exists()) {
               targetDir.mkdirs();
            }
            File targetFile = new File(targetDirPath + File.separator
                  + raFile.getSrcFileName(false));

            String srcLogFilePath = raFile.getSrcFilePath();
            String srcArchivePath = raFile.getSrcArchivePath();


            // Handle the simple case of local file without archive
            if (isLocalHost(raFile.getSrcFileHost())) {
               // A local source with no archive path is copied directly; otherwise the named
               // member is pulled out of the local archive, and the unpack directory it used is
               // recorded in unpackDirs for removal after the loop.
               if (srcArchivePath == null || srcArchivePath.isEmpty()) {
                  LogFileUtils.localFileCopy(new File(srcLogFilePath),
                        targetFile);
               } else {
                  LogFileUtils.extractFileFromArchive(srcArchivePath,
                        srcLogFilePath, targetFile, cfgParser.getUniqueID(),
                        unpackDirs, raFile);
               }
               // Local copies report their progress unit here; remote downloads report through a
               // SubProgressMonitor of one unit instead.
               myMonitor.worked(1);
            } else /** Handle cases where file is on remote host, not localhost */
            {
               ITarget remoteHost = LogFileUtils.getTarget(raFile
                     .getSrcFileHost());
               // Targets with a shell unpack archives remotely and download the member; targets
               // that offer only a file system download the bundle and extract the member locally.
               if (remoteHost.isSupportSsh())
               {
                  if (srcArchivePath != null && !srcArchivePath.isEmpty()) {
                     // First, unpack archive on remote host, if we haven't
                     // already done so
                     TempUnpackDir tempUnpackDir = new TempUnpackDir(
                           cfgParser.getUniqueID(), raFile);
                     // Creates the temp directory, then runs tar -xzf on the archive into that
                     // directory, limited to the file's parent directory, so only that subtree is
                     // extracted.
                     String unpackCommand = tempUnpackDir.getRemoteCreateCmd()
                           + "; "
                           + SHELL_TAR_CMD
                           + TGZ_EXTRACT_PARAMS
                           + quoteForShell(srcArchivePath)
                           + TGZ_CHANGE_DIR_PARAM
                           + tempUnpackDir.toString()
                           + " "
                           + quoteForShell(LogFileUtils
                                 .getParentDir(raFile.getSrcFilePath(), "/"));
                     // The whole sequence runs as one /bin/sh -c argument, quoted a second time so
                     // the inner quotes survive the outer shell.
                     String remoteCommand = SHELL_EXEC
                           + " "
                           + SHELL_CMD_SWITCH
                           + " "
                           + quoteForShell(unpackCommand);
                     // Identical commands come from the same archive and parent directory; each
                     // one is executed, and its directory queued for deletion, only the first
                     // time.
                     if (!remoteCommandsRun.contains(remoteCommand)) {
                        LogFileUtils.executeCommand(remoteHost, remoteCommand);
                        remoteCommandsRun.add(remoteCommand);
                        unpackDirs.add(tempUnpackDir);
                     }
                     // After extraction the member lives under the temp directory, so the download
                     // path is the temp directory string followed by the member path.
                     srcLogFilePath = tempUnpackDir.toString() + srcLogFilePath;
                  }

                  // Now download the file to the staging directory
                  LogFileUtils.downloadFile(remoteHost,
                        srcLogFilePath,
                        targetFile,
                        new SubProgressMonitor(myMonitor, 1));
               }
               else if (remoteHost.isFileSystemSupported())
               {
                  if (srcArchivePath == null || srcArchivePath.isEmpty())
                  {
                     LogFileUtils.downloadFile(remoteHost,
                        srcLogFilePath,
                        targetFile,
                        new SubProgressMonitor(myMonitor, 1));
                  }
                  else
                  {
                     // Without a shell the bundle is downloaded and the member is extracted from
                     // the local copy, with the same unpack-directory bookkeeping as local
                     // archives.
                     File bundle = LogFileUtils.downloadBundle(remoteHost,
                        srcArchivePath,
                        new SubProgressMonitor(myMonitor, 1));

                     LogFileUtils.extractFileFromArchive(
                        bundle.getAbsolutePath(),
                        srcLogFilePath,
                        targetFile,
                        cfgParser.getUniqueID(),
                        unpackDirs,
                        raFile);
                  }
               }
            }

            // Each branch above is expected to leave a file at targetFile; when none is there,
            // including for a host that supports neither ssh nor a file system, staging fails for
            // this file.
            if (!targetFile.exists()) {
               raFile.setCanceled(true);
               String msg = "Unable to stage a temporary copy of file ''{0}'' for parsing";
               msg = MessageFormat.format(msg, raFile.toDisplayString());
               throw new Exception(msg);
            }

            // Decompress gzipped (.gz) files, decode .sol files
            if (targetFile.getName().endsWith(".gz")) {
               int gzStrIdx = raFile.getSrcFileName(false).indexOf(".gz");
               String gunzipName = raFile.getSrcFileName(false).substring(0,
                     gzStrIdx);
               String gunzipPath = targetDirPath + File.separator + gunzipName;
               try {
                  LogFileUtils.decompressGzipFile(targetFile, gunzipPath);
               } catch (IOException ex) {
                  String message = ex.getMessage();
                  message += ":\n" + targetFile;
                  throw new IOException(message, ex);
               }
               LogFileUtils.deleteDirTree(targetFile);
               targetFile = new File(gunzipPath);
            } else if (targetFile.getName().endsWith(".sol")) {
               String name = raFile.getSrcFileName(false);
               name = name.substring(0, name.lastIndexOf('.'));
               String solLogFileName = name + ".log";
               String solLogFilePath = targetDirPath + File.separator
                     + solLogFileName;
               try {
                  SolFileParser.decode(targetFile, new File(solLogFilePath));
               } catch (Exception e) {
                  String message = e.getMessage();
                  message += ":\n" + targetFile;
                  throw new Exception(message, e);
               }
               LogFileUtils.deleteDirTree(targetFile);
               targetFile = new File(solLogFilePath);
            }
            // Consumers read the staged copy from this path; it is set only when the file was
            // staged and converted without error.
            raFile.setTargetFilePath(targetFile.getAbsolutePath());

         } catch (Exception e) {
            e.printStackTrace();
            LogBrowserPlugin.log(e);
            raFile.setCanceled(true);
            // Canceling the monitor signals callers that share it; the rethrown exception carries
            // the cause's message but not the cause itself.
            myMonitor.setCanceled(true);
            throw new Exception(MessageFormat.format(
                  "Problem staging log files: {0}", e.getMessage()));
         }
         myMonitor.worked(1);
      }

      // Unpack directories from both local and remote extraction are removed here: local ones by a
      // recursive delete, remote ones by rm -rf run on the target looked up by host name.
      try {
         // Go through and remove any temporary unpack directories
         for (TempUnpackDir dir : unpackDirs.toArray(new TempUnpackDir[0])) {
            if (isLocalHost(dir.getSourceFileHost())) {
               LogFileUtils.deleteDirTree(new File(dir.toString()));
            } else {
               ITarget target = LogFileUtils.getTarget(dir.getSourceFileHost());
               LogFileUtils.executeCommand(target, "rm -rf " + dir.toString());
            }
         }

         myMonitor.worked(1);

         // A canceled run returns here, so the manifest is not updated for any file of this call.
         if (isCanceled) {
            return;
         }

         // The manifest is recreated only when it is missing or its file fails
         // ManifestFile.isLegalManifest; otherwise the new files are added to the existing one.
         if (mfstFile == null
               || !ManifestFile.isLegalManifest(mfstFile.getFile())) {
            mfstFile = new ManifestFile(stagingDirectory.getCanonicalPath(),
                  cfgParser.getConfigFilePath(), false);
         }
         myMonitor.worked(1);
         mfstFile.addRAFiles(raFiles);
      } finally {
         myMonitor.done();
      }
   }


   /**
    * With forceReload the whole staging tree is deleted first, and an error is raised if it still
    * exists; in both cases the directory is then created if needed.
    */
   public void prepareStagingDir(boolean forceReload) throws Exception {
      if (forceReload) {
         LogFileUtils.deleteDirTree(stagingDirectory);
         if (stagingDirectory.exists()) {
            throw new Exception(MessageFormat.format(
                  "Cannot remove old temp directory to make room for new one: ''{0}''.",
                  stagingDirectory.getAbsolutePath()));
         }
      }
      // mkdirs returns false for a directory that already exists, so success is judged by exists()
      // afterwards rather than by its result.
      stagingDirectory.mkdirs();
      if (!stagingDirectory.exists()) {
         throw new Exception(MessageFormat.format(
               "Cannot create temp directory ''{0}''.",
               stagingDirectory.getAbsolutePath()));
      }
   }


   /**
    * Binds mfstFile to the staging directory and configuration; when the stored list is not valid,
    * the manifest is reinitialized before its list is returned.
    */
   public List<RAFile> loadFilesFromManifest() throws IOException, Exception {
      mfstFile = new ManifestFile(stagingDirectory.getCanonicalPath(),
            cfgParser.getConfigFilePath(), false);
      if (!mfstFile.isValidFileList()) {
         mfstFile.initNewManifestFile(cfgParser.getConfigFilePath());
      }
      return mfstFile.getFileList();
   }


   /**
    * Builds the full list of source log files for the configuration: each source ID is expanded
    * into directory and pattern pairs, matched, de-duplicated and sorted by the system type's sort
    * method. Throws FileNotFoundException as soon as a source yields no files.
    */
   public List<RAFile> getFileList() throws Exception {

      List<RAFile> raFiles = new ArrayList<RAFile>();

      for (String srcID : cfgParser.getSourceIDs()) {
         // The parts are host, archive path (null when the source is not an archive) and one or
         // more parent directories; a null result means the ID could not be split.
         String[] srcIDparts = ConfigParser.splitSourceID(srcID);
         if (srcIDparts == null) {
            throw new IllegalArgumentException(MessageFormat.format(
                  "Invalid srcID ''{0}''", srcID));
         }
         String host = srcIDparts[0];
         String archiveFilepath = srcIDparts[1];
         String parentDir = srcIDparts[2];
         String[] fileRegExArr = cfgParser.getFileRegExesInSrc(srcID);
         LogSystemType systemType = cfgParser.getSystemType();
         boolean fileSeqNumIsDescending = systemType.isFileNumDescending();

         List<LocationAndFilePattern> listOfLocationAndPattern = new ArrayList<LocationAndFilePattern>();
         for (String fileRegEx : fileRegExArr) {
            // Directories are separated by '|', and every pattern is paired with every directory,
            // so two patterns and "a|b" give four pairs.
            for (String path : parentDir.split("\\|")) {
               listOfLocationAndPattern.add(new LocationAndFilePattern(path,
                     fileRegEx));
            }
         }

         // get a map location and files
         Map<LocationAndFilePattern, List<RAFile>> map = getMatchingFiles(host,
               archiveFilepath, listOfLocationAndPattern,
               fileSeqNumIsDescending, null);

         // Flatten to a single list
         Set<RAFile> set = new LinkedHashSet<RAFile>();
         // A file matched by several pairs is kept once, as judged by RAFile equality, in the
         // order the map's values yield it; the sort below sets the final order.
         for (List<RAFile> listFiles : map.values()) {
            for (RAFile raFile : listFiles) {
               set.add(raFile);
            }
         }

         // Tell the user if it looks like there are no files to
         // load.
         if (set.size() == 0) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("No log files ");
            if (archiveFilepath != null) {
               errorMessage.append("in archive ");
               errorMessage.append(archiveFilepath);
            } else {
               errorMessage.append("on host ");
               errorMessage.append(host);
            }
            errorMessage.append(" matching pattern");
            if (listOfLocationAndPattern.size() > 1) {
               errorMessage.append("s:\n");
            } else {
               errorMessage.append(":\n");
            }
            for (int k = 0; k < listOfLocationAndPattern.size(); k++) {
               LocationAndFilePattern lfp = listOfLocationAndPattern.get(k);
               String dir = lfp.getDirectory();
               errorMessage.append(dir);
               // Adds "/" between directory and pattern unless the directory already ends with a
               // separator, so "/var/log" and "hostd.*" print as "/var/log/hostd.*".
               if (dir == null ||
                     (!dir.endsWith("/") && !dir.endsWith("\\"))) {
                  errorMessage.append("/");
               }
               errorMessage.append(lfp.getRegex());
               errorMessage.append("\n");
            }
            throw new FileNotFoundException(errorMessage.toString());
         }

         // raFiles collects all sources, and the sort runs on the whole accumulated list after
         // each source is added, so the final order spans all sources.
         raFiles.addAll(set);
         // Time sorting compares source timestamps, Filename sorting compares names without the
         // path, and any other method uses RAFile's natural order.
         if (systemType.getSortMethod() == LogSystemType.SortMethod.Time) {
            Comparator<RAFile> comp = new Comparator<RAFile>() {

               @Override
               public int compare(RAFile f1, RAFile f2) {
                  Date date1 = f1.getSrcFileTimestamp();
                  Date date2 = f2.getSrcFileTimestamp();
                  return date1.compareTo(date2);
               }
            };
            Collections.sort(raFiles, comp);
         } else if (systemType.getSortMethod() == LogSystemType.SortMethod.Filename) {
            Comparator<RAFile> comp = new Comparator<RAFile>() {

               @Override
               public int compare(RAFile f1, RAFile f2) {
                  String name1 = f1.getSrcFileName(false);
                  String name2 = f2.getSrcFileName(false);
                  return name1.compareTo(name2);
               }
            };
            Collections.sort(raFiles, comp);
         } else {
            Collections.sort(raFiles);
         }
      }

      return raFiles;
   }


   /**
    * Walks from the end of the list, summing sizes until the sum passes limitMB mebibytes, and
    * returns the tail from that file on; the file that crosses the limit is included. Gzipped
    * files count ten times their size, and the returned sublist is a view of fileList.
    */
   public List<RAFile> trimFileList(final List<RAFile> fileList, int limitMB) {
      long size = 0L;
      // Widened to long before multiplying by 0x100000 (1048576), so large megabyte limits do not
      // overflow int.
      long limit = ((long) limitMB) * 0x100000L;

      for (int indx = fileList.size() - 1; indx >= 0; indx--) {
         RAFile f = fileList.get(indx);

         if ((f.getSrcFileName(false)).endsWith(".gz")) {
            size += (f.getSizeInBytes() * 10);
         } else {
            size += f.getSizeInBytes();
         }

         // Example with limitMB 1: the last file, plain and 600000 bytes, gives 600000; the one
         // before it, gzipped and 50000 bytes, adds 500000 for 1100000, which exceeds 1048576, so
         // the sublist starts at that gzipped file.
         if (size > limit) {
            return fileList.subList(indx, fileList.size());
         }
      }

      // Reached when the whole list fits, including an empty list, and then the list itself is
      // returned.
      return fileList;
   }

   // Used to cache the file list from an archive (zip or tarball)
   // If the lastModifiedTime has not changed, then the cached file list is
   // likely still valid
   private static class CachedArchiveInfo {

      private String filePath = null;
      private boolean isZipFile = false;
      /**
       * Modification time at which the listing was taken; a lookup reuses the entry only when the
       * archive's current time equals this value.
       */
      private long lastModifiedTime = 0;
      /**
       * The listing, already split into lines, in tar or unzip text shape as isZipFile tells.
       */
      private String[] contentListLines = null;

      public String getFilePath() {
         return filePath;
      }


      public void setFilePath(String filePath) {
         this.filePath = filePath;
      }


      public boolean isZipFile() {
         return isZipFile;
      }


      public void setZipFile(boolean isZipFile) {
         this.isZipFile = isZipFile;
      }


      public long getLastModifiedTime() {
         return lastModifiedTime;
      }


      public void setLastModifiedTime(long lastModifiedTime) {
         this.lastModifiedTime = lastModifiedTime;
      }


      public String[] getContentListLines() {
         return contentListLines;
      }


      public void setContentListLines(String[] contentListLines) {
         this.contentListLines = contentListLines;
      }
   }

   /**
    * Shared by all instances and threads and keyed by host name followed by archive path; every
    * access in this class is synchronized on the map itself.
    */
   private static Map<String, CachedArchiveInfo> archivePathToCacheInfoMap =
      new HashMap<String, CachedArchiveInfo>();


   /**
    * Renders a zip's entries as lines shaped like tar verbose output, with fixed permissions,
    * owner and timestamp text and each entry's size and name; an IOException ends the listing with
    * the lines written so far.
    */
   private static CommandData getTarFileListFromZip(File archive) {

      CommandData cmdResult = new CommandData();
      ZipFile zFile = null;

      StringBuilder sb = new StringBuilder();
      try {
         zFile = new ZipFile(archive);
         Enumeration<?> e = zFile.getEntries();
         while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            String name = ze.getName();
            sb.append("-r--r--r-- root/root  ");
            sb.append(ze.getSize());
            sb.append(" 2011-11-11 00:00:00 ");
            sb.append(name);
            sb.append("\n");
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (zFile != null) {
            try {
               zFile.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      cmdResult.setOutput(sb.toString());
      return cmdResult;
   }

   /**
    * Builds text shaped like "unzip -l" output. The header lines match no line regex and are
    * skipped when parsed. The return code is 0 unless an IOException stops the listing, which
    * leaves only the lines written so far.
    */
   private static CommandData getUnzipFileListFromZip(File archive) {
      CommandData cmdResult = new CommandData();
      cmdResult.setReturnCode(0);
      ZipFile zFile = null;

      StringBuilder sb = new StringBuilder(2048);
      sb.append("Archive: ");
      sb.append(archive.getName());
      sb.append("\n");
      sb.append("Length     Date   Time    Name\n--------    ----   ----    ----\n");
      try {
         zFile = new ZipFile(archive);
         Enumeration<?> e = zFile.getEntries();
         while (e.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            String name = ze.getName();
            sb.append(" ");
            sb.append(ze.getSize());
            sb.append(" ");
            // The shared format is cloned because SimpleDateFormat keeps mutable state and this
            // static method can run on several threads.
            sb.append(((DateFormat) UNZIP_LIST_TIMESTAMP_FORMATS[0].clone()).format(
                  new Date(ze.getTime())));
            sb.append(" ");
            // Backslashes become '/', so entry names line up with the '/'-based directories in the
            // parse regexes.
            sb.append(name.replace("\\", "/"));
            sb.append("\n");
         }
      } catch (IOException e) {
         e.printStackTrace();
         cmdResult.setReturnCode(1);
      } finally {
         if (zFile != null) {
            try {
               zFile.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      cmdResult.setOutput(sb.toString());
      return cmdResult;
   }


   /* getMatchingFiles
    *
    *    get list of files matching `host` `remote directory` `fileRegExp`
    *
    *    If archiveFilepath is specified, only returns files that match
    *    directory and fileRegExp AND are contained within the specified
    *    archive (tgz or zip).
    *
    *    OTHERWISE, if archiveFilepath is null, will find files on local disk
    *    that match the given directory/fileRegExp string.
    *
    *    Given fileSeqNumIsDescending param, the seqNum property of
    *    the RAFile is inverted if TRUE, for correct sorting during analysis.
    */
   @Deprecated
   public static Map<LocationAndFilePattern, List<RAFile>> getMatchingFiles(
         String host, String archiveFilepath,
         List<LocationAndFilePattern> listOfLocationAndPattern,
         boolean fileSeqNumIsDescending)
               throws Exception {

      /*
       * 2 kinds of results supported: either we found a list of files and a
       * tarfile stream to look in for them OR we just found a list of files to
       * read from directly
       */

      boolean isRemoteESXi = false;
      // Local detection here is by name only; a target registered with type "localhost" is also
      // handled by the local branch below.
      boolean isLocalhost = isLocalHost(host);
      boolean isZipFile = false;
      long archiveLastModified = 0;
      boolean isMacLocalhost = isLocalhost && Utils.isPlatformMac();
      logger.info("getMatchingFiles isLocahost={} isMac={}",
         isLocalhost,
         Utils.isPlatformMac());

      String[] fileListLines = null;
      
      ITarget remoteTarget = LogFileUtils.getTarget(host);
      
      if (isLocalhost
            || (remoteTarget != null && "localhost".equals(remoteTarget
                  .getTargetType()))) 
      {
         // Without an archive, each pair is matched against the local disk and the result is
         // returned directly.
         if (archiveFilepath == null) {
            // No tar/zip, local files only
            Map<LocationAndFilePattern, List<RAFile>> map =
               new HashMap<LocationAndFilePattern, List<RAFile>>();
            for (LocationAndFilePattern locationAndPattern : listOfLocationAndPattern) {
               String fileRegEx = locationAndPattern.getRegex();
               String parentDir = locationAndPattern.getDirectory();
               List<RAFile> raFiles = getLocalMatchingFiles(parentDir,
                     fileRegEx, fileSeqNumIsDescending);
               map.put(locationAndPattern, raFiles);
            }
            return map;
         } else {
            // Working with a local archive

            File archiveFile = new File(archiveFilepath);
            // lastModified is 0 for a missing file; the cached listing is reused only while this
            // value equals the cached one.
            archiveLastModified = archiveFile.lastModified();

            String cacheKey = host + archiveFilepath;
            CachedArchiveInfo cachedArchiveInfo = null;
            synchronized (archivePathToCacheInfoMap) {
               cachedArchiveInfo = archivePathToCacheInfoMap.get(cacheKey);
            }
            // Use a cached version of the file list, if available
            if (cachedArchiveInfo != null
                  && cachedArchiveInfo.getLastModifiedTime() == archiveLastModified) {
               // On a cache hit both the lines and the zip flag come from the earlier listing, so
               // the archive is not read again.
               fileListLines = cachedArchiveInfo.getContentListLines();
               isZipFile = cachedArchiveInfo.isZipFile();
            } else {
               if (ArchiveUtils.isGZipTarFile(archiveFile)) {
                  logger.info("Extracting file list from tgz={}",
                     archiveFilepath);
                  isZipFile = false;
                  // On Windows the tgz listing is built in-process from the archive; other
                  // platforms run tar through /bin/sh.
                  if (Utils.isPlatformWindows()) {
                     String listAsString = getLocalFileListFromTar(archiveFilepath);
                     fileListLines = listAsString.split("\n");
                  } else {
                     String commandParam = SHELL_TAR_CMD + TGZ_LIST_PARAMS
                           + quoteForShell(archiveFilepath);
                     String[] localCommand = new String[] {
                           SHELL_EXEC, SHELL_CMD_SWITCH, commandParam };
                     CommandData cmdResult = LogFileUtils.runLocalCommand(
                           localCommand, "/");

                     if (cmdResult.getReturnCode() == 0) {
                        fileListLines =
                              cmdResult.getOutput().split("\n");
                     }
                  }
               } else if (ArchiveUtils.isZipFile(archiveFile)) {
                  logger.info("Extracting file list from zip={}",
                     archiveFilepath);

                  isZipFile = true;
                  // Zip listings are always built in-process, and a failed read raises IOException
                  // instead of giving an empty result.
                  CommandData cmdResult = getUnzipFileListFromZip(archiveFile);
                  if (cmdResult.getReturnCode() == 0) {
                     fileListLines =
                        cmdResult.getOutput().split("\n");
                  } else {
                     throw new IOException("Cannot read zip archive " + archiveFilepath);
                  }

               } else {
                  String message = MessageFormat.format(
                        "Archive {0} is an unknown or unsupported format",
                        archiveFilepath);
                  throw new Exception(message);
               }


               // The entry stores the archive's modification time as read again at this point.
               synchronized (archivePathToCacheInfoMap) {
                  // Save this info into the cache
                  cachedArchiveInfo = new CachedArchiveInfo();
                  cachedArchiveInfo.setContentListLines(fileListLines);
                  cachedArchiveInfo.setFilePath(archiveFilepath);
                  cachedArchiveInfo.setZipFile(isZipFile);
                  cachedArchiveInfo.setLastModifiedTime(archiveFile
                        .lastModified());
                  archivePathToCacheInfoMap.put(cacheKey, cachedArchiveInfo);
               }
            }
            // fall thru for archives in localhost
         }
      }
      else
      {
         // A non-local host must resolve to a target; without an archive, its directories are
         // listed through the target's file API.
         if (remoteTarget == null) {
            throw new IOException("host " + host + " is not available");
         }
         if (archiveFilepath == null) {
            return getMatchingFilesForRemoteTarget(remoteTarget,
                  listOfLocationAndPattern, fileSeqNumIsDescending);
         }
         // Find the last modified time of the archive, for caching
         // purposes, if it's not local host
         try
         {
            // A failure here only affects caching: archiveLastModified stays 0, and the listing is
            // not stored.
            ITargetFile remoteFile = remoteTarget.getTargetFile(
                  archiveFilepath, null);
            if (remoteFile != null)
            {
               archiveLastModified = remoteFile.lastModified();
            }
         }
         catch (Exception e)
         {
            logger.error(
               "Exception trying to fetch information on remote archive",
               e);
         }

         String cacheKey = host + archiveFilepath;
         CachedArchiveInfo cachedArchiveInfo = null;
         // Require a *valid* last modified time to save this
         // info
         synchronized (archivePathToCacheInfoMap) {
            cachedArchiveInfo = archivePathToCacheInfoMap.get(cacheKey);
         }
         // Use a cached version of the file list, if available
         if (cachedArchiveInfo != null
               && cachedArchiveInfo.getLastModifiedTime() == archiveLastModified) {
            fileListLines = cachedArchiveInfo.getContentListLines();
            isZipFile = cachedArchiveInfo.isZipFile();
         } else {
            // On a cache miss the listing needs a shell on the target; the kind is chosen by the
            // path's ending, "tgz" or "zip", ignoring case.
            if (!remoteTarget.isSupportSsh())
            {
               throw new Exception(
                     "Remote target "
                           + host
                           + " does not support ssh.  There is no way to gather the file list of the archive.");
            }
            isRemoteESXi = remoteTarget.isVisor();
            if (archiveFilepath.toLowerCase().endsWith("tgz"))
            {
               isZipFile = false;
               String remoteCommand = SHELL_EXEC + " " + SHELL_CMD_SWITCH
                     + " " + quoteForShell(SHELL_TAR_CMD + TGZ_LIST_PARAMS
                     + quoteForShell(archiveFilepath));
               CommandData cmdResult = LogFileUtils.executeCommand(
                     remoteTarget, remoteCommand);
               if (cmdResult.getReturnCode() == 0)
               {
                  fileListLines =
                     cmdResult.getOutput().split( "\n");
               }
            }
            else if (archiveFilepath.toLowerCase().endsWith("zip"))
            {
               isZipFile = true;
               String remoteCommand = SHELL_EXEC + " " + SHELL_CMD_SWITCH
                     + " " + quoteForShell(SHELL_UNZIP_CMD + UNZIP_LIST_PARAMS
                     + quoteForShell(archiveFilepath));
               CommandData cmdResult = LogFileUtils.executeCommand(
                     remoteTarget, remoteCommand);
               if (cmdResult.getReturnCode() == 0)
               {
                  fileListLines =
                     cmdResult.getOutput().split( "\n");
               }
            }
            // Only a known modification time is cached, since 0 could not tell a changed archive
            // from an unchanged one.
            if (archiveLastModified != 0)
            {
               synchronized (archivePathToCacheInfoMap)
               {
                  // Save this info into the cache
                  cachedArchiveInfo = new CachedArchiveInfo();
                  cachedArchiveInfo.setContentListLines(fileListLines);
                  cachedArchiveInfo.setFilePath(archiveFilepath);
                  cachedArchiveInfo.setZipFile(isZipFile);
                  cachedArchiveInfo.setLastModifiedTime(
                        archiveLastModified);
                  archivePathToCacheInfoMap.put(cacheKey, cachedArchiveInfo);
               }
            }
         }
      }

      // Process the file list
      // Find RegEx matches for files, within the given directory
      // Save away the RAFiles in the correct order
      if (fileListLines != null) {

         Map<LocationAndFilePattern, List<RAFile>> map =
            new HashMap<LocationAndFilePattern, List<RAFile>>();

         // Every pair is parsed against the same listing lines, so one archive read serves all
         // patterns.
         for (LocationAndFilePattern locationAndFilePattern : listOfLocationAndPattern) {

            String fileRegEx = locationAndFilePattern.getRegex();
            String parentDir = locationAndFilePattern.getDirectory();

            List<RAFile> raFiles = parseFileList(host, archiveFilepath,
                  parentDir, fileRegEx, fileListLines,
                  fileSeqNumIsDescending, isRemoteESXi, isMacLocalhost,
                  isZipFile);

            map.put(locationAndFilePattern, raFiles);
         }
         return map;
      }
      else
      {
         // Build empty map
         Map<LocationAndFilePattern, List<RAFile>> map =
            new HashMap<LocationAndFilePattern, List<RAFile>>();
         // With no listing, because the archive kind was not recognized or the command failed,
         // each pair maps to an empty list so callers find every key.
         for (LocationAndFilePattern pairDirectoryRegex : listOfLocationAndPattern) {
            map.put(pairDirectoryRegex, new ArrayList<RAFile>());
         }
         return map;
      }
   }

   /**
    * Lists files on a remote target through its file API rather than a shell. A pair's directory
    * may name a single file, which is taken as it is, or a directory whose entries are kept when
    * their last path segment matches the pattern. Pairs whose directory cannot be fetched or does
    * not exist are left out of the returned map.
    */
   private static Map<LocationAndFilePattern, List<RAFile>>
   getMatchingFilesForRemoteTarget(
         ITarget remoteTarget,
         List<LocationAndFilePattern> listOfLocationAndPattern,
         boolean fileSeqNumIsDescending)
      throws Exception
   {
      // Connects on demand, passing null to the target's own connect method.
      if (!remoteTarget.isConnected())
      {
         remoteTarget.connect(null);
      }
      // the files are recorded under the target's name, by which staging looks the target up
      String host = remoteTarget.getName();

      // Paths are built with a backslash separator only for targets of type "windows".
      char separator =
         "windows".equals(remoteTarget.getTargetType()) ? '\\' :
         '/';
      Map<String, ITargetFile[]> mapCacheFiles =
         new HashMap<String, ITargetFile[]>();
      Map<LocationAndFilePattern, List<RAFile>> mapResult =
         new HashMap<LocationAndFilePattern, List<RAFile>>();
      for (LocationAndFilePattern pairDirectoryRegex : listOfLocationAndPattern)
      {
         String fileRegEx = pairDirectoryRegex.getRegex();
         String parentDir = pairDirectoryRegex.getDirectory();
         // The pattern must match from the start of the name and may be followed by any run of
         // non-space characters, so "hostd" matches "hostd-3.log" but not "old-hostd.log".
         Pattern pt = Pattern.compile(fileRegEx + "\\S*$");
         ITargetFile tf;
         try
         {
            tf = remoteTarget.getTargetFile(parentDir, null);
         }
         catch (Exception e)
         {
            continue; // if we fail just pass
         }
         if (tf == null || !tf.exists())
         {
            continue;
         }
         // A directory path that is in fact a file yields that one file, without checking the
         // pattern.
         if (tf.isFile())
         {
            List<RAFile> raFiles = new ArrayList<RAFile>(1);
            IPath p = new RemotePath(tf);
            RAFile newRAFile = new RAFile();
            Date date = new Date(tf.lastModified());
            newRAFile.setSrcFileTimestamp(date);
            StringBuilder sb = new StringBuilder(p.toOSString());
            newRAFile.setSrcFilePath(sb.toString());
            newRAFile.setSrcFileHost(host);
            newRAFile.setSrcSeparator(separator);
            // Sizes are cast to int, as RAFile stores them.
            newRAFile.setSizeInBytes((int) tf.length());
            newRAFile.setSeqNumInvertedForSort(fileSeqNumIsDescending);
            newRAFile.setSrcArchivePath(null);
            raFiles.add(newRAFile);
            mapResult.put(pairDirectoryRegex, raFiles);
         }
         else
         {
            // Listings are cached per directory for this call, so several patterns on the same
            // directory list it only once.
            ITargetFile[] filelist = mapCacheFiles.get(parentDir);
            if (filelist == null)
            {
               filelist = tf.listFiles(null);
               mapCacheFiles.put(parentDir, filelist);
            }

            List<RAFile> raFiles = new ArrayList<RAFile>();
            for (ITargetFile f : filelist)
            {
               IPath p = new RemotePath(f);
               Matcher m = pt.matcher(p.lastSegment());
               if (!m.matches())
               {
                  continue;
               }
               RAFile newRAFile = new RAFile();
               Date date = new Date(f.lastModified());
               newRAFile.setSrcFileTimestamp(date);
               // The path is the directory text followed directly by the name, with no separator
               // inserted, so the directory is expected to end with one.
               StringBuilder sb = new StringBuilder(parentDir);
               sb.append(p.lastSegment());
               newRAFile.setSrcFilePath(sb.toString());
               newRAFile.setSrcFileHost(host);
               newRAFile.setSrcSeparator(separator);
               newRAFile.setSizeInBytes((int) f.length());
               newRAFile.setSeqNumInvertedForSort(fileSeqNumIsDescending);
               newRAFile.setSrcArchivePath(null);
               raFiles.add(newRAFile);
            }
            mapResult.put(pairDirectoryRegex, raFiles);
         }
      }

      return mapResult;
   }

   /**
    * Scans one local directory, or takes a single local file, and returns an RAFile for each
    * regular file whose name contains a match for fileRegEx. A null or missing path gives an empty
    * list, and exceptions during the scan are printed and swallowed.
    */
   private static List<RAFile> getLocalMatchingFiles(String parentDir,
         String fileRegEx, boolean fileSeqNumIsDescending) {
      List<RAFile> raFiles = new ArrayList<RAFile>();

      // find matching files in local dir
      File[] fileArr = new File[0];
      final Pattern namePattern = Pattern.compile(fileRegEx);
      try {
         if (parentDir != null) {
            File file = new File(parentDir);
            if (file.exists()) {
               if (file.isDirectory()) {

                  FileFilter fileFilter = new FileFilter() {

                     @Override
                     public boolean accept(File path) {
                        Matcher myMatcher = namePattern.matcher(path.getName());
                        // find() accepts a match anywhere in the name, so "log" selects "syslog.1"
                        // as well as "log.0"; subdirectories are never returned.
                        if (path.isFile() && myMatcher.find()) {
                           return true;
                        } else {
                           return false;
                        }
                     }
                  };
                  // this is the traversal.
                  fileArr = file.listFiles(fileFilter);
               } else if (file.isFile()) {
                  // A path that names a file is taken whatever its name is.
                  fileArr = new File[] { file };
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      for (File file : fileArr) {
         RAFile newRAFile = new RAFile();
         newRAFile.setSrcFileTimestamp(new Date(file.lastModified()));
         newRAFile.setSrcFilePath(file.getAbsolutePath());
         // Recorded under LOCALHOSTURL, which isLocalHost accepts, so stageLogFiles copies these
         // files straight from disk.
         newRAFile.setSrcFileHost(LOCALHOSTURL);
         newRAFile.setSrcSeparator(File.separatorChar);
         newRAFile.setSizeInBytes((int) file.length());
         newRAFile.setSeqNumInvertedForSort(fileSeqNumIsDescending);
         raFiles.add(newRAFile);
      }
      return raFiles;
   }



   /**
    * Streams a gzipped tar archive and assigns each non-directory entry to the first pair whose
    * quoted directory followed by its pattern is found in the entry name; later pairs are not
    * tried for that entry. A pair gets a map key only once the scan reaches it for some entry, so
    * pairs never reached can be missing from the result.
    */
   private static Map<LocationAndFilePattern, List<RAFile>> getLocalFilesFromTar(
         String archiveFilepath,
         List<LocationAndFilePattern> listOfLocationAndPattern,
         boolean fileSeqNumIsDescending) throws Exception {

      // Set up the archive as an InputStream
      GZIPInputStream gis = new GZIPInputStream(new FileInputStream(new File(
            archiveFilepath)));

      // Translate to a tarInStrm format from the gis
      TarInputStream tarInStrm = new TarInputStream(gis);

      // Grab the first entry in the tarInputStream
      TarEntry tarEntry = tarInStrm.getNextEntry();

      // For each name/regex pair, need a list of files that match the regex
      Map<LocationAndFilePattern, List<RAFile>> mapResult =
         new HashMap<LocationAndFilePattern, List<RAFile>>();

      // While we have an entry to play with
      while (null != tarEntry) {
         if (tarEntry.isDirectory()) {
            // Ignore directories
         } else {

            // For each file specified in the file list, test whether the
            // current file matches the string; the first match wins
            for (LocationAndFilePattern locationAndPattern : listOfLocationAndPattern) {
               String fileRegEx = locationAndPattern.getRegex();
               String parentDir = locationAndPattern.getDirectory();
               List<RAFile> raFiles = mapResult.get(locationAndPattern);
               if (null == raFiles) {
                  raFiles = new ArrayList<RAFile>();
                  mapResult.put(locationAndPattern, raFiles);
               }

               // Compile the dir + regEx string
               String quotedParentDir = Pattern.quote(parentDir);
               // The directory is quoted so its characters match literally, while the pattern
               // keeps its regex meaning.
               String newPattern = quotedParentDir + fileRegEx;
               Pattern dirFilePattern = Pattern.compile(newPattern);

               // does the tar entry match it?
               Matcher dirFileMatcher = dirFilePattern.matcher(tarEntry
                     .getName());

               if (dirFileMatcher.find()) {
                  RAFile newRAFile = new RAFile();
                  newRAFile.setSrcFileTimestamp(tarEntry.getModTime());
                  newRAFile.setSrcFilePath(tarEntry.getName());
                  newRAFile.setSrcFileHost(LOCALHOSTURL);
                  newRAFile.setSrcSeparator(File.separatorChar);
                  newRAFile.setSizeInBytes((int) tarEntry.getSize());
                  newRAFile.setSeqNumInvertedForSort(fileSeqNumIsDescending);
                  newRAFile.setSrcArchivePath(archiveFilepath);
                  raFiles.add(newRAFile);
                  break;
               }
            }
         }

         // get the next tarEntry from the tarInStrm, make sure you catch
         // this!
         try {
            tarEntry = tarInStrm.getNextEntry();
         } catch (IOException ioe) {
            System.err.println("Caught an I/O exception: " + ioe.getMessage());
            throw new Exception(
                  "Tar file entry unreadable. Try re-creating the vm-support log without core files using 'vm-support -n'... "
                        + ioe.getMessage());
         }
      }

      // close the tarInputStream
      tarInStrm.close();

      return (mapResult);
   }

   // Return a string that replicates what "tar -tvzf " produces
   private static String getLocalFileListFromTar(String archiveFilepath)
         throws Exception {

      // Each non-directory entry becomes one line in the TAR_LINE_REGEX shape: the fixed
      // "-rwxrwxrwx", user/group, size, a "yyyy-MM-dd HH:mm:ss" time and the name. An unreadable
      // entry raises an exception that carries the I/O message.
      StringBuilder sb = new StringBuilder(2048);

      // The underlying file stream is closed in the finally block, also when reading an entry
      // fails.
      FileInputStream fis = new FileInputStream(new File(
            archiveFilepath));
      try {
      // Set up the archive as an InputStream
      GZIPInputStream gis = new GZIPInputStream(fis);

      // Translate to a tarInStrm format from the gis
      TarInputStream tarInStrm = new TarInputStream(gis);

      // Grab the first entry in the tarInputStream
      TarEntry tarEntry = tarInStrm.getNextEntry();

      Map<LocationAndFilePattern, List<RAFile>> mapResult =
         new HashMap<LocationAndFilePattern, List<RAFile>>();

      // While we have an entry to play with
      while (null != tarEntry) {
         if (tarEntry.isDirectory()) {
            // Ignore directories
         } else {
            sb.append("-rwxrwxrwx ");
            sb.append(tarEntry.getUserName());
            sb.append("/");
            sb.append(tarEntry.getGroupName());
            sb.append(" ");
            sb.append(Long.toString(tarEntry.getSize()));
            sb.append(" ");
            // The time is written with seconds, so the first tar format in parseFileList parses
            // it.
            sb.append(((DateFormat) TAR_TIMESTAMP_FORMATS[0].clone()).format(tarEntry.getModTime()));
            sb.append(" ");
            sb.append(tarEntry.getName());
            sb.append("\n");
         }

         // get the next tarEntry from the tarInStrm, make sure you catch
         // this!
         try {
            tarEntry = tarInStrm.getNextEntry();
         } catch (IOException ioe) {
            logger.error("Caught an I/O exception while parsing tar: "
                  + ioe.getMessage(), ioe);
            throw new Exception(
                  "Tar file entry unreadable. Try re-creating the vm-support log without core files using 'vm-support -n'... "
                        + ioe.getMessage());
         }
      }

      // close the tarInputStream
      tarInStrm.close();
      } finally {
         fis.close();
      }

      return (sb.toString());
   }


   /*
    *
    * parseFileList
    *
    * For a given String showing a list of files (output from tar or unzip)
    * parse it into a list of RAFile objects
    *
    * Skips over any lines in fileListStr that do not match
    * the expected output format for that archive
    */
   public static List<RAFile> parseFileList(
         String host,
         String archiveFilepath,
         String parentDir,
         String fileRegEx,
         String fileListStr,
         boolean fileSeqNumIsDescending,
         boolean isRemoteESXi,
         boolean isLocalhostMacintosh,
         boolean isZipFile)
      throws Exception
   {
      // Splits the text at newlines and parses the resulting lines with the array form below.
      String[] fileListLines = fileListStr.split("\n");
      return parseFileList(host,
            archiveFilepath,
            parentDir,
            fileRegEx,
            fileListLines,
            fileSeqNumIsDescending,
            isRemoteESXi,
            isLocalhostMacintosh,
            isZipFile);
   }


   /*
    *
    * parseFileList (helper function)
    *
    * For a given list of files (output from tar or unzip)
    * parse it into a list of RAFile objects
    *
    * Skips over any lines in fileListLines that do not match
    * the expected output format for that archive
    */
   public static List<RAFile> parseFileList(
         String host,
         String archiveFilepath,
         String parentDir,
         String fileRegEx,
         String[] fileListLines,
         boolean fileSeqNumIsDescending,
         boolean isRemoteESXi,
         boolean isLocalhostMacintosh,
         boolean isZipFile)
      throws Exception
   {
      // Picks one line regex, one set of date formats and one name group by source kind, checked
      // in this order: tar on a Mac localhost, other tar, zip, then for non-archive listings the
      // isRemoteESXi busybox form, and otherwise the long-ISO ls form. A line must match the whole
      // regex, so lines that do not, such as headers, are skipped.
      List<RAFile> fileList = new ArrayList<RAFile>();

      String lineRegexStr = null;
      DateFormat[] dateFormats = null;
      int filenameGroup = 0;

      // Default current time - in case no date in the archive (unlikely)
      Date now = new Date();

      // For this tar format, which is the default on MacOSX when
      // either "tar -tzvf" or "tar -xzvf" is used,
      // the filename is listed in the third position?
      // Each filename should end with the parentDir and fileRegEx
      // which is how I currently identify a filename to parse
      // --
      // REMARK :
      //  MacOS tar -tvzf output (date is two groups)
      //  -rw-r--r-- 0 user staff 16 Jan 10 2012
      // ./hbrlogs/hostd-20120110-173750.log-0.gz
      if (isLocalhostMacintosh && archiveFilepath != null && !isZipFile) {
         // The tar regex should contain a subset of
         // "-rwx-r--r-- 237 user/group 1384448 2013-04-18 07:02
         // domain-c7/2-localhost.localdomain/memoryStats"
         lineRegexStr =
            "^[-rwx]+\\s+\\S+\\s\\S+\\s+\\S+\\s+(\\d+)\\s+(\\S+\\s+\\d+\\s+\\d+[\\:0-9]*)\\s" +
            "([^/]*" + parentDir + fileRegEx + "\\S*)$";
         // In the three archive regexes the name group is "[^/]*", then parentDir and fileRegEx,
         // then any non-space tail; with parentDir "/var/log/" and pattern "hostd", the name
         // "bundle-1/var/log/hostd.log" matches, while a name with two leading segments does not.
         dateFormats = MAC_TAR_TIMESTAMP_FORMATS;
         filenameGroup = MAC_TAR_LINE_REGEX_FILENAME_GROUP;
      } else if ((archiveFilepath != null) && (!isZipFile)) {
         // The tar regex should contain a subset of
         // "-rwx-r--r-- 237 user/group 1384448 2013-04-18 07:02
         // domain-c7/2-localhost.localdomain/memoryStats"
         lineRegexStr = "^[-rwx]+\\s+\\S+\\s+(\\d+)\\s(\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d(:\\d\\d)*)\\s" +
               "([^/]*" + parentDir + fileRegEx + "\\S*)$";
         dateFormats = TAR_TIMESTAMP_FORMATS;
         filenameGroup = TAR_LINE_REGEX_FILENAME_GROUP;
      } else if ((archiveFilepath != null) && (isZipFile)) {
         // The unzip regex should contain a subset of
         // Length Date Time Name - 87507 12-13-11 03:47
         // domain-c7/2-localhost.localdomain/memoryStats
         lineRegexStr = "^\\s*(\\d+)\\s+(\\d\\d-\\d\\d-\\d\\d \\d+:\\d\\d)\\s+" +
               "([^/]*" + parentDir + fileRegEx + "\\S*)$";
         // The zip date group expects the "MM-dd-yy HH:mm" text that getUnzipFileListFromZip
         // writes and unzip -l prints.
         dateFormats = UNZIP_LIST_TIMESTAMP_FORMATS;
         filenameGroup = UNZIP_LIST_LINE_REGEX_FILENAME_GROUP;
      }
      // Use slightly different regex for output from busybox "ls"
      // command. Example of ESX 5.x "ls -gln /var/log/hostd*" output:
      // -r-xr-xr-x 11 0 1829445 7834 Jan 4 15:24 /var/log/hostd-10.log
      // -r-xr-xr-x 1 0 1024512 79999 Jan 4 15:26 /var/log/hostd-20.log
      else if (isRemoteESXi) {
         // The busybox regex should contain a subset of the elements within
         // something like
         // -rwx------ 237 user/group 1384448 2013-04-18 07:02
         // domain-c7/2-localhost.localdomain/memoryStats
         lineRegexStr = "^[-rwx]+\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s(\\w\\w\\w\\s\\w\\w\\w\\s+\\d+\\s\\d\\d:\\d\\d:\\d\\d\\s\\d\\d\\d\\d)\\s" +
               "(" + fileRegEx + "\\S*)$";
         // Non-archive regexes capture only the part that matches fileRegEx, so the directory is
         // added to the name after matching.
         dateFormats = BUSYBOX_LS_TIMESTAMP_FORMATS;
         filenameGroup = BUSYBOX_LS_LINE_REGEX_FILENAME_GROUP;
      }
      // Sensible default, ambiguous
      else {
         // The regex should contain a subset of the elements within something
         // like
         // -rwx------ 237 user/group 1384448 2013-04-18 07:02
         // domain-c7/2-localhost.localdomain/memoryStats
         lineRegexStr = "^[-rwx]+\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s(\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d)\\s" +
               "(" + fileRegEx + "\\S*)$";
         dateFormats = LONG_ISO_TIMESTAMP_FORMATS;
         filenameGroup = GNU_LS_LINE_REGEX_FILENAME_GROUP;
      }
      // The parts are joined without quoting, so regex characters in parentDir or fileRegEx act as
      // regex syntax.
      Pattern lineRegexPattern = Pattern.compile(lineRegexStr);


      for (String line : fileListLines) {
         try {
            Matcher lineMatcher = lineRegexPattern.matcher(line);
            String sizeValueStr = null;
            String dateValueStr = null;
            String fileNameValueStr = null;
            boolean match = false;
            Date date = null;
            if (lineMatcher.matches()) {

               match = true;
               sizeValueStr = line.substring(lineMatcher.start(1),
                     lineMatcher.end(1));
               dateValueStr = line.substring(lineMatcher.start(2),
                     lineMatcher.end(2));
               fileNameValueStr = line.substring(lineMatcher
                     .start(filenameGroup), lineMatcher.end(filenameGroup));

               // Archive names already contain the directory through the regex, but listing names
               // do not, so parentDir is prepended, e.g. "/var/log/" plus "hostd.log".
               if (archiveFilepath == null) {
                  // tgz match already includes parentDir
                  fileNameValueStr = parentDir + fileNameValueStr;
               }
            }

            if (match) {
               // Attempt to parse according to each date format in the
               // list. return the first date parsed
               for (DateFormat dateFormat : dateFormats) {
                  try {
                     // Each format is cloned before parsing; the first that parses without an
                     // exception wins, and if none does, the file gets the time at which this
                     // method started.
                     date = ((DateFormat) dateFormat.clone()).parse(dateValueStr);
                  } catch (Exception parse) {
                     continue;
                  }
                  break;
               }
               if (null == date) {
                  // setting to current time
                  date = now;
               }
            }

            // Create the RAFile for the matched line
            if (match) {
               RAFile newRAFile = new RAFile();
               newRAFile.setSrcFileTimestamp(date);
               newRAFile.setSrcFilePath(fileNameValueStr);
               newRAFile.setSrcFileHost(host);
               // Archive and listing paths always use '/', whatever the local platform.
               newRAFile.setSrcSeparator('/');
               // A size beyond int range throws NumberFormatException, which the catch below turns
               // into a logged, skipped line.
               newRAFile.setSizeInBytes(Integer.parseInt(sizeValueStr));
               newRAFile.setSeqNumInvertedForSort(fileSeqNumIsDescending);
               newRAFile.setSrcArchivePath(archiveFilepath);
               fileList.add(newRAFile);
            }

         } catch (Exception e) {
            // A failure on one line is logged, and the remaining lines are still parsed.
            logger.error("Exception while parsing archive content lines "
                  + e.getMessage(), e);
         }
      }

      return fileList;
   }


   public ConfigParser getCfgParser() {
      return cfgParser;
   }



   //
   // Official method to get files
   //
   public static Map<LocationAndFilePattern, List<RAFile>> getMatchingFiles(
      String host,
      String archiveFilepath,
      List<LocationAndFilePattern> listOfLocationAndPattern,
      boolean fileSeqNumIsDescending,
      IProgressMonitor monitor)
         throws Exception {

      // Resolves the host to a target; with no archive the files are searched directly, otherwise
      // the bundle's listing is searched, and both helpers handle a null target as the local host.
      ITarget target = LogFileUtils.getTarget(host);

      return (archiveFilepath == null) ?
            getMatchingFilesForTarget(target,
               listOfLocationAndPattern,
               fileSeqNumIsDescending,
               monitor) :
            getMatchingFilesForBundle(target,
               archiveFilepath,
               listOfLocationAndPattern,
               fileSeqNumIsDescending,
               monitor);

   }

   /**
    * A null target, or one whose type is "localhost", counts as local.
    */
   private static boolean isRemoteHost(ITarget target)
   {
      if (target != null && !"localhost".equals
         (target.getTargetType()))
      {
         return true;
      }
      return false;
   }

   private static Map<LocationAndFilePattern, List<RAFile>>
        getMatchingFilesForTarget(ITarget target,
         List<LocationAndFilePattern> listOfLocationAndPattern,
         boolean fileSeqNumIsDescending,
         IProgressMonitor monitor) throws Exception
   {

      // Remote targets are listed through their file API; local ones are scanned pair by pair on
      // disk.
      if (isRemoteHost(target))
      {
         return getMatchingFilesForRemoteTarget(target,
               listOfLocationAndPattern,
               fileSeqNumIsDescending);
      }
      else
      {
         Map<LocationAndFilePattern, List<RAFile>> map =
           new HashMap<LocationAndFilePattern, List<RAFile>>();

         for (LocationAndFilePattern locationAndPattern : listOfLocationAndPattern)
         {
            String fileRegEx = locationAndPattern.getRegex();
            String parentDir = locationAndPattern.getDirectory();
            List<RAFile> raFiles = getLocalMatchingFiles(parentDir,
               fileRegEx,
               fileSeqNumIsDescending);

            map.put(locationAndPattern, raFiles);
         }
         return map;
      }
   }

   private static Map<LocationAndFilePattern, List<RAFile>>
     getMatchingFilesForBundle(
         ITarget target,
         String archiveFilepath,
         List<LocationAndFilePattern> listOfLocationAndPattern,
         boolean fileSeqNumIsDescending,
		   IProgressMonitor monitor) throws Exception
   {
    // Find the last modified time of the archive, for caching purposes,
    // if it's not local host
    long archiveLastModified = 0;
    boolean isRemoteHost = isRemoteHost(target);

    // A remote archive's modification time comes from its target file and stays 0 if the target
    // returns none; a local one comes from File.lastModified, which is 0 for a missing file.
    if (isRemoteHost)
    {
      ITargetFile remoteFile = target.getTargetFile(archiveFilepath, null);
      if (remoteFile != null)
      {
         archiveLastModified = remoteFile.lastModified();
      }
    }
    else
    {
      File archiveFile = new File(archiveFilepath);
      archiveLastModified = archiveFile.lastModified();
    }

    // A null target is the local host; the files are recorded under the target's name, by which
    // staging looks the target up.
    String hostName = (target == null) ? LOCALHOSTURL : target.getName();
    // With a null target and "/tmp/b.tgz", the key is "localhost/tmp/b.tgz".
    String cacheKey = hostName + archiveFilepath;
    CachedArchiveInfo cachedArchiveInfo = null;
    // Require a *valid* last modified time to save this info
    synchronized (archivePathToCacheInfoMap)
    {
      cachedArchiveInfo = archivePathToCacheInfoMap.get(cacheKey);
    }

    // The file list for the bundle is fetched when either:
    //     1) The cached value of the list is not present
    //     2) The cached modification time does not match the modified time on disk
    String[] fileListLines = null;
    boolean isZipFile = false;
    // A cache hit needs an entry under the same key with the same modification time.
    if (cachedArchiveInfo != null
          && cachedArchiveInfo.getLastModifiedTime() == archiveLastModified) {
       isZipFile = cachedArchiveInfo.isZipFile();
       fileListLines = cachedArchiveInfo.getContentListLines();
    }
    else
    {
      // The zip flag comes from the path ending in "zip", ignoring case; every other listing is
      // parsed as tar text.
      isZipFile = archiveFilepath.toLowerCase().endsWith("zip");

      if (isRemoteHost)
      {
         // When the remote shell command fails, the listing is "", which splits into one empty
         // line that matches nothing.
         fileListLines = getFileListFromRemoteBundle(target, archiveFilepath, monitor).split("\n");
      }
      else
      {
         fileListLines = getFileListFromLocalBundle(archiveFilepath, monitor).split("\n");
      }

      // Only a known, nonzero modification time is cached, so a listing stored under 0 cannot hide
      // later changes.
      if (archiveLastModified != 0)
      {
         synchronized (archivePathToCacheInfoMap)
         {
            // Save this info into the cache
            cachedArchiveInfo = new CachedArchiveInfo();
            cachedArchiveInfo.setContentListLines(fileListLines);
            cachedArchiveInfo.setFilePath(archiveFilepath);
            cachedArchiveInfo.setZipFile(isZipFile);
            cachedArchiveInfo.setLastModifiedTime(archiveLastModified);
            archivePathToCacheInfoMap.put(cacheKey, cachedArchiveInfo);
         }
      }
    }

    // Process the file list
    // Find RegEx matches for files, within the given directory
    // Save away the RAFiles in the correct order
    Map<LocationAndFilePattern, List<RAFile>> map =
       new HashMap<LocationAndFilePattern, List<RAFile>>();
    if (fileListLines != null)
    {
       // The Mac tar regex applies only to local bundles listed on a Mac.
       boolean isMacLocal = !isRemoteHost && Utils.isPlatformMac();
       for (LocationAndFilePattern locationAndFilePattern : listOfLocationAndPattern) {

          String fileRegEx = locationAndFilePattern.getRegex();
          String parentDir = locationAndFilePattern.getDirectory();

          List<RAFile> raFiles = parseFileList(hostName, archiveFilepath,
                parentDir, fileRegEx, fileListLines,
                fileSeqNumIsDescending,
                // only an ESX target can be asked whether it is ESXi; the others throw
                target != null && "esx".equals(target.getTargetType()) && target.isVisor(), isMacLocal,
                isZipFile);

          map.put(locationAndFilePattern, raFiles);
       }
    }
    return map;
   }

  /**
   * Lists a local bundle chosen by the ending of its path: "tgz" goes through the in-process tar
   * reader and "zip" through the in-process zip reader. Any other ending, including ".tar.gz",
   * raises UnknownFileFormatException.
   */
  private static String getFileListFromLocalBundle(
        String archiveFilepath,
        IProgressMonitor monitor) throws Exception
  {

    String result = "";

    // A null monitor is replaced, so the task name can always be set.
    if (monitor == null)
    {
      monitor = new NullProgressMonitor();
    }
    monitor.setTaskName("Extracting log files from bundle...");

    if (archiveFilepath.toLowerCase().endsWith("tgz"))
    {
       logger.info("Extracting file list from tgz={}", archiveFilepath);
       result = getLocalFileListFromTar(archiveFilepath);
    }
    else if (archiveFilepath.toLowerCase().endsWith("zip"))
    {
       logger.info("Extracting file list from zip={}", archiveFilepath);
       CommandData cmdResult = getUnzipFileListFromZip(new File(
             archiveFilepath));
       if (cmdResult.getReturnCode() == 0)
       {
          result = cmdResult.getOutput();
       }
       else
       {
          throw new IOException("Cannot read zip archive " + archiveFilepath);
       }
    }
    else
    {
       throw new UnknownFileFormatException(archiveFilepath);
    }

    return result;
  }

  /**
   * Prefers a shell on the target and otherwise downloads the bundle through the file system; a
   * target with neither raises an exception.
   */
  private static String getFileListFromRemoteBundle(ITarget target,
    String archiveFilepath, IProgressMonitor monitor) throws Exception
  {
    if (target.isSupportSsh())
    {
      return getFileListFromRemoteBundleThroughShell(target,
         archiveFilepath,
         monitor);
    }
    else if (target.isFileSystemSupported())
    {
      return getFileListFromRemoteBundleThroughFileSystem(target,
         archiveFilepath,
         monitor);
    }
    else
    {
      throw new Exception("Remote target " + target.getHostName()
         + " does not support ssh.  There is no way to gather the file list of the archive.");
    }
  }

  /**
   * Runs tar -tzvf or unzip -l on the target inside /bin/sh -c with nested quoting. A nonzero exit
   * status gives an empty string rather than an error, while an unrecognized ending raises
   * UnknownFileFormatException.
   */
  private static String getFileListFromRemoteBundleThroughShell(ITarget target,
    String archiveFilepath, IProgressMonitor monitor) throws Exception
  {
    String result = "";

    if (monitor == null)
    {
      monitor = new NullProgressMonitor();
    }
    monitor.setTaskName("Decompressing bundle in the remote host...");

    // TODO: This could be refactored in strategies, each implements getFileListFromBundle,
    // and each provides the correct archive command to use.
    if (archiveFilepath.toLowerCase().endsWith("tgz"))
    {
      String remoteCommand = SHELL_EXEC + " " + SHELL_CMD_SWITCH + " "
            + quoteForShell(SHELL_TAR_CMD + TGZ_LIST_PARAMS
            + quoteForShell(archiveFilepath));
      CommandData cmdResult = LogFileUtils.executeCommand(target,
            remoteCommand);
      if (cmdResult.getReturnCode() == 0)
      {
         result = cmdResult.getOutput();
      }
    }
    else if (archiveFilepath.toLowerCase().endsWith("zip"))
    {
      String remoteCommand = SHELL_EXEC + " " + SHELL_CMD_SWITCH + " "
            + quoteForShell(SHELL_UNZIP_CMD + UNZIP_LIST_PARAMS
            + quoteForShell(archiveFilepath));
      CommandData cmdResult = LogFileUtils.executeCommand(target,
            remoteCommand);
      if (cmdResult.getReturnCode() == 0)
      {
         result = cmdResult.getOutput();
      }
    } else {
      throw new UnknownFileFormatException(archiveFilepath);
    }

    return result;
  }

  /**
   * Downloads the whole bundle, then lists the local copy with the same in-process readers used
   * for local bundles; the format is chosen from the remote path's ending, not from the downloaded
   * file's name.
   */
  private static String getFileListFromRemoteBundleThroughFileSystem(
    ITarget target, String archiveFilepath, IProgressMonitor monitor)
    throws Exception
  {
    String result = "";
    if (monitor == null)
    {
      monitor = new NullProgressMonitor();
    }
    monitor.setTaskName("Downloading bundle...");
    File bundle = LogFileUtils.downloadBundle(target, archiveFilepath, monitor);
    String bundlePath = bundle.getAbsolutePath();

    // TODO: This could be refactored in strategies, each implements getFileListFromBundle
    if (archiveFilepath.toLowerCase().endsWith("tgz"))
    {
      logger.info("Extracting file list from tgz={}", bundlePath);
      result = getLocalFileListFromTar(bundlePath);
    } 
    else if (archiveFilepath.toLowerCase().endsWith("zip"))
    {
      logger.info("Extracting file list from zip={}", bundlePath);
      CommandData cmdResult = getUnzipFileListFromZip(bundle);
      if (cmdResult.getReturnCode() == 0)
      {
         result = cmdResult.getOutput();
      }
      else
      {
         throw new IOException("Cannot read zip archive " + archiveFilepath);
      }
    }
    else
    {
      throw new UnknownFileFormatException(archiveFilepath);
    }
    return result;
  }
}
