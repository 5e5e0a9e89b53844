/*
 * Wraps one JerseyWebServiceClient to call the log browser REST endpoints. Each request method
 * builds a relative path with PathUtils.buildUrl, mostly under "vmwb/logbrowser" and once under
 * "TargetManager". It adds any optional query parameters and then issues a GET or POST. Static
 * helpers resolve the server base URL from an environment variable or localhost with the default
 * port, which a "server" entry in a properties file can override; that file's location is fixed
 * once at class load. Query maps stay null when no optional argument is given, and that null is
 * passed to the client.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.vmware.vide.cli.utils.JerseyWebServiceClient;
import com.vmware.vide.cli.utils.PathUtils;
import com.vmware.vide.cli.utils.WebServiceException;
import com.vmware.vide.vlogbrowser.ws.model.BundleInfoRequest;
import com.vmware.vide.vlogbrowser.ws.model.ColumnDataResult;
import com.vmware.vide.vlogbrowser.ws.model.DownloadRequest;
import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;
import com.vmware.vide.vlogbrowser.ws.model.LogTableResult;
import com.vmware.vide.vlogbrowser.ws.model.ProgressResult;
import com.vmware.vide.vlogbrowser.ws.model.ProjectManifest;
import com.vmware.vide.vlogbrowser.ws.model.RefreshRequest;
import com.vmware.vide.vlogbrowser.ws.model.TargetType;
import com.vmware.vide.vlogbrowser.ws.model.TargetTypes;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client proxy for the log browser web service of the vmwb-server.
 */
public class LogBrowserProxy {
   private static final Logger logger = LoggerFactory.getLogger(LogBrowserProxy.class); 

   /**
    * Created once in the constructor and used by every request method, so an instance always talks
    * to the one server URL it was built with.
    */
   private JerseyWebServiceClient wsClient;

   /*
    * If 'VMWB_SERVER_INFO_PATH' is defined, we'll use that location.
    *           Otherwise pick up from "${user.home}/.vmwb/vmwb-server/vmwb-server.properties"
    */
   private static File serverInfoFile; 
   static {
       // The environment variable wins over the home directory; with neither available,
       // serverInfoFile stays null and getUserSpecificServerHostUrl falls back to the default URL.
       String path = System.getenv("VMWB_SERVER_INFO_PATH");
       if (path == null) {
           String userHome = System.getProperty("user.home");
           if (userHome != null) {
               path = userHome + File.separator + ".vmwb" + File.separator +
                     "vmwb-server" + File.separator + "vmwb-server.properties";
           }
      }
      if (path != null) {
           serverInfoFile = new File(path);
      } else {
          serverInfoFile = null;
      }
   }
   /**
    * Can return null, and a non-null file is not checked here for existence.
    */
   public static File getServerInfoFile() {
      return serverInfoFile;
   }
   
   /**
    * Checks the env var VMLB_SERVER first, and if that doesn't exist, uses
    * localhost. Then attaches the default port
    * {@value com.vmware.vide.vlogbrowser.cli.Constants#DEFAULT_LB_SERVER_PORT}.
    */
   public static String getDefaultServerHostUrl() {
      String defaultServer = System.getenv("VMLB_SERVER");
      
      if (defaultServer == null) {
         defaultServer = "localhost";
      }
      
      return 
          "http://" + defaultServer + ":" + Constants.DEFAULT_LB_SERVER_PORT + "/";
   }
   
