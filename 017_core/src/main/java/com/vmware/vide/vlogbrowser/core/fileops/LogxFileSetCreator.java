package com.vmware.vide.vlogbrowser.core.fileops;

import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * A class that manages a list of log files to be created as .logx project files
 * based on the list populated by a call to
 * {@code addLogxFilesToList(...)}. See method documentation for details.
 */
public class LogxFileSetCreator {
  /**
   * Cleared at the start of every addLogxFilesToList call, so entries and user edits from an
   * earlier call are discarded.
   */
  private List<LogxFile> myLxFiles;
  private String projectContainer = "";

  public LogxFileSetCreator() {
    myLxFiles = new ArrayList<LogxFile>();
  }

  /**
   * Returns the list of {@code LogxFile} other relevant info as currently known by this class.
   *
   * @return
   */
  public List<LogxFile> getLxFiles() {
    // Returns the live list rather than a copy, so name or create-flag edits made by callers are
    // what checkLogxFilenames later validates.
    return myLxFiles;
  }

  /**
   * Sets the project name (or full path name) for the .logx files to be created.
   *
   * @param name
   */
  public void setProject(String name) {
    this.projectContainer = name;
  }

  /**
   * Gets the project name (or full path name) for the .logx files to be created.
   *
   * @return
   */
  public String getProject() {
    return projectContainer;
  }

  /**
   * Checks to see if all filenames are valid and in a unique project.
   * 
   * @return String - null if all file names are OK; an error String if any names are invalid a pair
   *         of filenames that are not unique
   */
  public String checkLogxFilenames() {
    // Entries not marked for creation are skipped entirely. Only the first problem found is
    // reported.
    for (LogxFile lxFile : myLxFiles) {
      if (!lxFile.isCreateThisFile()) {
        continue;
      }

      String fileName = lxFile.getLogxFileName();

      // TODO consider doing trimming and replacements?????
      if ((fileName == null) || (fileName.length() == 0)) {
        return ("File name for '" + lxFile.toSummaryString() + "' must be specified");
      }

      // fileName cannot have a parent directory
      if (new File(fileName).getParent() != null) {
        return ("File name for '" + lxFile.toSummaryString() + "' must not include a"
            + " parent directory.");
      }

      // A name with no dot passes this check. createLogxFile appends ".logx" to it later.
      int dotLoc = fileName.lastIndexOf('.');
      if (dotLoc != -1) {
        String ext = fileName.substring(dotLoc + 1);
        // The extension compare ignores case, so "a.LOGX" is accepted.
        if (!ext.equalsIgnoreCase("logx")) {
          return ("File extension for '" + lxFile.toSummaryString()
              + "' must be \"logx\"");
        }

        // A dot at index 0 means the name is only an extension, such as ".logx".
        if (dotLoc == 0) {
          return ("File name for '" + lxFile.toSummaryString()
              + "' must be specified");
        }
      }

      // A name already present in the project is rejected here, although createLogxFile itself
      // would overwrite such a file.
      String nameToCheck = fileName.endsWith(".logx") ? fileName : fileName + ".logx";
      if (!isUniqueInProject(nameToCheck)) {
        return ("File name " + lxFile.getLogxFileName() + " already exists. It"
            + " must be unique within project " + projectContainer);
      }
      if (!isFileUniqueInTable(lxFile)) {
        return ("File name " + lxFile.getLogxFileName() + " is already in use in"
            + " the table.");
      }
    }
    return null;
  } // end checkLogxFilenames()

  /**
   * Returns whether or not the specified proposed filename is valid/unique within the project to
   * which this {@code LogxFileSetCreator} is intending to write the files.
   * 
   * @param proposedName
   * @return boolean true if the proposed name is unique within the project
   */
  private boolean isUniqueInProject(String proposedName) {
    // If the container path does not resolve, nothing can collide and the name counts as unique.
    // For a folder, the lookup is made inside that folder, where the file would be created.
    IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(projectContainer));
    IProject project = null;
    if (container != null) {
      project = container.getProject();
    }
    
    if (project != null) {
      IFile file = (container instanceof IContainer)
          ? ((IContainer) container).getFile(new Path(proposedName))
          : project.getFile(proposedName);
      if (file.exists()) {
        return false;  // file already exists
      }
    }

