package com.vmware.vide.vlogbrowser.core;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.utils.resource.ResourceUtils;
import com.vmware.vide.vlogbrowser.core.fileops.BundleInfoManager;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.model.LocationAndFilePattern;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base manager that caches logx templates, per-connection host types and formats, and recent-host
 * history. Subclasses supply only the ESX host type.
 */
public abstract class AbstractLogBrowserManager implements ILogBrowserManager {
   private final static Logger logger = LoggerFactory.getLogger(AbstractLogBrowserManager.class);
   
   // A list of all logx templates.
   protected Vector<LogxFile> logxTemplates = new Vector<LogxFile>();
   /**
    * Null means not built yet. getCompleteTemplateFileList builds it on first use and
    * setCustomTemplateDirs sets it back to null.
    */
   protected List<File> logxTemplateFiles;
   
   // The host type of each client.
   protected Map<String, String> hostType = new HashMap<String, String>();
   
   // A list of all log formats matching the host type.
   protected Map<String, LogxFile[]> allFormats = new HashMap<String, LogxFile[]>();
   /**
    * Keyed by connection name. getHostType stores null here to force a re-parse, while
    * clearHostFormats removes the key.
    */
   protected Map<String, LogxFile[]> absolutePathFormats = new HashMap<String, LogxFile[]>();   
   
   // history of directories on he client side that were selected
   protected String fRecentHost;
   /**
    * Both maps are keyed by hostname. Their getters return "" for an unknown host, never null.
    */
   protected Map<String, String> fRecentHostDirs = new HashMap<String, String>();
   protected Map<String, String> fRecentHostFormats = new HashMap<String, String>();   
   
   /**
    * Return the directories that user template files are loaded from.
    */
   public String[] getCustomTemplateDirs() {
      return fCustomTemplateDirs;
   }
   /**
    * Starts empty, so no user templates are found until directories are set. getUserTemplates also
    * tolerates a null array.
    */
   protected String[] fCustomTemplateDirs = new String[0];

   /**
    * Specify/set the directories that user templates files are loaded from.
    */
   @Override
   public void setCustomTemplateDirs(String[] dirs) {
      // Clearing all four caches makes the next lookup rescan the new directories. Otherwise
      // templates from the old directories would stay listed. hostType is not cleared.
      fCustomTemplateDirs = dirs;
      // Reset the cached logx files and parsed logx templates.
      logxTemplateFiles = null;
      logxTemplates.clear();
      absolutePathFormats.clear();
      allFormats.clear();
   }

   /**
    * Specify/set the last used directory for this host.
    * @param hostname
    * @param lastDirectory
    */
   public void setRecentHostDir(String hostname,String lastDirectory) {
      fRecentHostDirs.put(hostname, lastDirectory);
   }

   /**
    * Fetch the last used directory for this host.
    * @param hostname
    * @return
    */
   public String getRecentHostDir(String hostname) {
      String value = fRecentHostDirs.get(hostname);
      if (value==null) {
         value = "";
      }
      return value;
   }
   
   /**
    * Specify/set the recently used Log Format for this host.
    * @param hostname
    * @param lastDirectory
    */
   public void setRecentHostFormat(String hostname,String lastDirectory) {
      fRecentHostFormats.put(hostname, lastDirectory);
   }

   /**
    * Get the recently used Log Format for this host.
    * @param hostname
    * @return
    */
   public String getRecentHostFormat(String hostname) {
      String value = fRecentHostFormats.get(hostname);
      if (value==null) {
         value = "";
      }
      return value;
   }

   public String getRecentHost() {
      return fRecentHost;
   }

   public void setRecentHost(String recentHost) {
      fRecentHost = recentHost;
   }
   
   /**
    * Get the host type for the ESX.
    */
   protected abstract String getSpecificESXType(ITarget target);