   /**
    * Starts from the default URL and replaces it only when the file exists, loads and has a
    * "server" key; the replacement is returned as-is, with no port or trailing slash added. Read
    * or parse failures are logged and the default is kept.
    */
   public static String getUserSpecificServerHostUrl() {
      String server = getDefaultServerHostUrl();
      File file = getServerInfoFile();
      if (file != null) {
         if (file.exists()) {
            try {
               Properties props = new Properties();
               FileInputStream in = new FileInputStream(file);
               try {
                  // The finally block closes the stream whether load succeeds or throws.
                  props.load(in);
               } finally {
                  in.close();
               }
               String serverInfo = props.getProperty("server");
               if (serverInfo != null) {
                  server = serverInfo;
                  logger.info("Loaded server info from {} server={}", file.getAbsolutePath(), server);
               } else {
                  logger.error("Loaded null server from {}",file.getAbsolutePath());
               }
            } catch (Exception e) {
               logger.error("Exception while trying to load server info file",e);
            }
         }
      }
      return server;
   }
   
   /**
    * A null serverUrl throws NullPointerException at startsWith; certificate validation is
    * disabled before the client exists, and only for URLs beginning with "https:".
    */
   public LogBrowserProxy(String serverUrl) {
       // The server speaks only TLS, with a self-signed certificate of its own.
       if (serverUrl.startsWith("https:")) {
           JerseyWebServiceClient.disableCertificateValidation();
       }
       wsClient = new JerseyWebServiceClient(serverUrl, null, null);
   }
   