    return true;
  }

  /**
   * Returns whether or not the filename of the specified {@code LogxFile} is unique within the
   * table so far. (It must be unique within the project and the set of {@code LogxFile}s to be
   * created.)
   * 
   * @param lxFile
   * @return
   */
  private boolean isFileUniqueInTable(final LogxFile lxFile) {
    // The entry itself is skipped through LogxFile.equals. Names are compared case-sensitively and
    // exactly as entered.
    for (LogxFile otherLxFile : myLxFiles) {
      if (otherLxFile.isCreateThisFile() && !lxFile.equals(otherLxFile)
          && lxFile.getLogxFileName().equals(otherLxFile.getLogxFileName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a unique logx filename based on the specified parameters. If the specified filename
   * already exists, then a new unique filename is created by appending a number to it. A ".logx"
   * extension will be added to the name.
   * 
   * @param srcHost
   * @param logFormat The Log Format Name
   * @param isVMSuppArc
   * @return
   */
  public String getUniqueLogxFilename(String srcHost, String logFormat,
      boolean isVMSuppArc) {
    // Example: host "esx 01", format "vmkernel", bundle true gives the prefix
    // "esx_01_vmkernel_vmsp". Only spaces are replaced.
    String lxFilenamePrefix = srcHost + "_" + logFormat + (isVMSuppArc ? "_vmsp" : "");
    lxFilenamePrefix = lxFilenamePrefix.replace(' ', '_');

    int count = 1;
    String uniqueNumStr = "";
    // Tries "prefix.logx", then "prefix1.logx", "prefix2.logx", and so on. This checks the project
    // only, not names already chosen in the table.
    while (!isUniqueInProject(lxFilenamePrefix + uniqueNumStr + ".logx")) {
      uniqueNumStr = Integer.toString(count++);
    }

    return lxFilenamePrefix + uniqueNumStr + ".logx";
  }
  
  /**
   * Returns a logx filename based on the specified parameters. The filename is not
   * checked to see if it is unique, and it is returned without any unique numeric
   * suffix added. The ".logx" file name extension is added to the result.
   * 
   * @param srcHost
   * @param logFormat The Log Format Name
   * @param isVMSuppArc
   * @return String
   */
  public String getLogxFilename(String srcHost, String logFormat, boolean isVMSuppArc) {
    String lxFilenamePrefix = srcHost + "_" + logFormat + (isVMSuppArc ? "_vmsp" : "");
    lxFilenamePrefix = lxFilenamePrefix.replace(' ', '_');

    return lxFilenamePrefix + ".logx";
  }

  /**
   * A method that fills in the {@code LogxFile} list with all relevant info necessary for the
   * creation of the referenced .logx files based on the specified information. The files are given
   * auto-generated names based on the "_vmsp" name convention, but if {@code checkLogxFilenames()}
   * fails, then the user will probably have to change the name(s) in order for the .logx files to
   * be created.
   * 
   * @param hostname (or IP)
   * @param selectedFormat the specified Log Format, if there is one, or null
   * @param selectedFormatName either a standard log file collection ("[Standard Log Collection]"),
   * a VM Supp Arc ("[VMware Log Bundle]") or a specific Log Format Name (could be a regex)
   * @param tgzFilepath the full absolute local file path of the TGZ (or ZIP) file, if this
   * selectedFormatName indicates [VMware Log Bundle]
   * @param parentDir
   * @param filePatterns
   * @exception Exception
   */
  public void addLogxFilesToList(String hostname, final LogxFile selectedFormat,
      final String selectedFormatName, String tgzFilepath, String parentDir,
      String filePatterns) throws Exception {
    addLogxFilesToList(hostname, selectedFormat, selectedFormatName, tgzFilepath, parentDir,
                       filePatterns, true);
  }

  /**
   * A method that fills in the {@code LogxFile} list with all relevant info necessary for the
   * creation of the referenced .logx files based on the specified information. The files are given
   * auto-generated names based on the "_vmsp" name convention, but if {@code checkLogxFilenames()}
   * fails, then the user will probably have to change the name(s) in order for the .logx files to
   * be created.
   * 
   * @param hostname (or IP)
   * @param selectedFormat the specified Log Format, if there is one, or null
   * @param selectedFormatName either a standard log file collection ("[Standard Log Collection]"),
   * a VM Supp Arc ("[VMware Log Bundle]") or a specific Log Format Name (could be a regex)
   * @param tgzFilepath the full absolute local file path of the TGZ (or ZIP) file, if this
   * selectedFormatName indicates [VMware Log Bundle]
   * @param parentDir
   * @param filePatterns
   * @param allowGuiOperations true if this method is allowed to use SWT and throw up progress and
   * authentication dialogs; false if this method should not do any GUI operations
   * @exception Exception
   */
  public void addLogxFilesToList(String hostname, final LogxFile selectedFormat,
      final String selectedFormatName, String tgzFilepath, String parentDir,
      String filePatterns, boolean allowGuiOperations) throws Exception {

    ILogBrowserManager manager = LogBrowserPlugin.getDefault().getLogBrowserManager();

    // The recent host and format are saved before any validation, so they are kept even if this
    // method throws later.
    manager.setRecentHost(hostname);
    // With a template, "category/formatName" is saved. Otherwise the selection label itself is
    // saved.
    String formatToSave = selectedFormat == null
        ? selectedFormatName
        : selectedFormat.getCategory() + "/" + selectedFormat.getLogFormatName();
    manager.setRecentHostFormat(hostname, formatToSave);

    myLxFiles.clear();

    boolean isStdPkg = selectedFormatName.equals("[Standard Log Collection]");
    boolean isVMSuppArc = selectedFormatName.equals("[VMware Log Bundle]");

    // --------------------------------------------------------
    // If not Std Pkg or VMSp Arc, select a single .logx file,
    // which gets one from the LogBrowserManager and uses
    // filePatterns as is, or that with Standard File Patterns
    // if it has "(Regular Expression: ... )" in the string
    // --------------------------------------------------------

    if (!isStdPkg && !isVMSuppArc) {
      // In this branch selectedFormat is dereferenced, so it must not be null.
      String filePtrns = "";
      // if specifying a Regular Expression, then use the
      // Standard File Patterns for this String to populate the table
      if (filePatterns.startsWith("(Regular Expression: ")) {
        filePtrns = selectedFormat.getSystemType().getFileRegex();
      } else {
        filePtrns = filePatterns;
      }

      LogSystemType sysType = selectedFormat.getSystemType();
      // Copy of the template's system type with only the parent dir and file patterns replaced.
      LogSystemType newSysType = new LogSystemType(sysType.getSystem(), sysType
          .getVersion(), parentDir, filePtrns, sysType
          .getLiveLogFilename(), sysType.isFileNumDescending(), sysType.getSortMethod());
      LogxFile lxFile = new LogxFile(selectedFormat.getLogFormatName(),
          selectedFormat.getCategory(), selectedFormat.getTemplateFilePath(),
          newSysType);

      lxFile.setSrcHost(hostname);

      // define the logxFilename here
      String logxFilename = getUniqueLogxFilename(hostname, selectedFormat.getLogFormatName(),
                                            isVMSuppArc);
      lxFile.setLogxFileName(logxFilename);
      lxFile.setCreateThisFile(true);
      lxFile.setOpenEditor(true);

      // add regexp to filePatterns if there is an extra regexp
      if (!filePatterns.startsWith("(Regular Expression: ")) {
        // Patterns are ';'-separated and each is anchored at its end. For example, "a.log;b.log"
        // becomes ["a.log$", "b.log$"].
        String[] logFileArr = filePtrns.split(";");
        List<String> logFileList = new ArrayList<String>();
        for (String logFileStr : logFileArr) {
          logFileList.add(logFileStr + "$");
        }
        lxFile.setFileRegexes(logFileList);
      }

      if (!myLxFiles.contains(lxFile)) {
        myLxFiles.add(lxFile);
      }
    } else {
      // ----------------------------------------------------
      // otherwise it's a Std Package or VMSp Arc, so get
      // a list of all possible log formats to use in creating
      // a bunch of files
      // ----------------------------------------------------

      LogxFile[] templates = null;
      // Each pair of calls differs only in avoiding GUI work when allowGuiOperations is false.
      if (isStdPkg) {
        if (allowGuiOperations) {
          templates = manager.getLogFormatsByHost(hostname, true);
        } else {
          templates = manager.getLogFormatsByHostService(hostname, true);
        }
      }

      String orgHostname = hostname;
      LogSystemType tgzSysType = null;
      // IFF standard VMSp Arc, get the system type from the specified
      // TGZ file and populate the template array with files from that system
      if (isVMSuppArc) {
        if (allowGuiOperations) {
          tgzSysType = manager.getTgzFileType(hostname, tgzFilepath);
        } else {
          tgzSysType = manager.getTgzFileTypeService(hostname, tgzFilepath);
        }
        // The list has already been cleared, so it stays empty when this throws.
        if (tgzSysType == null) {
          throw new IllegalArgumentException("File '" + tgzFilepath
              + "' does not appear to be a valid log bundle.");
        }
        
        // VC System type is a special case
        // The orgHostname is set to the dir of the zip/tgz and is used below
        // to build the .logx file names.
        if (tgzSysType.getSystem() != null && tgzSysType.getSystem().equals("VC")) {
          templates = manager.getLogFormatsByHosttype(tgzSysType.getSystem(), tgzSysType.getVersion(), false);        
        } else {
          templates = manager.getLogFormatsByHosttype(tgzSysType.getSystem(), tgzSysType.getVersion(), true);
        }
        // For bundles, file names are built from the bundle's dir, while srcHost stays the given
        // host name.
        orgHostname = tgzSysType.getDir();
      }

      // A null template array leaves the list empty without raising an error.
      if (templates != null) {
        for (LogxFile template : templates) {
          String logFormatName = template.getLogFormatName();
          String category = template.getCategory();
          boolean okFromSupportBundle = template.isOkFromSupportBundle();
          String templateFile = template.getTemplateFilePath();
          LogSystemType systemType = template.getSystemType();
          
          LogxFile lxFile = new LogxFile(logFormatName, category, templateFile,
              systemType, okFromSupportBundle);

          lxFile.setSrcHost(hostname);

          // define the logxFilename; if fname exists in project, create a new
          // unique fname (this does not check for uniqueness in table yet so
          // this may be changed later after user edits filenames)
          String logxFilename = getUniqueLogxFilename(orgHostname, logFormatName,
                                                isVMSuppArc);
          lxFile.setLogxFileName(logxFilename);
          lxFile.setCreateThisFile(true);
          // don't open the editor since we have so many files to create
          lxFile.setOpenEditor(false);

          // for VM Supp Arc need to specify the parent directory
          if (isVMSuppArc) {
            // Plain concatenation with no separator inserted, so parentDir must already end with
            // one if one is needed.
            lxFile.setArchivePath(parentDir + filePatterns);
          }
          // for a support bundle, only formats that are usable from a support bundle are added
          if (!myLxFiles.contains(lxFile) && (!isVMSuppArc || okFromSupportBundle)) {
            myLxFiles.add(lxFile);
          }
        }
      }
    }
  } // end addLogxFilesToList(...)

  /**
   * Returns the {@code IResource} of the project with the specified name, if it exists and is an
   * {@code IContainer}; otherwise it creates an {@code IProject} with the specified name and
   * returns it. If the {@code logx project} does not exist, one is created with the specified name.
   * 
   * @param containerName
   * @return
   * @exception CoreException
   */
  public static IResource getLogxResource(String containerName) throws CoreException {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    IResource resource = null;
    IProject project = null;

    // Get the container that was selected
    resource = root.findMember(new Path(containerName));
    // A missing path, or one naming a file rather than a container, leads to a new project named
    // containerName.
    if ((resource == null) || !resource.exists() || !(resource instanceof IContainer)) {
      project = root.getProject(containerName);
      // is this the only replacement needed???
      String descStr = containerName.replaceAll("[\\:/\\\\]", "_");
      final IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(descStr);
      // A null location places the project in the default workspace location.
      desc.setLocation(null);
      project.create(desc, null);
      project.open(null);
      resource = project;
    }

    // Null is returned only if the resource is still missing or not a container after creation.
    if (resource.exists() && (resource instanceof IContainer)) {
      return resource;
    }

    // TODO check that resource is a IProject logx; return project else null
    return null;
  }

  /**
   * Create a new {@code ConfigParser} that captures all the information in this {@code LogxFile},
   * but does not add any {@code LogFilter}s.
   * 
   * @param lxFile
   * @return {@code ConfigParser} for the created config file, as a {@code Document}
   * @exception Exception
   */
  public static ConfigParser createParserForLogxFile(LogxFile lxFile) throws Exception {
    String archivePath = lxFile.getArchivePath();
    String logFilePaths = lxFile.getSystemType().getFileRegex();
    String srcHostChoice = lxFile.getSrcHost();
    String parentDir = lxFile.getSystemType().getDir();
    List<String> fileRegexList = lxFile.getFileRegexes();

    // ----------------------------------------------------------------------
    // create a new ConfigParser from the template file for this LogxFile
    // ----------------------------------------------------------------------
    File templatePath = new File(lxFile.getTemplateFilePath());
    // The template is fully read by the ConfigParser constructor before the stream is closed.
    InputStream beforeStream = new FileInputStream(templatePath);
    ConfigParser cfgParser = null;
    try {
      cfgParser = new ConfigParser(null, beforeStream);
    } finally {
      beforeStream.close();
    }

    // create an XML .logx ParamPair file for this log file and update cfgParser
    String[] fileRegexArr = null;
    // Explicit per-file regexes take precedence. Otherwise a single entry holding the system
    // type's file regex is used.
    if ((fileRegexList != null) && (fileRegexList.size() > 0)) {
      fileRegexArr = fileRegexList.toArray(new String[fileRegexList.size()]);
    } else {
      fileRegexArr = new String[] { logFilePaths };
    }

    cfgParser.addSrcLogFileNode(srcHostChoice, parentDir, archivePath, fileRegexArr);

    return cfgParser;
  } // end createParserForLogxFile(LogxFile)

  /**
   * Creates a single .logx project file based on the properties of the specified LogxFile.
   * 
   * @param containerName
   * @param lxFile
   * @param filterOverrides optional list of LogFilters to override the ones saved in the source
   * .logx file
   * @param monitor
   * @return boolean true
   * @exception Exception
   */
  public static boolean createLogxFile(String containerName, LogxFile lxFile,
      List<LogFilter> filterOverrides, IProgressMonitor monitor) throws Exception {

    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }

    String tmpFileName = lxFile.getLogxFileName();
    // Case-sensitive check, so only a name lacking exactly ".logx" gets the suffix appended.
    if (!tmpFileName.endsWith(".logx")) {
      tmpFileName += ".logx";
    }
    final String fileName = tmpFileName;

    monitor.beginTask("Creating " + fileName, 2);
    monitor.setTaskName("Creating " + fileName);

    ConfigParser cfgParser = null;
    try {
      cfgParser = createParserForLogxFile(lxFile);
    } catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, "com.vmware.vide.vlogbrowser.core",
            "Cannot create " + fileName + ": " + e.getMessage(), e));
    }

    // add the LogFilters into this ConfigParser before creating the file
    if (filterOverrides != null) {
      // Filters are added in list order, after the source node.
      for (LogFilter f : filterOverrides) {
        cfgParser.addLogFilterNode(f);
      }
    }

    // -----------------------------------------------------------------------
    // Create and write the logx file from each config
    // (the project is created if necessary)
    // -----------------------------------------------------------------------
    final IResource resource = getLogxResource(containerName);
    final IContainer container = (IContainer) resource;
    final IFile file = container.getFile(new Path(fileName));

    try {
      String xmlString = cfgParser.getXmlFromDocument();
      // The XML is encoded as UTF-8.
      byte[] xmlByteArr = xmlString.getBytes("UTF-8");
      InputStream afterStream = new ByteArrayInputStream(xmlByteArr);

      // An existing file is overwritten, with force and keep-history both true.
      if (file.exists()) {
        file.setContents(afterStream, true, true, null);
      } else {
        file.create(afterStream, true, null);
      }
      afterStream.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
      LogBrowserPlugin.log(ioe);
    }

    monitor.worked(1);
    return true;
  } // end createLogxFile(String, LogxFile, List, IProgressMonitor)
}
