/*
 * Gathers host-level diagnostics for a support bundle: every plain file in the platform log
 * directory, environment variables, Java system properties and, on Linux, /proc files, installed
 * packages and directory listings. getContributions hands one list to each helper in a fixed
 * order, so entries appear as logs, env, properties, Linux info, then listings. Every helper but
 * the listings catches and logs its own exceptions, so a failure keeps earlier entries and lets
 * later helpers run. Command and listing entries only store their settings here; the host commands
 * run when a stream is requested from them.
 */
package com.vmware.vide.utils.ui.supportbundle.contributor;

import com.vmware.vide.logging.PlatformLoggingController;
import com.vmware.vide.logging.supportbundle.FileBundleContribution;
import com.vmware.vide.logging.supportbundle.ISupportBundleContribution;
import com.vmware.vide.logging.supportbundle.ISupportBundleContributor;
import com.vmware.vide.logging.supportbundle.StringBundleContribution;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkbenchBaseInfoContributor implements ISupportBundleContributor 
{

  private static final Logger logger = LoggerFactory.getLogger(WorkbenchBaseInfoContributor.class);
  /**
   * Computed once at class load from os.name, lower-cased before matching, so "Linux" gives true;
   * every Linux-only helper reads this flag.
   */
  private static final boolean isLinux = System.getProperty("os.name").toLowerCase().contains("linux"); 
  
  public List<ISupportBundleContribution> getContributions() 
  {
    List<ISupportBundleContribution> contributions = new LinkedList<ISupportBundleContribution>();
       
    getLogFiles(contributions);
        
    getEnvironmentVariables(contributions);
    
    getSystemInfo(contributions);
    
    getLinuxInfo(contributions);
    
    getWorkbenchDirectoryListings(contributions);
    
    return contributions;
  }
  
  private void getLogFiles(List<ISupportBundleContribution> contributions)
  {
    //And also add the log directory. 
    
    try
    {
      // If the directory does not exist, listFiles returns null and the loop throws, which the
      // catch below logs, adding no log files.
      File dir  = new File(PlatformLoggingController.getInstance().getLogDirPath());
      for(File f : dir.listFiles())
      {
        // Subdirectories are skipped; each file goes under logs/ with its own name, e.g. app.log
        // becomes logs/app.log, with no description given.
        if(f.isFile())
        {
          contributions.add(new FileBundleContribution(
              f, 
              new StringBuilder("logs/")
                  .append(f.getName())
                  .toString()));
        }
      }
    }
    catch(Exception e)
    {
      logger.error("Unexpected exception while getting log files", e);
    }
  }
  
  private void getEnvironmentVariables(List<ISupportBundleContribution> contributions)
  {
    try
    {
      StringBuilder envsb  =  new StringBuilder(1024);
      // Each variable becomes one KEY=VALUE line, in the map's iteration order.
      for(Map.Entry<String, String> entry : System.getenv().entrySet() )
      {
        envsb.append(entry.getKey())
             .append('=')
             .append(entry.getValue())
             .append('\n');
      }
      contributions.add(new StringBundleContribution(
          "system-env.txt", 
          "System env variables", 
          envsb.toString()));
    }
    catch(Exception e)
    {
      logger.error("Unexpected exception while getting env vars", e);
    }
  }
  
  private void getSystemInfo(List<ISupportBundleContribution> contributions)
  {
    try
    {
      StringBuilder sb = new StringBuilder(1024); 
      // Same KEY=VALUE layout as the env entry, one line per system property.
      for(Map.Entry<Object, Object> entry : System.getProperties().entrySet() )
      {
        sb.append(entry.getKey())
          .append('=')
          .append(entry.getValue())
          .append('\n');
      }
      contributions.add(new StringBundleContribution(
          "system-properties.txt", 
          "Java system properties", 
          sb.toString()));
    }
    catch(Exception e)
    {
      logger.error("Unexpected exception while getting system properties", e);
    }
  }
  
  private void getWorkbenchDirectoryListings(List<ISupportBundleContribution> contributions) 
  {
    // On other hosts no listings are added; on Linux the fixed directories below are listed one
    // level deep, then /opt/vmware/vide is added as the only recursive listing.
    if(isLinux)
    {
      String[] nonRecursiveDirs = {
          "/build",
          "/build/toolchain",
          "/build/toolchain/lin32",
          "/build/toolchain/lin64",
          "/build/toolchain/noarch",
          "/opt/vmware",
          "/opt/vmware/toolchain",
          "/opt/vmware/toolchain/lin32",
          "/opt/vmware/toolchain/lin64",
          "/opt/vmware/toolchain/noarch"
      };
            
      for(String dir : nonRecursiveDirs)
      {
        // Turns the absolute path into a flat file name, e.g. "/build/toolchain" becomes
        // "-build-toolchain" and, after dropping the leading dash, "build-toolchain"; this relies
        // on every entry starting with a slash.
        String nameInArchive = dir.replace('/', '-').substring(1);
        // A directory absent on this host still gets an entry; its contribution yields a null
        // stream when read.
        contributions.add(new DirectoryListingBundleContribution(
            new StringBuilder("dir-listings/")
              .append(nameInArchive)
              .append(".txt")
              .toString(), 
            new StringBuilder(dir)
              .append(" directory listings")
              .toString(),  
            new File(dir), 
            false, 
            false));
      }
      //Only recursive directory listing. 
      contributions.add(new DirectoryListingBundleContribution(
          "dir-listings/opt-vmware-vide.txt", 
          "/opt/vmware/vide directory listings", 
          new File("/opt/vmware/vide"), 
          true, 
          false));
    }
  }
  
  private void getLinuxInfo(List<ISupportBundleContribution> contributions)
  {
    try
    {
      if(isLinux)
      {
        // The three /proc files are added by path; their content is read through
        // FileBundleContribution.
        contributions.add(new FileBundleContribution(
          new File("/proc/version"), 
          "linux/proc/version", 
            "Linux /proc/version file system version info"));
        
        contributions.add(new FileBundleContribution(
            new File("/proc/cpuinfo"), 
            "linux/proc/cpuinfo", 
            "Linux /proc/cpuinfo info"));
        
        contributions.add(new FileBundleContribution(
            new File("/proc/modules"), 
            "linux/proc/modules", 
            "Linux /proc/modules info"));
        
        // rpm -qa runs only when this contribution's stream is read, with its return value, stdout
        // and stderr wrapped in a text block.
        contributions.add(new CommandOutputContribution(
            "linux/rpm-db.txt", 
            "The output of 'rpm -qa'",
            "rpm -qa"));
      }
    }
    catch(Exception e)
    {
      logger.error("Unexpected exception while getting linux files", e);
    }
  }

}
