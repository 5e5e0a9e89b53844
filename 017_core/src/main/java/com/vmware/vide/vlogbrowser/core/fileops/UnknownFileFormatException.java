/*
 * Checked exception whose message names an archive in an unrecognized format, built from a file
 * name string or from a File's name without its directory path.
 */
package com.vmware.vide.vlogbrowser.core.fileops;

import java.io.File;
import java.text.MessageFormat;

public class UnknownFileFormatException extends Exception {
  private static final long serialVersionUID = 528999794593188264L;

  /**
   * In MessageFormat a doubled quote prints one quote, so the name "a.tgz" yields: Archive 'a.tgz'
   * is an unknown or unsupported format.
   */
  private static final String message = "Archive ''{0}'' is an unknown or unsupported format";

  public UnknownFileFormatException(String fileName) { 
    super(MessageFormat.format(message, fileName));
  }

  public UnknownFileFormatException(File file) { 
    super(MessageFormat.format(message, file.getName()));
  }
  
}
