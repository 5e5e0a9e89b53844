package com.vmware.vide.utils.ui.supportbundle.contributor;

import com.vmware.vide.logging.supportbundle.ISupportBundleContribution;
import com.vmware.vide.utils.local.HostCommandRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the command only when the stream is requested, so each call to getInputStream runs it
 * again.
 */
public class CommandOutputContribution implements ISupportBundleContribution 
{
  private static final Logger logger = LoggerFactory.getLogger(CommandOutputContribution.class);
  
  private final String commandLine;
  private final String name;
  private final String description; 
  
  
  /**
   * A bundle contribution that runs a command on the host and return it's std/out and std/err 
   * 
   * @param name the localname of the contirbution. 
   * @param commandLine the command to execute.
   */
  public CommandOutputContribution(String name, String commandLine)
  {
    this.commandLine = commandLine; 
    this.name        = name;
    this.description =  new StringBuilder()
              .append("Command '")
              .append(commandLine)
              .append("' output.")
              .toString();
    
  }
   
  /**
   * A bundle contribution that runs a command on the host and return it's std/out and std/err 
   * 
   * @param name the localname of the contirbution. 
   * @param description the description of the contribution.
   * @param commandLine the command to execute.
   */
  public CommandOutputContribution(String name, String description, String commandLine)
  {
    this.commandLine = commandLine; 
    this.name        = name;
    this.description = description;
  }
  
  public String getDescription()
  {
    return description;
  }

  /* (non-Javadoc)
   * @see com.vmware.vide.logging.supportbundle.ISupportBundleContribution#getName()
   */
  @Override
  public String getName()
  {
    return name;
  }

  /* (non-Javadoc)
   * @see com.vmware.vide.logging.supportbundle.ISupportBundleContribution#getInputStream()
   */
  @Override
  public InputStream getInputStream() 
  {
    try
    {
      StringBuilder sb = new StringBuilder(2048);
      HostCommandRunner cmd = new HostCommandRunner();
      // The command has to finish before the header is built, because the header carries its
      // return value. A nonzero value is reported in the text rather than treated as a failure.
      int retValue = cmd.runCommand(commandLine);
      sb.append("###############################################################################\n")
        .append("#### COMMAND: '").append(commandLine).append("'\n")
        .append("#### RETURN VALUE: ").append(Integer.toString(retValue)).append("\n")
        .append("################################ STDOUT #######################################\n");
      // The stdout block comes first, then the stderr block. Each line ends with '\n' and the
      // whole text closes with an EOF banner.
      for(String line : cmd.getStdOutLines())
      {
        sb.append(line).append("\n");
      }
      sb.append("################################ STDERR #######################################\n");
      for(String line : cmd.getStdErrLines())
      {
        sb.append(line).append("\n");
      }
      sb.append("################################ EOF ##########################################\n");
      // Encoded with the platform default charset.
      return new ByteArrayInputStream(sb.toString().getBytes());
    }
    catch(Exception e)
    {
      logger.error(new StringBuilder()
          .append("Unexpected exception while running command '")
          .append(commandLine)
          .append("'")
          .toString(), 
          e);
    }
    // Reached only when running or formatting throws, so callers get null instead of an exception.
    return null;
  }


}
