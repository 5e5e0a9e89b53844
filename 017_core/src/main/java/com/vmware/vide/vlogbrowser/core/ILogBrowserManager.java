package com.vmware.vide.vlogbrowser.core;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Access to logx templates, per-host format lookups, host types and recent-host history. An
 * instance is obtained from LogBrowserPlugin.getLogBrowserManager, which picks the provider for
 * the current headless mode.
 */
public interface ILogBrowserManager {

   /**
    * Return the list of custom directories that user log templates are loaded from.
    */
   public String[] getCustomTemplateDirs();
   
   /**
    * Specify the custom directories that user log templates are loaded from.
    */
   public void setCustomTemplateDirs(String[] dirs);
   
   /**
    * Save the preferences.
    */
   public void savePreferences();
   
   /**
    * Load any preferences that were saved the last time the
    * tool was run.
    */
   public void loadPreferences();
   
   /**
    * Specify/set the last used directory for this host.
    * @param hostname
    * @param lastDirectory
    */
   public void setRecentHostDir(String hostname,String lastDirectory);

   /**
    * Fetch the last used directory for this host.
    * @param hostname
    * @return
    */
   public String getRecentHostDir(String hostname);
   
   /**
    * Specify/set the recently used Log Format for this host.
    * @param hostname
    * @param lastDirectory
    */
   public void setRecentHostFormat(String hostname,String lastDirectory);

   /**
    * Get the recently used Log Format for this host.
    * @param hostname
    * @return
    */
   public String getRecentHostFormat(String hostname);

   /**
    * Get the most recent host to be used.
    * @return
    */
   public String getRecentHost();
   
   /**
    * Set the most recent host to be used.
    * @param recentHost
    */
   public void setRecentHost(String recentHost);

   /**
    * Get the set of log format configurations available for this host.
    */
   public LogxFile[] getLogFormatsByHostService(String hostname, boolean showAll) ;

   /**
    * Return an array of all of the available log format configurations for this host.
    */
   public LogxFile[] getLogFormatsByHost(String hostname, boolean showAll);

   /**
    * Return flag specifying if it is okay or not to show all templates to the user with
    * whatever host is currently selected.
    * 
    * @param hostname
    * @return
    */
   public boolean isShowAllTemplates(String hostname);

   
   /**
    * Return an array of all of the available log format TEMPLATES for this host type.
    * @param knownPathOnly 
    */
   public LogxFile[] getLogFormatsByHosttype(String hostType,String hostVer, boolean knownPathOnly)
      throws Exception ;
   
   /**
    * Return a list of all of the LogFormat objects that have been parsed.
    * 
    * @return
    * @throws Exception
    */
   public List<LogFormat> getLogFormats() throws Exception;
   
   /**
    * Return an xml log template file for the specified format name with the specified version. 
    * @param name
    * @param version
    * @return
    * @throws Exception 
    */
   public File getLogxTemplateFile(String name, String version) throws Exception;
   
   /*
    * Get the host type for the given host.
    */
   public String getHostType(ITarget target, boolean retryOnError);
   
   /**
    * Clear the cache of all log formats associated with the given host. Use this when
    * the host version may have changed.
    * 
    * @param host
    */
   public void clearHostFormats(String host);
   
   /*
    * Get the system type of a tgz file.
    */
   public LogSystemType getTgzFileType(String host, String defaultPath);
   /*
    * Get the system type of a tgz file and include the service type in the result.
    */
   public LogSystemType getTgzFileTypeService(String host, String defaultPath);
   
   /**
    * Try and determine the type of the given archive file by checking it against all of 
    * the possible log bundle file types known about.
    */
   public LogSystemType getArchiveFileType(String host, String archiveFilePath, IProgressMonitor monitor)
      throws InvocationTargetException, InterruptedException;
}
