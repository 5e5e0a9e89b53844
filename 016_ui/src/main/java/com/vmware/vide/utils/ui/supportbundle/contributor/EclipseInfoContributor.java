/*
 * Collects Eclipse-specific entries for a support bundle: a text entry holding the platform's
 * system summary and a file entry for the workspace's .metadata/.log. Each call to
 * getContributions builds a new list, adding the summary first and the log file second.
 */
package com.vmware.vide.utils.ui.supportbundle.contributor;

import com.vmware.vide.logging.supportbundle.FileBundleContribution;
import com.vmware.vide.logging.supportbundle.ISupportBundleContribution;
import com.vmware.vide.logging.supportbundle.ISupportBundleContributor;
import com.vmware.vide.logging.supportbundle.StringBundleContribution;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.internal.ConfigurationInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds some eclipse specific infos to the support bundle.
 */
public class EclipseInfoContributor implements ISupportBundleContributor 
{
  private static final Logger logger = LoggerFactory.getLogger(EclipseInfoContributor.class);
  

  /* (non-Javadoc)
   * @see com.vmware.vide.logging.supportbundle.ISupportBundleContributor#getContributions()
   */
  public List<ISupportBundleContribution> getContributions() 
  {
    logger.debug("Getting contributions from Eclipse");
    
    // LinkedList keeps insertion order, so the summary always precedes the log file.
    List<ISupportBundleContribution>  contributions = new LinkedList<ISupportBundleContribution>();
    
    //Add the eclipse configuration summary. 
    contributions.add(new StringBundleContribution(
        "eclipse-installation-details.txt", 
        "Eclipse Installation Details", 
        ConfigurationInfo.getSystemSummary()));
    
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // The log path is derived from the workspace root, e.g. a root at /home/u/ws yields
    // /home/u/ws/.metadata/.log, stored in the bundle as logs/eclipse.log.
    IPath logFilePath    = workspace.getRoot().getLocation().append(".metadata").append(".log");
    File logFile = logFilePath.toFile();
    
    
    contributions.add(new FileBundleContribution(
        logFile, 
        "logs/eclipse.log", 
        "Eclipse .log file from workspace/.metadata dir"));
    
    return contributions;
  }

}