   /**
    * Get the host type.
    * <p>
    * Note that the cached type may correspond to an erroneous connection. If after an
    * initial attempt to fetch the host type information an error (e.g. bad
    * password) is propagated back to the user, after the user corrects the
    * problem, a subsequent attempt to retrieve host type information will
    * re-attempt to retrieve the host type from the host.
    */
   public String getHostType(ITarget target, boolean retryOnError) {
      String connectionName = target.getName();
      String type = hostType.get(connectionName);
      // Only the exact cached string "Error contacting host" is retried, and only when
      // retryOnError is set. Any other cached value is returned as is.
      if (type == null || ((type.equals("Error contacting host") && retryOnError))) {
         String targetType = target.getTargetType();
         if (targetType.equals("esx")) {
            type = getSpecificESXType(target);
         } else if (targetType.equals("linux")) {
            type = "Linux SSH";
         } else if (targetType.equals("localhost")) {
            type = "Local Filesystem";
         } else if (targetType.equals("vcva")) {
            type = "VCVA";
         } else if (targetType.equals("vc")) {
            type = "VC";
         } else if (targetType.equals("windows")) {
            type = "Windows";
         } else {
            // targetType is something new that needs to be recognized
            type = target.getLabel();
         }
         // Storing the new type also nulls both format caches for this connection, so formats are
         // recomputed for the new type.
         hostType.put(connectionName, type);
         // Reset the host  formats so they can be re-parsed if needed.
         absolutePathFormats.put(connectionName, null);
         allFormats.put(connectionName, null);
      }
      return type;
   }
   
   /*
    * Return all of the files in a directory that end with the given extension.
    */
   protected File[] getFilesInDirectory(String path, final String extension)
         throws Exception {
      
      File file = null;
      if (path != null) {
         file = new File(path);
      }
      if (file==null || !file.exists() || !file.isDirectory()) {
         return new File[0];
      }
      
      // Get the list of template files in the directory and add them to the list.
      File[] files = file.listFiles(new FileFilter() {
         public boolean accept(File path) {
            // Only regular files count; a subdirectory named "x.logx" is skipped.
            if (path.isFile() && path.getName().endsWith(extension)) {
               return true;
            } else {
               return false;
            }
         }
      });        
      
      return files;
   }

   /*
    * Get the logx template files located in any user-supplied directories
    * that are set to be used.
    */
   protected File[] getUserTemplates() throws Exception,MalformedURLException {       
      
      ArrayList<File> userTemplates = new ArrayList<File>();
      
      // Add the list of logx files found in any custom directories. Note that
      // if the same file already is in the list, do not add it again.
      String[] dirs = fCustomTemplateDirs; 
      if(dirs != null){
         for (int i = 0; i < dirs.length; i++) {
            String dir = dirs[i];
            File[] files = getFilesInDirectory(dir, ".logx");
            for (int j = 0; j < files.length; j++) {
               File file = files[j];
               // Is the file already in the list?
               if(!userTemplates.contains(file)) {
                  userTemplates.add(file);
               }
            }
         }
      }

      return userTemplates.toArray(new File[0]);
   }

   /*
    * Return a list of any logx files in directories that were provided 
    * by other plugins. Other plugins must identify these directories using
    * the com.vmware.vide.vlogbrowser.core.logx.dir extension point.
    */
   protected List<File> getTemplateFileListFromExtensionPoints()  {
      
      List<File> additionalLogxFiles = new ArrayList<File>();

      // Each "dir" element gives a path relative to the bundle that contributes it.
      IConfigurationElement[] configElementList = Platform.getExtensionRegistry().getConfigurationElementsFor("com.vmware.vide.vlogbrowser.core.logx.dir");
      // One exception stops the remaining elements but keeps the files already collected. It is
      // logged, not thrown, so bundled and user templates still load.
      try {
         for (IConfigurationElement configElement : configElementList) {
            String tagName = configElement.getName();
            // See if the extension point is for the tag we want to check.
            if (tagName.equals("dir")) {
               // Get the bundle id that is providing this extension point.
               String bundleId = configElement.getNamespaceIdentifier();
               // Get the logx directory for this bundle.
               String pathValue = configElement.getValue();
               // Get the directory containing the logx files on this plugin.
               File logxSearchDir = ResourceUtils.getFileRelativeToBundle(bundleId, pathValue);    
               // Missing or non-directory paths are skipped silently.
               if (logxSearchDir.exists() && logxSearchDir.isDirectory()) {
                  // Get the logx files in this directory and add them to the list.
                  File[] logxFiles = getFilesInDirectory(logxSearchDir.getAbsolutePath(),".logx");
                  for (File logxFile : logxFiles) {
                     additionalLogxFiles.add(logxFile);
                  }
               }
            }
         }
      } catch (Exception ex)  {
         logger.error("Exception trying to get additional logx file directories from extension points: " + ex.getMessage(),ex);
      }
        
      return additionalLogxFiles;
   }

