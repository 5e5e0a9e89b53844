package com.vmware.vide.vlogbrowser.ws;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.utils.xml.XMLUtil;
import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.chart.IFilterListener;
import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.fileops.LogxFileSetCreator;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.LogDate;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;
import com.vmware.vide.vlogbrowser.core.parser.IndexMatcher;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;
import com.vmware.vide.vlogbrowser.core.parser.RAFile;
import com.vmware.vide.vlogbrowser.core.runners.BaseLogFilterRunner;
import com.vmware.vide.vlogbrowser.ws.model.BundleInfoRequest;
import com.vmware.vide.vlogbrowser.ws.model.ColumnDataResult;
import com.vmware.vide.vlogbrowser.ws.model.DownloadRequest;
import com.vmware.vide.vlogbrowser.ws.model.FilterResult;
import com.vmware.vide.vlogbrowser.ws.model.LogEntryResult;
import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;
import com.vmware.vide.vlogbrowser.ws.model.LogTableResult;
import com.vmware.vide.vlogbrowser.ws.model.ProgressResult;
import com.vmware.vide.vlogbrowser.ws.model.ProgressResult.ProgressStatus;
import com.vmware.vide.vlogbrowser.ws.model.ProjectManifest;
import com.vmware.vide.ws.api.ExceptionResponseFactory;
import com.vmware.vide.ws.api.IWebServiceProvider;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.helpers.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * LogBrowserProvider is a web service provider. Provides logbrowser support for
 * calls from web-UI.
 */
@Path("/vmwb/logbrowser/")
public class LogBrowserProvider implements IWebServiceProvider {
   // ---- Fields -------------------------------------------------------------
   private static final Logger logger = LoggerFactory
         .getLogger(LogBrowserProvider.class);
   private static final String CONTEXT_PATH = "/logbrowser-webclient";
   private static final String PUBLIC_FOLDER_NAME = "public";
   private String _publicFolder = "";
   private static final String PLUGIN_ID =
         LogBrowserWsPlugin.getDefault().getBundle().getSymbolicName();
   private LogProjectManager _manager;

   private MyFilterListener listener;

   private Boolean working;
   // refreshLogs checks and puts under the map's lock; readers need no lock, so a progress
   // request never waits for a refresh that is still connecting to its URL
   private Map<LogFileAnalyzer, Runnable> mapLogFileRefreshProgress =
         new ConcurrentHashMap<LogFileAnalyzer, Runnable>();

   // ---- Constructor Methods ------------------------------------------------
   public LogBrowserProvider() {
      this.working = false;
   }

   public void init() throws Exception {
      _manager = new LogProjectManager();
      IWorkspace ws = ResourcesPlugin.getWorkspace();
      IWorkspaceRoot root = ws.getRoot();
      IPath path = root.getLocation();
      File dir = new File(path.toFile(), PUBLIC_FOLDER_NAME);
      _publicFolder = dir.getAbsolutePath();
      dir.mkdirs();
   }

   public String getContextPath() {
      return CONTEXT_PATH;
   }
   
   /**
    * Returns local war folder base.
    * @return
    *    local war folder location
    */
   public String getWarBase() {
      return _publicFolder;
   }

   // ---- API Methods --------------------------------------------------------
   @GET
   @Path("/{project}/manifest/")
   public List<ProjectManifest> getProjectManifest(
         @PathParam("project") String prjName) {
      List<ProjectManifest> result = new ArrayList<ProjectManifest>();
      ProjectManifest entry = null;

      IProject prj = this._manager.find(prjName);
      if (prj == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.NOT_MODIFIED,
               PLUGIN_ID,
               new StringBuilder().append("Project '").append(prjName)
                     .append("' does not exist.").toString());
      }

      IPath prjPath = prj.getLocation();
      File prjDir = prjPath.toFile();

      String[] files = prjDir.list();
      for (String manifestName: files) {
         if (manifestName.endsWith("_manifest.txt")) {
            DataInputStream in = null;
            BufferedReader br = null;

            try {
               String fullPath =
                     new StringBuilder()
                           .append(prjPath.toOSString())
                           .append(File.separator)
                           .append(manifestName)
                           .toString();
               FileInputStream reader = new FileInputStream(fullPath);
               in = new DataInputStream(reader);
               br = new BufferedReader(new InputStreamReader(in));
               String strLine;
               String dateFetched = "Never";
               String bundleName = "";
               String sourceName = "";
               List<LogFileResult> logFiles = new ArrayList<LogFileResult>();
               LogFileResult logFile = null;
               while ((strLine = br.readLine()) != null) {
                  if (strLine.startsWith("file=")) {
                     logFile = new LogFileResult();
                     logFiles.add(logFile);
                     logFile.setName(strLine.substring(5));
                  }
                  else if (strLine.startsWith("date=")) {
                     if (logFile != null) {
                        logFile.setDate(strLine.substring(5));
                     }
                     dateFetched = strLine.substring(5);
                  }
                  else if (strLine.startsWith("type=")) {
                     if (logFile != null) {
                        logFile.setType(strLine.substring(5));
                     }
                  }
                  else if (strLine.startsWith("bundle=")) {
                     bundleName = strLine.substring(7);
                  }
                  else if (strLine.startsWith("source=")) {
                     sourceName = strLine.substring(7);
                  }
               }
               entry = new ProjectManifest();
               entry.setDate(dateFetched);
               entry.setSource(sourceName);
               entry.setBundle(bundleName);
               LogFileResult[] array =
                     logFiles.toArray(new LogFileResult[logFiles.size()]);
               entry.setLogFiles(array);
               File bundleFile = new File(bundleName);
               if (bundleFile.exists()) {
                  entry.setBundleSize(bundleFile.length());
               }
               result.add(entry);
            }
            catch (FileNotFoundException e) {
               throw ExceptionResponseFactory
                     .getInstance()
                     .getWebException(
                           Response.Status.NOT_MODIFIED,
                           PLUGIN_ID,
                           new StringBuilder().append(
                                 "Cannot process project '").append(prjName)
                                 .append("' : ").append(e.getMessage())
                                 .toString());
            }
            catch (IOException e) {
               throw ExceptionResponseFactory
                     .getInstance()
                     .getWebException(
                           Response.Status.NOT_MODIFIED,
                           PLUGIN_ID,
                           new StringBuilder().append(
                                 "Cannot process project '").append(prjName)
                                 .append("' : ").append(e.getMessage())
                                 .toString());
            }
            finally {
               if (br != null) {
                  try {
                     br.close();
                  }
                  catch (IOException e) {
                     throw ExceptionResponseFactory
                           .getInstance()
                           .getWebException(Response.Status.NOT_MODIFIED,
                                 PLUGIN_ID, e.getMessage());
                  }
               }
            }
         }
      }

