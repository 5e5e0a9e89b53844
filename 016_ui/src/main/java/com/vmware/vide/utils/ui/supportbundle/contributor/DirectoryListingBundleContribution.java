package com.vmware.vide.utils.ui.supportbundle.contributor;

import com.vmware.vide.logging.supportbundle.ISupportBundleContribution;
import com.vmware.vide.utils.local.CommandStreamReader;
import com.vmware.vide.utils.local.HostCommandRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists a directory by running the host's own listing command and bundling its stdout.
 */
public class DirectoryListingBundleContribution implements ISupportBundleContribution 
{
  /** Logger ref. */
  private static final Logger logger = LoggerFactory.getLogger(DirectoryListingBundleContribution.class);
  
  /** The contribution name. */
  private final String name;
  /** The contribution description */
  private final String description;
  /** The starting point for the directory walk. */
  private final File directory;
  /** Whether the directory walk is recursive. */
  private final boolean recursive;
  /** Whether we should list only directories.*/
  private final boolean directoriesOnly;
    
  /**
   * Create a new contribution for a directory listing.
   * 
   * @param name         The name of the directory listing contribution.
   * @param description  The description of the directory listing contribution.
   * @param directory    The directory which to walk. Nothing is listed if it is null or not an existing directory.
   * @param recursive    Whether to perform directory walk recursively or not.
   * @param directoriesOnly    Whether to perform a listing of all the files or only directories
   *
   */
  public DirectoryListingBundleContribution(
      String name,
      String description, 
      File directory,
      boolean recursive,
      boolean directoriesOnly)
  {
    this.name        = name;
    this.description = description;
    this.directory   = directory;
    this.recursive    = recursive;
    this.directoriesOnly = directoriesOnly;
  }

  
  public String getDescription()
  {
    return description;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public InputStream getInputStream()
  {
    // A null or missing directory yields null, with no command run and nothing logged.
    if(directory == null || !directory.isDirectory())
    {
      return null;
    }
    
    try
    {
      StringBuilder sb  =  new StringBuilder(2048);
      List<String> lines = listDirectoryToStringList(directory, recursive, directoriesOnly);
      
      for(String line : lines)
      {
        sb.append(line).append("\n");
      }
      
      return new ByteArrayInputStream(sb.toString().getBytes());
    }
    catch(Exception e)
    {
      // Listing failures end here, including a nonzero exit from the command, and also yield null.
      logger.error("Unexpected exception while reading directory listings", e);
    }
    
    return null;
  }

  
  /**
   * Protected so the host check can be overridden. Any os.name containing "windows", in any case,
   * counts.
   */
  protected boolean isWindowsHost()
  {
    return System.getProperty("os.name").toLowerCase().contains("windows");
  }
  
  
  private List<String> listDirectoryToStringList(File directory, boolean recursive, boolean directoriesOnly) throws Exception
  {
    // Checked again because the directory can change between getInputStream's check and the
    // command run.
    if(!directory.isDirectory())
    {
      throw new IllegalArgumentException(new StringBuilder()
        .append(directory.getAbsolutePath())
        .append(" is not a directory.")
        .toString());
    }
    
    //dir [/S] on Windows, ls -al[d][R] elsewhere
    String command;
    if(isWindowsHost())
    {
      // For example, non-recursive gives "dir  C:\logs" with two spaces, and recursive gives "dir
      // /S C:\logs".
      command = new StringBuilder("dir ")
      .append(recursive ? "/S " : " ") 
      .append(directory.getAbsolutePath())
      .toString();
    }
    else
    {
      // The flags follow in the order 'd' then 'R'. With directoriesOnly and recursive this gives
      // "ls -aldR /opt/x"; with neither it gives "ls -al /opt/x".
      command = new StringBuilder("ls ")
      .append("-al")
      .append(directoriesOnly ? "d" : "")
      .append(recursive ? "R " : " ")
      .append(directory.getAbsolutePath())
      .toString();
    }
    
    
    HostCommandRunner cmd = new HostCommandRunner();   
    CommandStreamReader stdoutReader = new CommandStreamReader();
    CommandStreamReader stderrReader = new CommandStreamReader();
    // Only a zero exit returns lines. Any other code throws, and the message carries both captured
    // streams.
    int result = cmd.runCommand(command.toString(), null, stdoutReader, stderrReader, null, null);
    if(result == 0)
    {
      return cmd.getStdOutLines();
    }
    else
    {
      throw new Exception(new StringBuilder()
        .append("Directory listing for '")
        .append(directory.getAbsolutePath())
        .append(" failed with ")
        .append(result)
        .append(". stdout='")
        .append(cmd.getStdOutResult())
        .append(" stderr='")
        .append(cmd.getStdErrResult())
        .toString());
    }
  }
}