   /*
    * Return the complete list of files to parse in order to retrieve the log
    * formats to use or display to the user, etc. 
    */
   protected List<File> getCompleteTemplateFileList() {

      // If the file list doesn't yet exist, create it by parsing any files found.
      if (logxTemplateFiles == null) {

         try {
            // Get the list of template files stored in this plugin first.
            Set<String> logxFileNamesAdded = new HashSet<String>();
            // FileLocator.toFileURL may extract the bundled folder to a local cache, so it can be
            // listed as a plain directory even when the bundle is a jar.
            URL dirURL = FileLocator.toFileURL(AbstractLogBrowserManager.class.getResource("/templates/"));            
            String dir = dirURL.getFile();
            File[] stdTemplates = getFilesInDirectory(dir, ".logx");
            
            // Get any logx template files that were provided by other plugins.
            List<File> pluginProvidedTemplates = getTemplateFileListFromExtensionPoints();

            // Get any files that were found to use from  any user-supplied
            // logx directories.
            File[] userTemplates = getUserTemplates();
            
            // The logx file for the log format selected by the user will ultimately be used
            // for log files located on the platform in the following order:
            //    1: user-supplied templates in custom logx file directories
            //    2: logx templates provided by other plugins
            //    3: standard logx templates included with this plugin
            
            // Always store the files that the user created or maintains first.
            logxTemplateFiles = new ArrayList<File>(Arrays.asList(userTemplates));
            
            // Order doesn't matter here, so skip any that are already in the list to add.
            for (File f : userTemplates) {
               // Every user file is kept even if two share a name. Their names only block later
               // sources.
               logxFileNamesAdded.add(f.getName());
            }
            
            // Add any PROVIDED file that is defined by a particular extension point if it 
            // isn't already in the list.
            for (File f : pluginProvidedTemplates) {
               // The comparison is by file name only, not by full path.
               if(!logxFileNamesAdded.contains(f.getName())) {
                  logxFileNamesAdded.add(f.getName());
                  logxTemplateFiles.add(f);
               }
            }
            
            // Now add any standard log templates from the ones included with this plugin
            // to the end but only if it wasn't already add.
            for (File f : stdTemplates) {
               if(!logxFileNamesAdded.contains(f.getName())) {
                  logxFileNamesAdded.add(f.getName());
                  logxTemplateFiles.add(f);
               }
            }
            
         } catch (Exception e) {
            logger.error("Exception trying to get complete logx template file list: " + e.getMessage(),e);
         }
      }
      return logxTemplateFiles;
   }

   /**
    * Appends without clearing, so callers only invoke it when logxTemplates is empty. Parsing
    * keeps the precedence order of the file list, which the first-match lookups rely on. An
    * exception from one file stops the loop, and the templates already added remain.
    */
   protected void parseLogxTemplates() throws Exception {

      List<File> logFormatFiles = getCompleteTemplateFileList();

      // Parse the files in the array and create the LogxFile objects
      for (File file : logFormatFiles) {
         InputStream fstrm = new FileInputStream(file);
         try {
         ConfigParser cfgParser = new ConfigParser(fstrm);

         String logFormatName = cfgParser.getLogFormatName();
         String category = cfgParser.getCategory();
         boolean okFromSupportBundle = cfgParser.getOkFromSupportBundle();
         LogSystemType systemType = cfgParser.getSystemType();

         LogxFile template = new LogxFile(logFormatName, category, file
               .getAbsolutePath(), systemType, okFromSupportBundle);
         logxTemplates.add(template);

         } finally {
            fstrm.close();
         }
      }
   }

   @Override
   public boolean isShowAllTemplates(String hostname) {
      // The full list is shown only for localhost targets or targets labelled "SSH Only". An
      // unknown hostname gives false.
      boolean showFullListOfLogxTemplates = false;
      ITargetManager targetMgr = TargetManagerPlugin.getTheTargetManager();
      ITarget target = targetMgr.findTarget(hostname);
      if(target == null) {
         return false;
      }
      String targetType = target.getTargetType();
      String label = target.getLabel();
      if (targetType.equals("localhost") 
            || (label != null && label.equals("SSH Only"))) {
         showFullListOfLogxTemplates = true;
      }
      return showFullListOfLogxTemplates;
   }
   