      return result;
   }

   @GET
   @Path("/{host}/type/")
   public List<LogFileResult> getLogTypes(
         @PathParam("host") String hostName,
         @DefaultValue("") @QueryParam("t") String hostType,
         @DefaultValue("") @QueryParam("v") String hostVer) {
      LogxFile[] logFormats = null;
      List<LogFileResult> files = new ArrayList<LogFileResult>();
      try {
         ILogBrowserManager manager =
               LogBrowserPlugin.getDefault().getLogBrowserManager();

         if (hostType != null && hostType.length() > 0 && hostVer != null
               && hostVer.length() > 0) {
            logFormats = manager.getLogFormatsByHosttype(hostType, hostVer, false);
         }
         else {
            logFormats = manager.getLogFormatsByHostService(hostName, false);
         }
      }
      catch (Exception e) {
         throw ExceptionResponseFactory.getInstance()
               .getWebException(
                     Response.Status.NOT_MODIFIED,
                     PLUGIN_ID,
                     new StringBuilder().append("Cannot get types for '")
                           .append(hostName).append("'. ")
                           .append(e.getMessage()).toString());
      }
      for (LogxFile f: logFormats) {
         LogFileResult lf = new LogFileResult();
         lf.setName(f.getLogFormatName());
         files.add(lf);
      }
      return files;
   }
   
   @GET
   @Path("/{project}/{resource}/manifest")
   public List<LogFileResult> getManifest(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName) {
      ArrayList<LogFileResult> result = new ArrayList<LogFileResult>();
      String manifestName = getManifestFileName(prjName, resName);
      File manifest = new File(manifestName);
      if (!manifest.exists()) {
         return result;
      }
      // Find out logs available
      DataInputStream in = null;
      BufferedReader br = null;

      try {
         FileInputStream reader = new FileInputStream(manifestName);
         in = new DataInputStream(reader);
         br = new BufferedReader(new InputStreamReader(in));
         String strLine;
         LogFileResult curLogFile = null;
         while ((strLine = br.readLine()) != null) {
            if (strLine.startsWith("file=")) {
               curLogFile = new LogFileResult();
               curLogFile.setName(strLine.substring(5));
               result.add(curLogFile);
            }
            else if (strLine.startsWith("date=")) {
               if (curLogFile != null) {
                  curLogFile.setDate(strLine.substring(5));
               }
            }
            else if (strLine.startsWith("type=")) {
               if (curLogFile != null) {
                  curLogFile.setType(strLine.substring(5));
               }
            }
         }
      }
      catch (FileNotFoundException e) {
         throw ExceptionResponseFactory.getInstance()
               .getWebException(
                     Response.Status.NOT_MODIFIED,
                     PLUGIN_ID,
                     new StringBuilder().append("Manifest file '")
                           .append(manifestName).append("' not found.")
                           .toString());
      }
      catch (IOException e) {
         throw ExceptionResponseFactory.getInstance()
               .getWebException(
                     Response.Status.NOT_MODIFIED,
                     PLUGIN_ID,
                     new StringBuilder().append("Cannot read manifest file '")
                           .append(manifestName).append("': ").append(e.getMessage())
                           .toString());
      }
      finally {
         if (br != null) {
            try {
               br.close();
            }
            catch (IOException e) {
               throw ExceptionResponseFactory.getInstance().getWebException(
                     Response.Status.NOT_MODIFIED,
                     PLUGIN_ID,
                     e.getMessage());
            }
         }
      }

      return result;
   }
   
   @POST
   @Path("/{project}/{resource}/refresh-progress/")
   @Consumes(MediaType.APPLICATION_XML)
   public ProgressResult requestProgress(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName) {
      ProgressResult result = null;
      LogFileAnalyzer logFile = _manager.getLogFileAnalyzer(prjName, resName);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST,
               PLUGIN_ID,
               new StringBuilder()
                     .append("There is no running process for refreshing ")
                     .append(prjName).append(resName).toString());
      }
      Runnable runnable = mapLogFileRefreshProgress.get(logFile);
      if (runnable instanceof LogRefreshRunnable) {
         LogRefreshRunnable refreshRunnable = (LogRefreshRunnable) runnable;
         result = refreshRunnable.getProgressResult();
         if (result.getStatus() == ProgressStatus.ERROR) {
            throw ExceptionResponseFactory.getInstance().getWebException(
                  Response.Status.BAD_REQUEST,
                  PLUGIN_ID,
                  refreshRunnable.getErrorMsg().toString());
         }
      }
      return result;
   }

   
   @POST
   @Path("/{project}/{resource}/refresh/")
   @Consumes(MediaType.APPLICATION_XML)
   public ProgressResult refreshLogs(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         InputStream is) {
      /* sample input is:
       *   <?xml version="1.0" encoding="UTF-8"?><Info><url>xxx</url><host>xxx</host><ticket>xxx</ticket></Info>
       */

      ProgressResult result = null;

      LogFileAnalyzer logFile = _manager.getLogFileAnalyzer(prjName, resName);
      if (logFile == null) {
         String errorMessage =
               new StringBuilder()
                     .append("Logbrowser server was unable to locate project:")
                     .append(prjName).append(" and/or resource:")
                     .append(resName).toString();
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMessage);
      }

      synchronized (mapLogFileRefreshProgress) {
         Runnable runnable = mapLogFileRefreshProgress.get(logFile);
         try {
            if (runnable == null) {
               LogRefreshRunnable localRunnable =
                     createThreadRefreshLogs(prjName, resName, is);
               mapLogFileRefreshProgress.put(logFile, localRunnable);
               result = localRunnable.getProgressResult();
            }
            else if (runnable instanceof LogRefreshRunnable) {
               LogRefreshRunnable refreshRunnable = (LogRefreshRunnable) runnable;
               ProgressResult progressResult =
                     refreshRunnable.getProgressResult();
               ProgressStatus status = progressResult.getStatus();
               if (status == ProgressStatus.DONE || status == ProgressStatus.ERROR) {
                  LogRefreshRunnable localRunnable =
                        createThreadRefreshLogs(prjName, resName, is);
                  mapLogFileRefreshProgress.put(logFile, localRunnable);
                  result = localRunnable.getProgressResult();
               }
               else if (status == ProgressStatus.BUSY) {
                  result = progressResult;
               }
            }
         }
         catch (Exception e) {
            throw ExceptionResponseFactory.getInstance().getWebException(
                  Response.Status.BAD_REQUEST, PLUGIN_ID, e.getMessage());
         }
      }
      return result;
   }

   private LogRefreshRunnable createThreadRefreshLogs(
         String prjName,
         String resName,
         InputStream is) throws Exception {

      LogRefreshRunnable refreshRunnable = null;
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // reject DOCTYPE declarations so no external entities get resolved
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      dbf.setIgnoringComments(true);
      Document doc = db.parse(is);
      for (int i = 0; i < doc.getChildNodes().getLength(); i++) {
         Node node = doc.getChildNodes().item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE) {
            String tag = node.getNodeName();
            if (tag.equalsIgnoreCase("Info")) {
               String host = XMLUtil.getChildValue("host", node).trim();
               String url = XMLUtil.getChildValue("url", node).trim();
               // the ticket is optional
               String ticket = XMLUtil.getChildValue("ticket", node);

               String destLocation = getVMSupportFileName(prjName, host);
               if (destLocation == null) {
                  throw ExceptionResponseFactory
                        .getInstance()
                        .getWebException(
                              Response.Status.NOT_MODIFIED,
                              PLUGIN_ID,
                              new StringBuilder()
                                    .append(
                                          "Error creating downloading log bundle: no destination for ")
                                    .append(prjName).append(" ")
                                    .append(host).toString());
               }

               DefaultHttpClient httpclient = new DefaultHttpClient();
               httpclient = WebClientDevWrapper.wrapClient(httpclient);
               
               HttpGet httpget = new HttpGet(url);
               if (ticket != null && ticket.length() > 0) {
                  httpget.addHeader("Cookie", new StringBuilder()
                        .append("vmware_cgi_ticket=").append(ticket).toString());
               }
               HttpResponse response = httpclient.execute(httpget);

               HttpEntity entity = response.getEntity();

               if (entity != null) {
                  String manifestName = getManifestFileName(prjName, host);
                  File manifest = new File(manifestName);
                  if (manifest.exists())
                     deleteLogFile(prjName, host, "");
                  
                  refreshRunnable = new LogRefreshRunnable(entity, destLocation,
                        manifestName, host, prjName, resName);
                  Thread worker = new Thread(refreshRunnable);
                  worker.start();
               }
            }
         }
      }
      return refreshRunnable;
   }

   @POST
   @Path("/{id}/type/")
   @Consumes(MediaType.APPLICATION_XML)
   public Response defineLog(
         @PathParam("id") String typeName,
         InputStream is) {
      ILogBrowserManager manager =
            LogBrowserPlugin.getDefault().getLogBrowserManager();
      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

      String[] dirs = manager.getCustomTemplateDirs();
      if (dirs.length == 0) {
         dirs = new String[1];
         IPath path = root.getLocation();
         path = path.append("UserTemplates");
         File file = path.toFile();
         if (!file.exists()) {
            if (!file.mkdir()) {
               throw ExceptionResponseFactory.getInstance().getWebException(
                     Response.Status.NOT_MODIFIED,
                     PLUGIN_ID,
                     new StringBuilder().append("Cannot create '")
                           .append(file.toString()).append("'.").toString());
            }
         }
         dirs[0] = path.toString();
      }
      File file =
            new File(new StringBuilder().append(dirs[0]).append(File.separator)
                  .append(typeName).append(".logx").toString());
      if (!isInsideFolder(new File(dirs[0]), file)) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST,
               PLUGIN_ID,
               new StringBuilder().append("Invalid log type name '")
                     .append(typeName).append("'.").toString());
      }
      if (file.exists())
         file.delete();

      FileOutputStream out = null;

      try {
         file.createNewFile();
         out = new FileOutputStream(file);
         IOUtils.copy(is, out);
      }
      catch (IOException e) {
         throw ExceptionResponseFactory.getInstance()
               .getWebException(
                     Response.Status.BAD_REQUEST,
                     PLUGIN_ID,
                     e.getMessage());
      }
      finally {
         if (out != null) {
            try {
               out.close();
            }
            catch (IOException e) {
               throw ExceptionResponseFactory.getInstance()
                     .getWebException(
                           Response.Status.BAD_REQUEST,
                           PLUGIN_ID,
                           e.getMessage());
            }
         }
      }
      manager.setCustomTemplateDirs(dirs);

      return Response.ok().build();
   }

   @POST
   @Path("/{project}/{host}/type/{type}/")
   public LogFileResult selectLog(
         @PathParam("project") String prjName,
         @PathParam("host") String hostName,
         @PathParam("type") String logxType,
         @DefaultValue("") @QueryParam("p") String path) {
      
      ILogBrowserManager manager =
         LogBrowserPlugin.getDefault().getLogBrowserManager();
      LogxFileSetCreator creator = new LogxFileSetCreator();
      LogFileResult result = new LogFileResult();

      LogxFile fileType = null;

      String logFormat = this.stripQuotes(logxType);
      boolean localPath = false;
      if (path != null && !path.isEmpty()) {
         localPath = true;
         path = this.stripQuotes(path);
      }
      if (!localPath &&
         (hostName.equalsIgnoreCase("Local") ||
          hostName.endsWith("localhost"))) localPath = true;
      
      LogxFile[] logFormatsByHost =
            manager.getLogFormatsByHostService(hostName, localPath);
      for (LogxFile f: logFormatsByHost) {
         if (logFormat.equalsIgnoreCase(f.getLogFormatName())) {
            fileType = f;
            break;
         }
      }
      if (fileType == null) {
         throw ExceptionResponseFactory
               .getInstance()
               .getWebException(
                     Response.Status.BAD_REQUEST,
                     PLUGIN_ID,
                     new StringBuilder().append("Log type '").append(logxType)
                           .append("' not recognized.").toString());
      }

      creator.setProject(this.stripQuotes(prjName));

      String fname =
            creator.getLogxFilename(hostName, logFormat, false);
      List<IProject> projects = _manager.getProjects();
      for (IProject p: projects) {
         // an existing log of this name counts only in the project asked for
         if (!p.getName().equals(this.stripQuotes(prjName))) {
            continue;
         }
         IPath loc = p.getLocation();
         File f = new File(loc.toOSString());
         String[] fileNames = f.list();
         for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i].equals(fname)) {
               result.setName(fname);
               return result;
            }
         }
      }

      try {
         String regex =
               new StringBuilder().append(
                     "(Regular Expression: "). append(fileType.getSystemType()
                           .getFileRegex()).append(")").toString();
         String fileLocation = fileType.getSystemType().getDir();
         if (localPath)
            fileLocation = path;
         
         creator.addLogxFilesToList(hostName, fileType,
               fileType.getLogFormatName(), fileType.getArchivePath(),
               fileLocation, regex);
         List<LogxFile> lxFiles = creator.getLxFiles();
         for (LogxFile lxFile: lxFiles) {
            LogxFileSetCreator.createLogxFile(prjName,
                  lxFile, null, new NullProgressMonitor());
            String fileName = lxFile.getLogxFileName();
            if (!fileName.endsWith(".logx"))
               fileName = fileName + ".logx";
            IContainer container =
                  (IContainer) LogxFileSetCreator.getLogxResource(prjName);
            container.getFile(new org.eclipse.core.runtime.Path(fileName));
            result.setName(fileName);
            return result;
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, e);
      }
      
      throw ExceptionResponseFactory
            .getInstance()
            .getWebException(
                  Response.Status.BAD_REQUEST,
                  PLUGIN_ID,
                  new StringBuilder().append("Log type '").append(logxType)
                        .append("' not recognized.").toString());
   }

   @GET
   @Path("/{project}/{resource}/count/")
   public LogTableResult getCount(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @DefaultValue("true") @QueryParam("filter") String filterString) {
      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }

      IFilteredList<LogItem> items = logFile.getFilterList();
      LogTableResult result = new LogTableResult();
      // filter=false asks for the unfiltered count
      result.setNumEntries(Boolean.parseBoolean(filterString) ? items.size() : items.getUnfiltered().size());
      return result;
   }

   @GET
   @Path("/{project}/{resource}/columns/")
   public List<ColumnDataResult> listColumns(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName) {
      List<ColumnDataResult> result = new ArrayList<ColumnDataResult>();
      LogFileAnalyzer logFile = null;
      StringBuilder errorMsg = new StringBuilder();

      logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }

      LogFormat format = logFile.getLogFormat();
      String[] names = format.getColumnNames();
      int[] widths = format.getColumnWeights();
      for (int i = 0; i < names.length; i++) {
         ColumnDataResult col = new ColumnDataResult();
         col.setFieldName(names[i]);
         col.setVisible(true);
         col.setFieldWidth(widths[i]);
         result.add(col);
      }
      return result;
   }
   
   private String cleanResult(String value) {
      return value.replace('\u0000', '_');
   }

   @GET
   @Path("/{project}/{resource}/entries/")
   @Produces("application/xml;charset=UTF-8")
   public LogTableResult getEntries(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @DefaultValue("") @QueryParam("filter") String filterString,
         @DefaultValue("0") @QueryParam("first") String firstIndex,
         @DefaultValue("30") @QueryParam("cnt") String count) {
      LogTableResult res = new LogTableResult();

      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }

      res.setStatus("done");
      int start = Integer.parseInt(this.stripQuotes(firstIndex));
      int entriesPerPage = Integer.parseInt(this.stripQuotes(count));

      IFilteredList<LogItem> filterList = logFile.getFilterList();
      List<LogItem> items;

      boolean isFiltered = filterString != null && !filterString.isEmpty();
      if (isFiltered) {
         LogItem itemArray[] = new LogItem[filterList.size()];
         filterList.toArray(itemArray);
         items = new ArrayList<LogItem>();
         for (LogItem logItem: itemArray) {
            items.add(logItem);
         }
      }
      else {
         items = filterList.getUnfiltered();
      }
      if (start >= items.size()) start = 0;
      int nEntries = entriesPerPage;
      if (nEntries < 1) nEntries = 30;
      if (start + nEntries >= items.size()) nEntries = items.size() - start;
      LogFormat fmt = logFile.getLogFormat();
      String[] cols = fmt.getColumnNames();

      List<LogEntryResult> entries = new ArrayList<LogEntryResult>();
      for (int i = start; i < start + nEntries; i++) {
         LogItem item = items.get(i);
         LogEntryResult entry = new LogEntryResult();
         entry.setTime(item.getLogDate().toString());
         String[] values = new String[cols.length];
         for (int c = 0; c < cols.length; c++) {
            try {
               Object o = item.getLogField(c, fmt);
               if (o instanceof String) {
                  values[c] = (String) o;
               }
               else if (o instanceof Long) {
                  values[c] = ((Long) o).toString();
               }
               else if (o instanceof LogDate) {
                  LogDate d = (LogDate) o;
                  values[c] = d.toString();
                  res.setTime(String.valueOf(d.getLogDateFormat()
                        .getDateDelta()));
               }
               values[c] = cleanResult(values[c]);
            }
            catch (IOException e) {
               values[c] = e.getMessage();
            }
         }
         entry.setValues(values);
         try {
            String extraLines = item.getLogExtra(fmt);
            entry.setExtraLines(extraLines);
         }
         catch (IOException e) {
            logger.error(
                  new StringBuilder().append(
                        "Unable to retrieve extra info from " + "log entry: ")
                        .append(item).toString(),
                  e);
         }
         if (isFiltered) {
            entry.setGroup(
                  new StringBuilder().append(item.getGroupId() & 1).toString());
         }
         entries.add(entry);
      }
      res.setRows(entries);
      res.setColumns(cols);
      return res;
   }

   @GET
   @Path("/{project}/{resource}/find/{pattern}/")
   public LogTableResult findPattern(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @PathParam("pattern") String pattern,
         @DefaultValue("0") @QueryParam("first") String firstIndex,
         @DefaultValue("") @QueryParam("t") String time) {

      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }

      int startingPoint = Integer.parseInt(this.stripQuotes(firstIndex));
      LogTableResult result = new LogTableResult();
      List<Integer> rows;
      if (time != null && !time.isEmpty()) {
         rows = logFile.findDate(this.stripQuotes(time));
      }
      else {
         rows = logFile.findPattern(pattern, startingPoint);
      }
      Integer[] rowsArray = new Integer[rows.size()];
      rows.toArray(rowsArray);
      result.setFindRows(rowsArray);
      return result;
   }

   @POST
   @Path("/{project}/{resource}/adjust/")
   public Response adjustTime(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @DefaultValue("0") @QueryParam("t") String timeString) {

      StringBuilder errorMsg = new StringBuilder();
      if (resName == null || resName.isEmpty()) {
      }
      else {
         LogFileAnalyzer logFile =
               getLogFileAnalyzer(prjName, resName, errorMsg);
         if (logFile == null) {
            throw ExceptionResponseFactory
                  .getInstance()
                  .getWebException(Response.Status.BAD_REQUEST, PLUGIN_ID,
                        errorMsg.toString());
         }

         LogFormat logFormat = logFile.getLogFormat();
         long dateDelta = Long.parseLong(timeString);

         try {
            logFormat.setDateDelta(dateDelta);
         }
         catch (Exception e) {
            throw ExceptionResponseFactory.getInstance().getWebException(
                  Response.Status.BAD_REQUEST,
                  PLUGIN_ID,
                  new StringBuilder().append("Cannot adjust the time for '")
                        .append(resName).append("': ").append(e.getMessage())
                        .toString());
         }
      }
      return Response.ok().build();
   }

   public class MyFilterListener implements IFilterListener<LogItem> {
      private LogFileAnalyzer analyzer;

      public MyFilterListener(LogFileAnalyzer logFile) {
         this.analyzer = logFile;
      }

      @Override
      public void filterPerformed(IFilteredList<LogItem> filterList) {
         synchronized (working) {
            working = false;
            LogFilter filter = this.analyzer.getLogFilter();
            filter.setFilterEnabled(false);
         }
      }
   }

   public class WebLogFilterRunner extends BaseLogFilterRunner {
      private LogFileAnalyzer _analyzer;

      public WebLogFilterRunner(LogFileAnalyzer analyzer) {
         super(analyzer.getLogFilter());
         this._analyzer = analyzer;
      }

      public void updateFilter(IProgressMonitor monitor) throws Exception {
         this._analyzer.updateFilter(monitor);
      }

      public void showError(String message) {
      }
   }

   @GET
   @Path("/{project}/{resource}/filter/")
   public LogTableResult getFilters(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName) {
      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      LogTableResult result = new LogTableResult();
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      Map<String, LogFilter> filters = logFile.getNamedFilterList();
      Set<Entry<String, LogFilter>> entries = filters.entrySet();
      Iterator<Entry<String, LogFilter>> it = entries.iterator();
      while (it.hasNext()) {
         Entry<String, LogFilter> e = it.next();
         FilterResult filter = new FilterResult();
         filter.setFilterName(e.getKey());
         filter.setFilter(e.getValue());
         result.getFilters().add(filter);
      }
      return result;
   }

   @GET
   @Path("/{project}/{resource}/filter/{id}/")
   public FilterResult getFilters(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @PathParam("id") String filterName) {

      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }

      Map<String, LogFilter> filters = logFile.getNamedFilterList();
      LogFilter filter = filters.get(filterName);
      if (filter == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST,
               PLUGIN_ID,
               new StringBuilder().append("Filter '").append(filterName)
                     .append("' not found.").toString());
      }
      FilterResult result = new FilterResult();
      result.setFilterName(filterName);
      result.setFilter(filter);
      return result;
   }

   @POST
   @Path("/{project}/{resource}/filter/")
   public Response applyFilter(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @DefaultValue("") @QueryParam("q") String filterString,
         @DefaultValue("0") @QueryParam("around") String aroundString) {
      StringBuilder errorMsg = new StringBuilder();
      this.working = false;
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      String sAround = this.stripQuotes(aroundString);
      int nAround = -1;
      if (sAround != null && !sAround.isEmpty()) {
         nAround = Integer.parseInt(sAround);
      }
      String value = this.stripQuotes(filterString);
      LogFilter filter = logFile.useLogFilter(null);
      try {
         filter.setFirstKeyword(value);
         if (nAround != -1) {
            filter.setNumSurroundingLines(nAround);
         }
         filter.setFilterEnabled(true);
      }
      catch (Exception e) {
         e.printStackTrace();
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, e);
      }
      this.listener = new MyFilterListener(logFile);
      logFile.addFilterListener(listener);
      BaseLogFilterRunner lfRunner = new WebLogFilterRunner(logFile);

      try {
         Thread t = new Thread(lfRunner);
         t.start();
         t.join();
         logFile.removeFilterListener(listener);
      }
      catch (InterruptedException e) {
         synchronized(this.working) {
            this.working = false;
            logFile.removeFilterListener(listener);
            filter.setFilterEnabled(false);
         }
      }
      return Response.ok().build();
   }

   /**
    * Applies saved filter.
    *
    * @param prjName
    *    project name
    * @param resName
    *    resource name
    * @param filterName
    *    filter name to be applied
    * @return
    *    response
    */
   @POST
   @Path("/{project}/{resource}/filter/{id}")
   public Response applyFilter(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @PathParam("id") String filterName) {
      StringBuilder errorMsg = new StringBuilder();
      this.working = false;
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      String value = this.stripQuotes(filterName);
      LogFilter filter = logFile.useLogFilter(value);
      filter.setFilterEnabled(true);
      this.listener = new MyFilterListener(logFile);
      logFile.addFilterListener(listener);
      BaseLogFilterRunner lfRunner = new WebLogFilterRunner(logFile);
      try {
         Thread t = new Thread(lfRunner);
         t.start();
         t.join();
         logFile.removeFilterListener(listener);
      }
      catch (InterruptedException e) {
         synchronized(this.working) {
            this.working = false;
            logFile.removeFilterListener(listener);
            filter.setFilterEnabled(false);
         }
      }
      return Response.ok().build();
   }

   @POST
   @Path("/{project}/{resource}/filter/{id}/save/")
   @Consumes(MediaType.APPLICATION_XML)
   public Response saveFilter(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @PathParam("id") String filterName,
         InputStream is) {
      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      Document doc = null;
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      try {
         // reject DOCTYPE declarations so no external entities get resolved
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder db = dbf.newDocumentBuilder();
         dbf.setIgnoringComments(true);
         doc = db.parse(is);
         Map<String, LogFilter> filters = logFile.getNamedFilterList();
         filterName = this.stripQuotes(filterName);
         LogFilter filter = filters.get(filterName);
         if (filter != null) {
            filters.remove(filter);
         }
         // create filter
         filter = new LogFilter(filterName, 0, 2);
         filters.put(filterName, filter);
         FilterItem filterItem = null;
         List<Node> rowNodes;
         List<Node> condNodes;
         int row = 0;
         for (int i = 0; i < doc.getChildNodes().getLength(); i++) {
            Node node = doc.getChildNodes().item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
               String tag = node.getNodeName();
               if (tag.equalsIgnoreCase("Filter")) {
                  rowNodes = XMLUtil.getAllChildrenNamed("conditions", node);
                  for (Node rowNode: rowNodes) {
                     int col = 0;
                     condNodes = XMLUtil.getAllChildrenNamed("Condition", rowNode);
                     for (Node condNode: condNodes) {
                        if (col > 1) {
                           break;
                        }
                        filterItem = new FilterItem();
                        filter.setFilterItem(row, col, filterItem);
                        for (
                              int cc = 0;
                              cc < condNode.getChildNodes().getLength();
                              cc++) {
                           Node opNode = condNode.getChildNodes().item(cc);
                           if (XMLUtil.isTextNode(opNode)) {
                              String val = XMLUtil.getTextNodeValue(opNode);
                              tag = opNode.getNodeName();
                              if (tag.equalsIgnoreCase("operator")) {
                                 LogBrowserConsts.BooleanConnector oper =
                                       LogBrowserConsts.BooleanConnector.SKIP;
                                 if (val != null && val.equalsIgnoreCase("AND")) {
                                    oper = LogBrowserConsts.BooleanConnector.AND;
                                 }
                                 else if (val != null && val.equalsIgnoreCase("OR")) {
                                    oper = LogBrowserConsts.BooleanConnector.OR;
                                 }
                                 filterItem.setBoolConnector(oper);
                              }
                              else if (tag.equalsIgnoreCase("isNot")) {
                                 filterItem.setNegateFlag(true);
                              }
                              else if (tag.equalsIgnoreCase("isRegEx")) {
                                 filterItem.setRegexFlag(true);
                              }
                              else if (tag.equalsIgnoreCase("pattern")) {
                                 if (val != null) {
                                    filterItem.setKeyword(val);
                                 }
                              }
                           }
                        }
                        col++;
                     }
                     row++;
                  }
               }
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, e);
      }
      if (!logFile.saveFilters(errorMsg)) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      return Response.ok().build();
   }

   @POST
   @Path("/{project}/{resource}/filter/{id}/delete/")
   public Response deleteFilter(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @PathParam("id") String filterName) {
      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      Map<String, LogFilter> filters = logFile.getNamedFilterList();
      filterName = this.stripQuotes(filterName);
      LogFilter filter = filters.get(filterName);
      if (filter != null)
         logFile.deleteFilter(filterName);

      if (!logFile.saveFilters(errorMsg)) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      return Response.ok().build();
   }

   // ---- Calls of the command line client ------------------------------------
   @POST
   @Path("/ping/{data}/")
   public Response ping(@PathParam("data") String data) {
      logger.info("ping {}", data);
      return Response.ok().build();
   }

   @GET
   @Path("/version/")
   public String getVersion() {
      return LogBrowserWsPlugin.getDefault().getBundle().getVersion().toString();
   }

   /**
    * Lists the .logx files of every open project, whether each is loaded, and the name of the
    * filter last applied to it.
    */
   @GET
   @Path("/list/")
   public List<LogFileResult> listLogs() {
      List<LogFileResult> result = new ArrayList<LogFileResult>();
      for (IProject prj: _manager.getProjects()) {
         if (!prj.isOpen() || prj.getLocation() == null) {
            continue;
         }
         String[] names = prj.getLocation().toFile().list();
         if (names == null) {
            continue;
         }
         Arrays.sort(names);
         for (String name: names) {
            if (!name.endsWith(".logx")) {
               continue;
            }
            LogFileResult lf = new LogFileResult();
            lf.setProject(prj.getName());
            lf.setName(name);
            LogFileAnalyzer logFile = _manager.findLogFileAnalyzer(prj.getName(), name);
            boolean loaded = logFile != null && logFile.getLogFormat() != null;
            lf.setStatus(loaded ? "loaded" : "unloaded");
            if (loaded && !logFile.getLogFilter().isJustAKeyword()) {
               lf.setFilter(logFile.getLogFilter().getName());
            }
            result.add(lf);
         }
      }
      return result;
   }

   /**
    * Index, in the filtered (or with filter=false the unfiltered) entries, of the entry with the
    * given log entry number; -1 when it is not there.
    */
   @GET
   @Path("/{project}/{resource}/index/{entry}/")
   public LogTableResult getEntryIndex(
         @PathParam("project") String prjName,
         @PathParam("resource") String resName,
         @PathParam("entry") String entry,
         @DefaultValue("true") @QueryParam("filter") String filterString) {
      StringBuilder errorMsg = new StringBuilder();
      LogFileAnalyzer logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
      if (logFile == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      IFilteredList<LogItem> filterList = logFile.getFilterList();
      List<LogItem> items = Boolean.parseBoolean(filterString) ? filterList
            : filterList.getUnfiltered();
      IndexMatcher matcher = new IndexMatcher(Long.parseLong(this.stripQuotes(entry)));
      LogTableResult result = new LogTableResult();
      result.setNumEntries(-1);
      for (int i = 0; i < items.size(); i++) {
         if (matcher.matches(items.get(i))) {
            result.setNumEntries(i);
            break;
         }
      }
      return result;
   }

   /**
    * Log types found in the log bundle at path p.
    */
   @GET
   @Path("/bundle/")
   public BundleInfoRequest getBundleInfo(@DefaultValue("") @QueryParam("p") String path) {
      File bundle = new File(this.stripQuotes(path));
      LogxFileSetCreator creator = new LogxFileSetCreator();
      try {
         creator.addLogxFilesToList(LogFileManager.LOCALHOST, null, "[VMware Log Bundle]",
               bundle.getAbsolutePath(), bundle.getParent() + File.separator,
               bundle.getName(), false);
      }
      catch (Exception e) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, e.getMessage());
      }
      BundleInfoRequest result = new BundleInfoRequest();
      for (LogxFile f: creator.getLxFiles()) {
         result.addLogType(f.getLogFormatName());
      }
      return result;
   }

   /**
    * Makes a .logx file in the project for each requested log type ("all" for every one) found
    * in the log bundle at the request's path.
    */
   @POST
   @Path("/bundle/")
   @Consumes(MediaType.APPLICATION_XML)
   public LogFileResult[] loadLogBundle(DownloadRequest request) {
      String host = request.getHostName() == null ? LogFileManager.LOCALHOST
            : request.getHostName();
      File bundle = new File(this.stripQuotes(request.getPath()));
      LogxFileSetCreator creator = new LogxFileSetCreator();
      creator.setProject(request.getPrjName());
      // the .logx files are named after the host the bundle comes from; so is the manifest
      LogSystemType bundleType = null;
      try {
         creator.addLogxFilesToList(host, null, "[VMware Log Bundle]",
               bundle.getAbsolutePath(), bundle.getParent() + File.separator,
               bundle.getName(), false);
         bundleType = LogBrowserPlugin.getDefault().getLogBrowserManager()
               .getTgzFileTypeService(host, bundle.getAbsolutePath());
      }
      catch (Exception e) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, e.getMessage());
      }
      if (bundleType != null && bundleType.getDir() != null && !bundleType.getDir().isEmpty()) {
         host = bundleType.getDir();
      }
      return createLogxFiles(request, host, bundle.getAbsolutePath(), creator.getLxFiles());
   }

   /**
    * Makes a .logx file in the project for each requested log type (all when none is given) of
    * the host, reading the logs from the request's path or from each type's usual directory. A
    * host that is not yet known needs its host type, user name and password.
    */
   @POST
   @Path("/download/")
   @Consumes(MediaType.APPLICATION_XML)
   public LogFileResult[] download(DownloadRequest request) {
      String host = request.getHostName();
      String path = request.getPath();
      if (host == null || request.getPrjName() == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, "A host and a project must be given.");
      }
      if (!LogFileManager.isLocalHost(host)) {
         ITargetManager targetMgr = TargetManagerPlugin.getTheTargetManager();
         ITarget target = targetMgr.findTarget(host);
         if (target == null) {
            if (request.getHostType() == null) {
               throw ExceptionResponseFactory.getInstance().getWebException(
                     Response.Status.BAD_REQUEST, PLUGIN_ID,
                     "The host type of '" + host + "' needs to be supplied.");
            }
            target = targetMgr.createTarget(request.getHostType(), host, host);
         }
         if (request.getUserName() == null) {
            throw ExceptionResponseFactory.getInstance().getWebException(
                  Response.Status.BAD_REQUEST, PLUGIN_ID,
                  "A user name needs to be supplied for host '" + host + "'.");
         }
         if (request.getPassword() == null) {
            throw ExceptionResponseFactory.getInstance().getWebException(
                  Response.Status.BAD_REQUEST, PLUGIN_ID,
                  "A password needs to be supplied for user name '" + request.getUserName()
                        + "' on host '" + host + "'.");
         }
         target.setUserId(request.getUserName());
         target.setPassword(request.getPassword(), true);
      }

      ILogBrowserManager manager = LogBrowserPlugin.getDefault().getLogBrowserManager();
      LogxFile[] formats = manager.getLogFormatsByHostService(host, path != null);
      // A remote host that could not be contacted (e.g. a wrong password) is reported by the host
      // type the new-log wizard shows for it; the next download contacts it again.
      ITarget remoteHost = TargetManagerPlugin.getTheTargetManager().findTarget(host);
      if (remoteHost != null && "Error contacting host".equals(manager.getHostType(remoteHost, false))) {
         manager.clearHostFormats(host);
         TargetManagerPlugin.getTheTargetManager().removeTarget(remoteHost);
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, "Error contacting host '" + host + "'.");
      }
      LogxFileSetCreator creator = new LogxFileSetCreator();
      creator.setProject(request.getPrjName());
      List<LogxFile> lxFiles = new ArrayList<LogxFile>();
      try {
         for (LogxFile f: formats) {
            if (!isRequestedType(request, f.getLogFormatName())) {
               continue;
            }
            String regex = "(Regular Expression: " + f.getSystemType().getFileRegex() + ")";
            String dir = path != null ? this.stripQuotes(path) : f.getSystemType().getDir();
            // The file lists join the folder and the file names, so a given folder gets a separator.
            if (path != null && !dir.endsWith("/") && !dir.endsWith("\\")) {
               dir += "/";
            }
            creator.addLogxFilesToList(host, f, f.getLogFormatName(), f.getArchivePath(), dir,
                  regex, false);
            lxFiles.addAll(creator.getLxFiles());
         }
      }
      catch (Exception e) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, e.getMessage());
      }
      return createLogxFiles(request, host, null, lxFiles);
   }

   private static boolean isRequestedType(DownloadRequest request, String type) {
      String[] types = request.getLogxTypes();
      if (types == null || types.length == 0) {
         return true;
      }
      for (String t: types) {
         if (t.equalsIgnoreCase("all") || t.equalsIgnoreCase(type)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Writes the .logx files of the requested types and records them in the host's manifest, so
    * that delete can remove them again.
    */
   private LogFileResult[] createLogxFiles(DownloadRequest request, String host, String source,
         List<LogxFile> lxFiles) {
      String prjName = request.getPrjName();
      List<LogFileResult> result = new ArrayList<LogFileResult>();
      Calendar now = Calendar.getInstance();
      String nowString = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
            + now.get(Calendar.DAY_OF_MONTH) + " " + now.get(Calendar.HOUR_OF_DAY) + ":"
            + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND);
      StringBuilder manifest = new StringBuilder();
      try {
         for (LogxFile f: lxFiles) {
            if (!isRequestedType(request, f.getLogFormatName())) {
               continue;
            }
            LogxFileSetCreator.createLogxFile(prjName, f, null, new NullProgressMonitor());
            LogFileResult lf = new LogFileResult();
            lf.setProject(prjName);
            lf.setName(f.getLogxFileName());
            lf.setType(f.getLogFormatName());
            lf.setStatus("unloaded");
            lf.setDate(nowString);
            result.add(lf);
            manifest.append("file=").append(f.getLogxFileName()).append("\n")
                  .append("type=").append(f.getLogFormatName()).append("\n")
                  .append("date=").append(nowString).append("\n");
         }
         if (result.isEmpty()) {
            return new LogFileResult[0];
         }
         File manifestFile = new File(getManifestFileName(prjName, host));
         boolean isNew = !manifestFile.exists();
         FileWriter out = new FileWriter(manifestFile, true);
         try {
            if (isNew) {
               out.write("source=" + (source != null ? source : host) + "\n");
            }
            out.write(manifest.toString());
         }
         finally {
            out.close();
         }
      }
      catch (Exception e) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, e);
      }
      return result.toArray(new LogFileResult[result.size()]);
   }

   // -- Internal Methods --
   private static boolean isInsideFolder(File baseDir, File file) {
      try {
         String basePath = baseDir.getCanonicalPath();
         if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
         }
         return file.getCanonicalPath().startsWith(basePath);
      }
      catch (IOException e) {
         return false;
      }
   }

   protected String stripQuotes(String s) {
      if (s == null || s.length() < 2) {
         return s;
      }
      if ((s.charAt(0) == '\'') && (s.charAt(s.length() - 1) == '\'')) {
         s = s.substring(1, s.length() - 1);
      }
      else if ((s.charAt(0) == '"') && (s.charAt(s.length() - 1) == '"')) {
         s = s.substring(1, s.length() - 1);
      }
      return s;
   }

   protected LogFileAnalyzer getLogFileAnalyzer(
         String prjName,
         String resName,
         StringBuilder errorMsg) {
      LogFileAnalyzer logFile;
      resName = this.stripQuotes(resName);
      logFile = _manager.getLogFileAnalyzer(prjName, resName);
      if (logFile == null) {
         errorMsg.append("error: no log file.");
         return null;
      }
      try {
         if (!logFile.open()) {
            errorMsg.append("error: cannot open log file: ").append(resName);
            return null;
         }
      }
      catch (Exception e1) {
         errorMsg.append("error: cannot open log file: ")
               .append(e1.getMessage());
         return null;
      }
      try {
         while (logFile.isWorking()) {
            System.out.println("Waiting...");
            Thread.sleep(1000);
         }
      }
      catch (InterruptedException e) {
         errorMsg.append("error: interrupted while processing file ")
               .append(e.getMessage());
         Thread.currentThread().interrupt();
         return null;
      }
      return logFile;
   }

   protected String getVMSupportFileName(String prjName, String host) {
      String destLocation =
            new StringBuilder().append(this.getWarBase())
                  .append(File.separator).append(host)
                  .append("_vmsupport.tgz").toString();
      if (!isInsideFolder(new File(this.getWarBase()), new File(destLocation))) {
         return null;
      }
      return destLocation;
   }

   protected String getManifestFileName(String prjName, String host) {
      IProject project = this._manager.find(prjName);
      if (project == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST,
               PLUGIN_ID,
               new StringBuilder().append("Project '").append(prjName)
                     .append("' does not exist.").toString());
      }
      String destLocation =
            new StringBuilder().append(project.getLocation().toString())
                  .append("/").append(host).append("_manifest.txt").toString();
      return destLocation;
   }

   @GET
   @Path("/{project}/{host}/download")
   @Produces(MediaType.APPLICATION_OCTET_STREAM)
   public String fetchLogFileOrBundle(
         @PathParam("project") String prjName,
         @PathParam("host") String hostName,
         @DefaultValue("") @QueryParam("log") String resName) {
      DataInputStream in = null;
      BufferedReader br = null;
      StringBuilder errorMsg = new StringBuilder();
      if (!(resName == null || resName.isEmpty())) {
         LogFileAnalyzer logFile = null;
         logFile = getLogFileAnalyzer(prjName, resName, errorMsg);
         if (logFile == null) {
            throw ExceptionResponseFactory.getInstance().getWebException(
                  Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
         }
         
         String fName =
               new StringBuilder().append(File.separator)
                     .append(resName.replace(".logx", "")).append(".gz")
                     .toString();
         String path = new StringBuilder().append(this.getWarBase()).append(fName).toString();
         File destFile = new File(path);
         
         GZIPOutputStream out = null;
         try {
            out = new GZIPOutputStream(new FileOutputStream(destFile));
            List<RAFile> files = logFile.getAllFiles();
            for (RAFile f: files) {
               br = null;
               try {
                  String fname = f.getTargetFilePath(true);
                  in = new DataInputStream(new FileInputStream(fname));
                  br = new BufferedReader(new InputStreamReader(in));
                  String strLine;
                  while ((strLine = br.readLine()) != null) {
                     strLine =
                           new StringBuilder().append(strLine).append("\n")
                                 .toString();
                     out.write(strLine.getBytes());
                  }
               }
               catch (final IOException e) {
                  errorMsg.append("Error creating log file: ")
                        .append(e.getMessage())
                        .append("\n");
               }
               finally {
                  try {
                     if (br != null) {
                        br.close();
                     }
                  }
                  catch (Exception e) {
                     errorMsg
                           .append("Error closing streams: ")
                           .append(e.getMessage())
                           .append("\n");
                  }
               }
            }
         }
         catch (final FileNotFoundException e) {
            errorMsg.append("Error creating temp file: ")
                  .append(e.getMessage())
                  .append("\n");
         }
         catch (IOException e) {
            errorMsg.append("Error creating temp file: ")
                  .append(e.getMessage())
                  .append("\n");
         }
         if (out != null) {
            try {
               out.close();
            }
            catch (IOException e) {
               errorMsg.append("Error closing streams: ")
                     .append(e.getMessage())
                     .append("\n");
            }
         }

         if (errorMsg.length() > 0) {
            throw ExceptionResponseFactory.getInstance().getWebException(
                  Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
         }

         return new StringBuilder().append(CONTEXT_PATH).append(fName)
               .toString();
      }
      else {
         // find manifest by host name
         String manifestName = this.getManifestFileName(prjName, hostName);
         File manifest = new File(manifestName);
         if (!manifest.exists()) {
            errorMsg.append(new StringBuilder().append("Manifest for '")
                  .append(hostName).append("' not found.\n").toString());
         }
         else {
            try {
               in = new DataInputStream(new FileInputStream(manifestName));
               br = new BufferedReader(new InputStreamReader(in));
               String strLine;
               while ((strLine = br.readLine()) != null) {
                  if (strLine.startsWith("bundle=")) {
                     int indx = strLine.lastIndexOf(File.separatorChar);
                     strLine = strLine.substring(indx);
                     return new StringBuilder().append(CONTEXT_PATH)
                           .append(strLine).toString();
                  }
               }
            }
            catch (Exception e) {
               errorMsg.append(e.getMessage());
            }
            finally {
               try {
                  if (br != null) {
                     br.close();
                  }
               }
               catch (Exception e) {
                  errorMsg
                        .append("Error closing streams: ")
                        .append(e.getMessage())
                        .append("\n");
               }
            }
         }
      }
      if (errorMsg.length() > 0) {
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST, PLUGIN_ID, errorMsg.toString());
      }
      return null;
   }

   @POST
   @Path("/{project}/{host}/delete")
   public Response deleteLogFile(
         @PathParam("project") String prjName,
         @PathParam("host") String hostName,
         @DefaultValue("") @QueryParam("log") String resName) {
      StringBuilder errorMsg = new StringBuilder();
      boolean failed = false;
      
      IProject project;
      File f = null;
      DataInputStream in = null;
      BufferedReader br = null;

      String manifestName = this.getManifestFileName(prjName, hostName);
      File manifest = new File(manifestName);
      if (!manifest.exists())
         throw ExceptionResponseFactory.getInstance().getWebException(
               Response.Status.BAD_REQUEST,
               PLUGIN_ID,
               new StringBuilder().append("manifest for '").append(hostName)
                     .append("' not found.").toString());

      String strLine;
      // With a log given only that log is deleted; the manifest keeps the others, and the
      // bundle and manifest go with the last log.
      String onlyLog = this.stripQuotes(resName);
      StringBuilder kept = new StringBuilder();
      boolean keepEntry = false;
      boolean logsLeft = false;
      String bundleName = null;
      try {
         project = this._manager.find(prjName);
         in = new DataInputStream(new FileInputStream(manifestName));
         br = new BufferedReader(new InputStreamReader(in));
         while ((strLine = br.readLine()) != null) {
            if (strLine.startsWith("file=")) {
               keepEntry = onlyLog != null && !onlyLog.isEmpty()
                     && !onlyLog.equals(this.stripQuotes(strLine.substring(5)));
               logsLeft |= keepEntry;
            }
            if (keepEntry || strLine.startsWith("bundle=") || strLine.startsWith("source=")) {
               kept.append(strLine).append("\n");
            }
            if (strLine.startsWith("bundle=")) {
               bundleName = strLine.substring(7);
            }
            if (!strLine.startsWith("file=") || keepEntry) continue;

            resName = this.stripQuotes(strLine.substring(5));
            LogFileAnalyzer logFile = _manager.getLogFileAnalyzer(prjName, resName);
            if (logFile == null) continue;
            
            String fname = "";
            List<RAFile> files = logFile.getAllFiles();
            if (files != null) {
               for (RAFile raFile: files) {
                  try {
                     fname = raFile.getTargetFilePath(true);
                     File fdel = new File(fname);
                     fdel.delete();
                  } catch (Exception e) {
                     failed = true;
                     errorMsg.append(new StringBuilder()
                           .append("Failed to delete '")
                           .append(fname).append("' ")
                           .append(e.getMessage())
                           .append("\n")
                           .toString());
                  }
               }
            }
            IFile file = project.getFile(resName);
            if (file.exists()) {
               try {
                  file.delete(true, new NullProgressMonitor());
               }
               catch (CoreException e) {
                  failed = true;
                  errorMsg.append(new StringBuilder()
                        .append("Failed to delete '")
                        .append(resName).append("': ")
                        .append(e.getMessage())
                        .append("\n")
                        .toString());
               }
            }
            _manager.remove(prjName, resName);
         }
      }
      catch (Exception e) {
         errorMsg.append(e.getMessage()).append("\n");
         failed = true;
      }
      finally {
         if (br != null) {
            try {
               br.close();
            }
            catch (IOException e) {
               errorMsg.append(e.getMessage()).append("\n");
            }
         }
         if (!failed && logsLeft) {
            try {
               FileWriter out = new FileWriter(manifestName);
               try {
                  out.write(kept.toString());
               }
               finally {
                  out.close();
               }
            }
            catch (IOException e) {
               errorMsg.append(e.getMessage()).append("\n");
            }
         }
         else if (!failed) {
            if (bundleName != null && !new File(bundleName).delete()) {
               errorMsg.append(new StringBuilder()
                     .append("Failed to delete '")
                     .append(bundleName).append("'.\n")
                     .toString());
            }
            f = new File(manifestName);
            try {
               f.delete();
            }
            catch (Exception e) {
               errorMsg.append(new StringBuilder()
                     .append("Failed to delete '")
                     .append(manifestName).append("': ")
                     .append(e.getMessage())
                     .append("\n")
                     .toString());
            }
         }
      }
      if (errorMsg.length() > 0) {
         throw ExceptionResponseFactory
               .getInstance()
               .getWebException(
                     Response.Status.BAD_REQUEST,
                     PLUGIN_ID,
                     new StringBuilder().append("Error deleting logs for '")
                           .append(hostName).append("': ")
                           .append(errorMsg.toString()).toString());
      }
      return Response.ok().build();
   }
}
