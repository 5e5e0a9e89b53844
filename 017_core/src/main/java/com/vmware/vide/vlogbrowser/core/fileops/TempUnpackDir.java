package com.vmware.vide.vlogbrowser.core.fileops;

import com.vmware.vide.utils.net.NetUtils;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;
import com.vmware.vide.vlogbrowser.core.utils.Utils;

import java.io.File;

/**
 * Class that remembers the location of a temporary unpack directory for a .tgz bundle being
 * interpreted by vLogBrowser and provides its path to the caller.
 */
public class TempUnpackDir {
  // TODO  in places (esp constructor onwards), ensure that srcArchivePath is either
  //       the <path + archive filename> or the extracted archive dir -> use javadoc for this
  //       and also offer a getParentDir(...) method
  // TODO get description of cfgFileId param and add javadoc here
  // TODO perhaps add a paramater here that enables/disables the deletion
  // of the temp dir on dispose
  
  public static final String LOCALHOST_TEMP_DIR_PARENT = System
      .getProperty("java.io.tmpdir");
  /**
   * Remote hosts always use this path, whatever their operating system.
   */
  public static final String UNIX_TEMP_DIR_PARENT = "/tmp";

  private String cfgFileId;
  private String srcFileHost;
  private String srcArchivePath;
  private String srcFileParentDir;
  private String directory;

  /**
   * Creates a {@code TempUnpackDir} for the local machine when interpreting the specified
   * {@code RAFile} for the configuration file with a matching {@code cfgFileId}, and declares it as
   * a String, but does not actually create the directory.
   * 
   * @param cfgFileId
   * @param raFile
   * @exception Exception
   */
  public TempUnpackDir(String cfgFileId, RAFile raFile) throws Exception {
    this.cfgFileId = cfgFileId;

    srcFileHost = raFile.getSrcFileHost();
    srcArchivePath = raFile.getSrcArchivePath();
    srcFileParentDir = LogFileUtils.getParentDir(raFile.getSrcFilePath());

    String tempDirParent;
    // For the local host, VMLB_TEMP_DIR overrides java.io.tmpdir.
    if (NetUtils.isLocalHost(srcFileHost)) {
      // check for a user-defined directory in the environment variable
      tempDirParent = System.getenv("VMLB_TEMP_DIR");
      if (tempDirParent == null) {
        tempDirParent = LOCALHOST_TEMP_DIR_PARENT;
      }
    } else {
      // MIGHT have to use %temp% if srcFileHost is a Windows machine???
      tempDirParent = UNIX_TEMP_DIR_PARENT;
    }

    // this should ensure a unique local directory using source info that includes unique temp file
    directory = tempDirParent + "/vLogBrowser-" + LogFileUtils.computeMD5Hash(cfgFileId +
                                                    srcFileHost + srcArchivePath + srcFileParentDir);
  }

  public void createLocal() throws Exception {
    // from javadoc: "Returns false if the directory could not be created,
    // including cases where it allready exists."
    File myDir = new File(directory);
    // mkdirs returns false when the directory already exists, so an existing writable directory is
    // accepted.
    if (!(new File(directory).mkdirs()) && !(myDir.exists() && myDir.canWrite())) {
      throw new Exception("Temporary unpack directory " + directory + " for "
          + srcArchivePath + " could not be created or re-used.");
    }
  }

  public String getRemoteCreateCmd() {
    // Uses toString, so the path ends with the host's path separator.
    return "mkdir -p " + toString();
  }

  /**
   * The host name from where the source files came.
   */
  public String getSourceFileHost() {
    return srcFileHost;
  }

  @Override
  public String toString() {
    return directory + Utils.getPathSep(srcFileHost);
  }
  
  @Override
  public boolean equals(Object otherObj) {
    if (otherObj instanceof TempUnpackDir) {
      TempUnpackDir otherDir = (TempUnpackDir) otherObj;
      
      if (otherDir.cfgFileId.equals(cfgFileId) && otherDir.srcFileHost.equals(srcFileHost)
          && otherDir.srcArchivePath.equals(srcArchivePath)
          && otherDir.srcFileParentDir.equals(srcFileParentDir)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // directory is derived from the same four fields that equals compares, so equal objects built
    // under the same temp parent hash alike.
    return directory.hashCode();
  }
} // end class TempUnpackDir