   /**
    * Return an array of all of the available log format TEMPLATES for this host type.
    * Note that any user templates will be at the top of the list.
    * @param knownPathOnly 
    */
   public LogxFile[] getLogFormatsByHosttype(String hostType,String hostVer, boolean knownPathOnly)
      throws Exception 
   {
      ArrayList<LogxFile> matchedTemplates = new ArrayList<LogxFile>();
      
      // An empty template list triggers a fresh parse, on every call if no templates exist.
      if (logxTemplates.isEmpty()) {
         parseLogxTemplates();
      }
      
      // Loop through and add any templates that apply to this type of host.
      for (int i = 0; i < logxTemplates.size(); i++) {
         LogxFile template = logxTemplates.get(i);
         String system = template.getSystemType().getSystem();
         String version = template.getSystemType().getVersion();
         // The system and version fields are regexes that must match the whole lower-cased value.
         // An empty field matches anything. For example, "esx.*" matches host type "ESX 6.0".
         boolean sysMatches = system.length() == 0
               || Pattern.matches(system.toLowerCase(), hostType
                     .toLowerCase());
         // An empty hostVer accepts every template version.
         boolean verMatches = version.length() == 0 || hostVer.length() == 0
               || Pattern.matches(version.toLowerCase(), hostVer
                     .toLowerCase());
         if (sysMatches && verMatches) {
            
            boolean absolutePath = false;
            // The dir field holds alternatives separated by '|'. A location is absolute if it
            // starts with '/' or has ":\" at index 1. For example, "relative|C:\logs" counts as
            // absolute.
            String[] locations = template.getSystemType().getDir().split("\\|");
            for (String location : locations) {
               if (location.startsWith("/") || location.startsWith(":\\",1)) {
                  absolutePath = true;
                  break;
               }
            }
            
            // Note that we ignore host dir for now
            if (!knownPathOnly || absolutePath) {
               matchedTemplates.add(template);
            }
         }
      }
      
      // The order follows logxTemplates, so user templates come first.
      return matchedTemplates.toArray(new LogxFile[0]);
   }

   /**
    * Return a list of all of the LogFormat objects that have been parsed.
    * 
    * @return
    * @throws Exception
    */
   public List<LogFormat> getLogFormats() throws Exception {
      // Every file is parsed again on each call with no caching. One failing file aborts the whole
      // call.
      List<LogFormat> logFormats = new ArrayList<LogFormat>(10);
      
      List<File> logFormatFiles = getCompleteTemplateFileList();

      // Parse the files in the array and create the LogFormat objects
      for (File file : logFormatFiles) {
         InputStream fstrm = new FileInputStream(file);
         try {
         ConfigParser cfgParser = new ConfigParser(fstrm);
         
         logFormats.add(cfgParser.getLogFormat());

         } finally {
            fstrm.close();
         }
      }
      
      return logFormats;
   }
   
   /**
    * Return an xml log template file for the specified format name with the specified version. 
    * @param name
    * @param version
    * @return
    * @throws Exception 
    */
   public File getLogxTemplateFile(String name, String version) throws Exception {
      // The first match in precedence order wins. The name test ignores case, and a null name
      // never matches, so null is returned. An empty version on either side matches; otherwise the
      // template version is a regex that must match the whole requested version.
      if (logxTemplates.isEmpty()) {
         parseLogxTemplates();
      }

      // Loop and return any template that has the correct name and version
      for (int i = 0; i < logxTemplates.size(); i++) {
         LogxFile template = logxTemplates.get(i);
         String templateName = template.getLogFormatName();
         boolean nameMatch = (name != null) && (name.compareToIgnoreCase(templateName) == 0);
         String templateVersion = template.getSystemType().getVersion();
         boolean versionMatch = version.length() == 0 || templateVersion.length()==0 ||
               Pattern.matches(templateVersion.toLowerCase(), version.toLowerCase());
         if (nameMatch && versionMatch) {
            String path = template.getTemplateFilePath();
            return new File(path);
         }
         
      }
      return null;
   }
   