   public String getServerUrl() {
   	return wsClient.getServerUrl();
   }
   /**
    * GET of vmwb/logbrowser/version, with the response body read as a plain String.
    */
   public String getServerVersion() throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl(
              "vmwb", "logbrowser", "version");
       return wsClient.getObject(String.class, relativeUrl);
   }
      
   /**
    * echoData becomes a path segment, and the POST carries no body; only a WebServiceException
    * signals failure.
    */
   public void pingServer(String echoData) throws WebServiceException {
   	String relativeUrl = PathUtils.buildUrl(
              "vmwb", "logbrowser", "ping", echoData);
      wsClient.postObject(relativeUrl);
   }
   
   /**
    * The server returns an array, which getObjects hands back as a List.
    */
   public List<ProjectManifest> getProjectManifest(String projectName) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser", 
               projectName, "manifest");

       return wsClient.getObjects(ProjectManifest[].class, relativeUrl);
   }
   
   
   /**
    * Both filters are optional and keyed "t" for the tool and "v" for the host; for example
    * toolName "a" with hostName null sends only ?t=a, and both null sends no query map.
    */
   public List<LogFileResult> getLogTypes(String projectName, String toolName, 
         String hostName) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser", 
               projectName, "type");
       
       MultivaluedMap<String, String> qparams = null;
       if (toolName != null) {
           qparams = new  MultivaluedMapImpl();
           qparams.add("t", toolName);
       }
       if (hostName != null) {
         if (qparams == null) {
             qparams = new  MultivaluedMapImpl();
         }
         qparams.add("v", hostName);       
       }
       
       return 
       	wsClient.getObjects(LogFileResult[].class, relativeUrl, qparams);
   }
   
   /**
    * Posts the definition string as the body to the same "type" path that getLogTypes reads with
    * GET.
    */
   public void defineLog(String projectName, String logDefinOption) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser", 
               projectName, "type");
       
       wsClient.postObject(logDefinOption, relativeUrl);
   }
   
   
   /**
    * Unlike getLogTypes, the tool name sits in the path before "type"; the optional id goes as
    * "p", and the POST body is null.
    */
   public LogFileResult selectLog(String projectName, String toolName, String logId,
         String id) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, toolName, "type", logId);
       
       MultivaluedMap<String, String> qparams = null;
       if (id != null) {
       	qparams =  new MultivaluedMapImpl();
       	qparams.add("p", id);
       }
       
       return 
       	wsClient.postObject(LogFileResult.class, null, relativeUrl, qparams);
   }
   
   /**
    * justCount false sends filter=false; justCount true sends no parameter and leaves the choice
    * to the server.
    */
   public LogTableResult getCount(String projectName, String id, boolean justCount) throws WebServiceException {
       MultivaluedMap<String, String> qparams = null;
       if (justCount == false) {
           qparams = new MultivaluedMapImpl();
           qparams.add("filter", "false");
       }

       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "count");
       
       return wsClient.getObject(LogTableResult.class, relativeUrl, qparams);
   }
   
   /**
    * Without an id the POST goes out with no query map; otherwise the id is sent as "log".
    */
   public void delete(String projectName, String toolName, String id) 
      throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, toolName, "delete");
       
       MultivaluedMap<String, String> qparams = null;
       if (id != null) {
           qparams = new MultivaluedMapImpl();
           qparams.add("log", id);           
       }

       wsClient.postObject(relativeUrl, qparams);
   }
   
   
   /**
    * The pattern is a path segment, not a query parameter; xpath is sent as "t" and startNumber as
    * "first", each only when non-null.
    */
   public LogTableResult findPattern(String projectName, String toolName, String pattern, 
         String startNumber, String xpath) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, toolName, "find", pattern);
       
       MultivaluedMap<String, String> qparams = null;
       if (xpath != null) {
           qparams = new  MultivaluedMapImpl();
           qparams.add("t", xpath);           
       }
       if (startNumber != null) {
           if (qparams == null) {
               qparams = new  MultivaluedMapImpl();
           }
           qparams.add("first", startNumber);           
       }
       return 
        wsClient.getObject(LogTableResult.class, relativeUrl, qparams);
   }
   

   /**
    * The RefreshRequest is the POST body; getRefreshProgress posts to the sibling
    * "refresh-progress" path for the same project and tool.
    */
   public ProgressResult refreshLogs(String projectName, String toolName, RefreshRequest request) 
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, toolName, "refresh");
       
       return 
       	wsClient.postObject(ProgressResult.class, request, relativeUrl);
   }
   
   public ProgressResult getRefreshProgress(String projectName, String toolName)
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, toolName, "refresh-progress");
       
       return 
       	wsClient.postObject(ProgressResult.class, null, relativeUrl);
   }

   /**
    * Differs from getProjectManifest by the host segment before "manifest" and by returning
    * LogFileResult items.
    */
   public List<LogFileResult> getManifest(String projectName, String host)
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, host, "manifest");
       
       return 
        wsClient.getObjects(LogFileResult[].class, relativeUrl);
   }

   public List<LogFileResult> getProjectList()
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser", "list");
       
       return 
        wsClient.getObjects(LogFileResult[].class, relativeUrl);
   }


   
   /**
    * selection becomes a path segment, and the index is read from the returned result's
    * getNumEntries. filtered false adds filter=false, while getEntries adds filter=true only when
    * filtered is true, so the flag's absent case differs between the two.
    */
   public int getEntryIndex(String projectName, String id, boolean filtered, int selection)
          throws WebServiceException {
       MultivaluedMap<String, String> qparams = null;
       if (filtered == false) {
           qparams = new MultivaluedMapImpl();
           qparams.add("filter", "false");
       }

       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "index", Integer.toString(selection));
       
       return 
        wsClient.getObject(LogTableResult.class, relativeUrl, qparams).getNumEntries();
   }
   
   /**
    * Example: filtered false, firstEntry "100", numEntries "50" sends ?first=100&cnt=50; with all
    * three unset, no query map is sent.
    */
   public LogTableResult getEntries(String projectName, String id, 
         boolean filtered, String firstEntry, String numEntries) throws WebServiceException {
       MultivaluedMap<String, String> qparams = null;
       if (filtered == true) {
           qparams = new MultivaluedMapImpl();
           qparams.add("filter", "true");
       }
       if (firstEntry != null) {
         if (qparams == null) {
           qparams = new MultivaluedMapImpl();
         }
         qparams.add("first", firstEntry);
       }
       if (numEntries != null) {
         if (qparams == null) {
           qparams = new MultivaluedMapImpl();
         }
         qparams.add("cnt", numEntries);
       }

       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "entries");
       
       return 
        wsClient.getObject(LogTableResult.class, relativeUrl, qparams);
   }

   /**
    * The filter name is a path segment ahead of "save", and filterParams is sent as the POST body.
    */
   public void saveFilter(String projectName, String id, 
         String filterName, String filterParams) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "filter", filterName, "save");

       wsClient.postObject(filterParams, relativeUrl );
   }

   public void applyFilterByName(String projectName, String id,
         String filterName) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "filter", filterName);

       wsClient.postObject(relativeUrl );
   }

   /**
    * filterExpr is sent as "q" and aroundTime as "around"; both null posts to the filter path with
    * no parameters.
    */
   public void applyFilter(String projectName, String id, 
         String filterExpr, String aroundTime) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "filter");
       
       MultivaluedMap<String, String> qparams = null;
       if (filterExpr != null) {
       	qparams = new MultivaluedMapImpl();
       	qparams.add("q", filterExpr);
       }
       if (aroundTime != null) {
       	if (qparams == null) {
       		qparams = new MultivaluedMapImpl();
       	}
       	qparams.add("around", aroundTime);
       }
       
       wsClient.postObject(relativeUrl, qparams);
   }


   /**
    * Reads with GET the same "filter" path that applyFilter posts to.
    */
   public LogTableResult getFilters(String projectName, String id)
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "filter");
       
       return 
        wsClient.getObject(LogTableResult.class, relativeUrl);
   }


   /**
    * Deletion is a POST to the filter id's "delete" path, not an HTTP DELETE.
    */
   public void deleteFilter(String projectName, String id, String filterId) 
       throws WebServiceException {
     String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
             projectName, id, "filter", filterId, "delete");
     
     wsClient.postObject(relativeUrl);
   }

   /**
    * Returns the raw array rather than a List, unlike the getObjects-based methods.
    */
   public LogFileResult[] download(DownloadRequest downloadRequest)
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser", "download");
       
       return 
        wsClient.postObject(LogFileResult[].class, downloadRequest, relativeUrl);
   }

   public List<ColumnDataResult> getColumnList(String projectName, String id)
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "columns");
       
       return 
        wsClient.getObjects(ColumnDataResult[].class, relativeUrl);
   }

   /**
    * newTime is sent as "t"; when it is null the POST carries no parameters.
    */
   public void adjustTime(String projectName, String id,
         String newTime) throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser",
               projectName, id, "adjust");

       MultivaluedMap<String, String> qparams = null;
       if (newTime != null) {
           qparams = new MultivaluedMapImpl();
           qparams.add("t", newTime);
       }

        wsClient.postObject(relativeUrl, qparams);
   }


   /**
    * Uses the "TargetManager" root instead of "vmwb/logbrowser", and returns null when the
    * response object is null.
    */
   public List<TargetType> getTargetTypes()
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("TargetManager", "types");
       
       TargetTypes resultObj =  
      	 wsClient.getObject(TargetTypes.class, relativeUrl);
       if (resultObj != null) {
    	   return resultObj.getTargetTypes();
       }
       return null;
   }

   /**
    * GET on the "bundle" path, with the project passed as "p"; loadLogBundle posts to the same
    * path.
    */
   public BundleInfoRequest getBundleInfo(String projectName)
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser", "bundle");
       
       MultivaluedMap<String, String> qparams = null;
       if (projectName != null) {
           qparams = new MultivaluedMapImpl();
           qparams.add("p", projectName);           
       }
       return 
        wsClient.getObject(BundleInfoRequest.class, relativeUrl, qparams);
   }

   public LogFileResult[] loadLogBundle(DownloadRequest downloadRequest)
          throws WebServiceException {
       String relativeUrl = PathUtils.buildUrl("vmwb", "logbrowser", "bundle");
       
       return 
        wsClient.postObject(LogFileResult[].class, downloadRequest, relativeUrl);
   }
}