   /**
    * Clear the cache of all log formats associated with the given host. Use this when
    * the host version may have changed.
    * 
    * @param host
    */
   public void clearHostFormats(String host) {
      // Removes the entries outright, unlike getHostType, which stores nulls.
      allFormats.remove(host);
      absolutePathFormats.remove(host);
   }

   /**
    * Try and determine the type of the given archive file by checking it against all of 
    * the possible log bundle file types known about.
    */
   @Override
   public LogSystemType getArchiveFileType(String host, String archiveFilePath, IProgressMonitor monitor)
         throws InvocationTargetException, InterruptedException {
      
      // A null monitor is allowed.
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      
      String archiveExtension = null;
      if (archiveFilePath != null) {
         // For "x.tar.gz" the extension is "gz". A name without an extension gives "", which
         // passes only when a bundle type lists a blank extension entry.
         archiveExtension = FilenameUtils.getExtension(archiveFilePath);
         if (archiveExtension != null) {
            archiveExtension = archiveExtension.toLowerCase();
         }
      }
      
      BundleInfoManager bundleInfoManager = BundleInfoManager.getInstance();
      List<BundleInfoManager.BundleInfo> bundleInfos = bundleInfoManager.getBundleInfoList();
      // 20 units in total: 18 for matching files in the archive, 2 for checking bundle types.
      monitor.beginTask("", 20);
      String hostname = host;
      try {
         // Get the list of every file needed from all of the regex strings
         // in all of the bundle information.
         Set<LocationAndFilePattern> allBundleFileLocations = bundleInfoManager.getAllBundleLocations();
         List<LocationAndFilePattern> listOfLocationAndPattern = new ArrayList<LocationAndFilePattern>(allBundleFileLocations.size());
         listOfLocationAndPattern.addAll(allBundleFileLocations);
         
         // Get the matching files in the archive file for all of the regex strings
         // in the bundle information and the list of matching files.
         if (listOfLocationAndPattern.size() == 0) {
            logger.error("There are no LocationAndFilePattern entries extracted from bundle-patterns.xml to check in the bundle.  Something is wrong with this host/package.");
         }
         Map<LocationAndFilePattern, List<RAFile>> map = LogFileManager.getMatchingFiles(host, archiveFilePath, listOfLocationAndPattern,
                 true,  new SubProgressMonitor(monitor, 18));
         // Get a Set of the LocationAndFilePattern objects for the patterns in all of the 
         // regex objects from the bundle files. Each LocationAndFilePattern object matched
         // against the source archive file will have a list of RAFile objects associated with it.
         Set<LocationAndFilePattern> keySet = map.keySet();
         
         // Only keep around the objects that actually found matching files when the
         // source archive file was checked against all of the patterns above.
         Set<LocationAndFilePattern> matchingLfpSet = new HashSet<LocationAndFilePattern>(keySet.size());
         monitor.setTaskName("Scanning log bundle to determine its type...");
         for (LocationAndFilePattern key : keySet) {
            List<RAFile> fileList = map.get(key);
            // Only patterns that found at least one file count as present.
            if (fileList != null && fileList.size() > 0) {
               matchingLfpSet.add(key);
            }
         }
         if (matchingLfpSet.size() == 0) {
            logger.warn("Note that there are NO matching files from the set of files in archive {}", archiveFilePath);
         }
         
         // For each of the BundleInfo objects, see if the matching cases
         // matches any of the regex strings there. To get here, there had to
         // have been at least 1 match for ALL of the files as well as nothing that matched
         // any of the negative cases, as well as an approved file extension if there is one.
         SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 2);
         try {
            subMonitor.beginTask("", bundleInfos.size());
            // Bundle types are tried in list order, and the first one that passes every check is
            // returned.
            for (BundleInfoManager.BundleInfo bi : bundleInfos) {
               subMonitor.worked(1);
                //  Check if the extension is valid, if extensions exist 
                if (archiveExtension != null) {
                     String[] fileExtensions = bi.getFileExtensions();
                     // String array which contains extensions exists
                     if (fileExtensions != null && fileExtensions.length > 0) {
                        // Blank entries are not counted, so a list of only blank entries imposes
                        // no restriction.
                        int extensionsChecked = 0;
                        int extensionsThatMatch = 0;
                        for (String extension : fileExtensions) {
                           extension = extension.trim().toLowerCase();
                           if (!extension.isEmpty()) {
                              extensionsChecked++;
                           }
                           if (archiveExtension.equals(extension)) {
                              extensionsThatMatch++;
                              break;
                           }
                        }
                        // The archive is rejected only if some non-blank extension is listed and
                        // none matched. For example, with ["tgz","zip"], "x.TGZ" passes and
                        // "x.tar" is rejected.
                        if (extensionsChecked != 0 && extensionsThatMatch == 0) {
                           logger.info("{}:{} has an invalid file extension for type {} {}", new String[] {host, archiveFilePath, bi.getSystemType(), bi.getVersion()});
                           continue;
                        }
                     }
                }
               
               
               // Make sure there are matches in the list of all files that match
               // all of the KEYs associated with this bundle info object. Note that
               // it doesn't need an entry for every file, just at least 1 for each file.
               List<LocationAndFilePattern> hasList = bi.getHasFileList();
               // An empty required list always passes. Set membership relies on
               // LocationAndFilePattern equality.
               if (!matchingLfpSet.containsAll(hasList)) {
                  // positive check failed
                  logger.info("{}:{} does not have all required logs of type {} {}", new String[] {host, archiveFilePath, bi.getSystemType(), bi.getVersion()});
                  continue;
               }
               
               // Make sure there are NO matches in the list of all files that match
               // any of the NOTs associated with this bundle info object.
               boolean notCheckFailed = false;
               List<LocationAndFilePattern> notList = bi.getNotFileList();
               for (LocationAndFilePattern lfp : notList) {
                  if (matchingLfpSet.contains(lfp)) {
                     // The archive contains one or more excluded log files
                     logger.info("{}:{} contains '{}' precluding it from being type {} {}", new String[] {host, archiveFilePath, lfp.getRegex(),bi.getSystemType(), bi.getVersion()});
                     // negative check failed
                     notCheckFailed = true;
                     break;
                  }
               }
               if (notCheckFailed) {
                  continue;
               }
               
               // Return the type of log bundle found along with the hostname for this host file.
               LocationAndFilePattern hostFileLfp = bi.getHostFilePathFile();
               // The hostname stays the host argument unless a host file is configured and its
               // path matches the regex.
               if (hostFileLfp != null) {
                  // Get the RAFile objects matching this LocationAndFilePattern
                  List<RAFile> raFiles = map.get(hostFileLfp);
                  if (raFiles.size() > 0) {
                     // Only care about the first one since they are all for the same settings (e.g. similar files
                     // like hostd.log and hostd-1.log that match the same regex)
                     RAFile confFile = raFiles.get(0);
                     
                     String srcLogFilePath = confFile.getSrcFilePath();
                     // Get the regex string for this host, compile it to get a Pattern for it.
                     Pattern p = Pattern.compile(bi.getHostFilePathValueRegex());
                     // Match the Pattern against the source file path.
                     Matcher m = p.matcher(srcLogFilePath);
                     // Check that the path matches this Pattern.
                     if (m.find()) {
                        hostname = m.group(bi.getHostFilePathRegexGroup());
                        int dotIndex = hostname.indexOf(".");
                        // This keeps the short name, e.g. "esx01.lab.local" becomes "esx01". A
                        // name that starts with a dot is kept whole.
                        if (dotIndex > 0) {
                           hostname = hostname.substring(0, dotIndex);
                        }
                     }
                  }
               }
               logger.info("{}:{} is bundle type {} {}", new String[] {host, archiveFilePath, bi.getSystemType(), bi.getVersion()});
               return new LogSystemType(bi.getSystemType(), bi.getVersion(), hostname, "", "", false);
            }
         } finally {
            subMonitor.done();
         }
         // No type matched. The IllegalArgumentException is wrapped by the catch below, so callers
         // see InvocationTargetException for both failures and no match.
         String message = "The file '" + archiveFilePath + "' does not appear to be a valid log bundle.";
         logger.info(message);
         throw new IllegalArgumentException(message);
      } catch (Exception e) {
         logger.error("Exception checking log bundles",e);
         // Every failure, including the no-match case, is logged at error level before it is
         // wrapped.
         throw new InvocationTargetException(e);
      } finally {
         // The monitor is always marked done, on success, no match or failure.
         monitor.done();
      }
   }
   
   
}
