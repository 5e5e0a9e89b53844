/*
 * Client for a remote artifact repository's REST service: each public call builds a URI from the
 * static server name, port and endpoint, fetches a response stream through getFromURL, and
 * unmarshals the XML with JAXB into provider lists, account info, artifacts or artifact lists.
 * Server settings and the current user name and password are static, so every instance shares
 * them, and the static initializer may replace the server settings from environment variables
 * before any call. Credentials are stored by setCredentials, usually through requestCredentials,
 * which loops over a login dialog and getAccountInfo. Once a user name is set, artifact listings
 * use the non-open paths and requests carry Basic authorization. Package downloads read a fixed
 * number of bytes and compare them against an MD5 checksum.
 */
package com.vmware.vide.vmwbrepository;

import com.vmware.vide.vmwbrepository.service.impl.WebServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import jcifs.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

public class WebServiceController {
   /**
    * Prefix for provider-specific login; authenticateLogin appends the provider id to it.
    */
   private static final String AUTH_SERVICE                              = "/authService/authenticate/";
   private static final String VMDEV_AUTH                                = "/authService/authenticate/vmdev";
   private static final String VMWB_AUTH_PROVIDERS                       = "/authService/authenticationProviders";

   private static final String SERVER_CONFIG_OVERRIDE_FILENAME           = "vmwb-server-config.properties";

   private static final String VMWB_TEST_SERVER_VAR                      = "VMWB_REPOSITORY_SERVER";
   private static final String VMWB_SSL_OVERRIDE_VAR                     = "VMWB_REPOSITORY_TRUST_ALL_SSL_CERTS";
   private static final String VMWB_TEST_SERVER_PORT_VAR                 = "VMWB_REPOSITORY_SERVER_PORT";
   private static final String VMWB_TEST_SERVER_ENDPOINT_VAR             = "VMWB_REPOSITORY_SERVER_ENDPOINT";

   private static final String PRODUCT_SERVER_NAME                       = "vdc-repo.vmware.com";
   private static final int    PRODUCT_SERVER_PORT                       = 443;
   private static final String PRODUCT_PROTOCOL                          = "https";

   /**
    * Path prefix for artifact calls; it ends with a slash so callers append segments directly.
    */
   private static String       ENDPOINT                                  = "api/";
   private static String       SERVER_NAME                               = PRODUCT_SERVER_NAME;
   private static int          SERVER_PORT                               = PRODUCT_SERVER_PORT;
   private static String       SERVER_PROTOCOL                           = PRODUCT_PROTOCOL;
   /**
    * Default workbench tag used by the two-argument getArtifacts, giving paths such as
    * "api/3.5/cert/artifacts".
    */
   private static String       VMWB_VERSION                              = "3.5";
   /**
    * Passed as the query string for listing calls; while it is null, no query is added.
    */
   private static String       ARTIFACT_STATE                            = null;

   // Credentials
   private static String       userName                                  = null;
   private static String       password                                  = null;
   /**
    * Overwritten on every login attempt in requestCredentials, so it can be null after a failed
    * one.
    */
   private static AccountInfo  accountInfo                               = null;

   private static ILog         logger                                    = Activator.getDefault().getLog();

   /**
    * Becomes true only when the test server variable is set and non-empty.
    */
   private static boolean      isTestEnvironment                         = false;

   // A test server named in the environment replaces the product server.
   static {
      // The port and endpoint variables are read only when a test server is named.
      String server = System.getenv(VMWB_TEST_SERVER_VAR);
      if (server != null && !server.isEmpty()) {
         SERVER_NAME = server;
         isTestEnvironment = true;
         String port = System.getenv(VMWB_TEST_SERVER_PORT_VAR);
         if (port != null && !port.isEmpty()) {
            // A non-numeric port makes parseInt throw here, which fails class initialization with
            // ExceptionInInitializerError.
            SERVER_PORT = Integer.parseInt(port);
         }
         String endpoint = System.getenv(VMWB_TEST_SERVER_ENDPOINT_VAR);
         if (endpoint != null && !endpoint.isEmpty()) {
            ENDPOINT = endpoint;
         }
      }
   }

   public static boolean isTestEnvironment() {
      return isTestEnvironment;
   }

   @SuppressWarnings("deprecation")
   static public DefaultHttpClient getDefaultHTTPClient() throws Exception {
      DefaultHttpClient httpClient = new DefaultHttpClient();

      HttpHost host = new HttpHost(SERVER_NAME, SERVER_PORT, PRODUCT_PROTOCOL);

      // Create and initialize HTTP parameters
      HttpParams params = new BasicHttpParams();
      // A connect timeout of 3000 ms; no socket read timeout is set in these parameters.
      HttpConnectionParams.setConnectionTimeout(params, 3000);

      httpClient.setParams(params);

      // A test server's self-signed certificate is accepted when the environment asks for it.
      if (Boolean.parseBoolean(System.getenv(VMWB_SSL_OVERRIDE_VAR))) {
         SSLSocketFactory sf = new SSLSocketFactory(new TrustSelfSignedStrategy(),
               SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
         // Registering under "https" on port 443 replaces the default https scheme for this client
         // only.
         httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, sf));
      }

      return httpClient;
   }

   //
   // Helper functions
   //

   /**
    * Get a stream from a path and query string, using current credentials
    * 
    * @param path
    * @param query
    * @return
    * @throws Exception
    */
   private InputStream getFromURL(String path, String query) throws Exception {
      // Always a GET that uses the shared static credentials.
      return getFromURL(path, query, userName, password, true);
   }

   private InputStream getFromURL(String path, String query, String userName, String password, boolean isGet) throws Exception {
      URI uri = URIUtils.createURI(SERVER_PROTOCOL, SERVER_NAME, SERVER_PORT, path, query, null);
      return getFromURL(uri, userName, password, isGet);
   }

   /**
    * Get a stream from a URI using specified credentials
    * 
    * @param uri
    * @param userName
    * @param password
    * @param isGet
    * @return
    * @throws Exception
    */
   @SuppressWarnings("deprecation")
   private InputStream getFromURL(URI uri, String userName, String password, boolean isGet) throws Exception {
      // A new client is built for every request, and the proxy check uses the request's own host.
      DefaultHttpClient client = HTTPClient.getDefaultHTTPClient();
      HTTPClient.checkForProxy(client, uri.getHost(), "HTTPS");

      // GET or POST

      HttpUriRequest req = (isGet) ? new HttpGet(uri) : new HttpPost(uri);

      // string concat for headers, specifying the Authorization handler
      if (userName != null) {
         // Basic scheme: "user:password" as UTF-8 is Base64-encoded, so "a:b" becomes "YTpi". A
         // null password is concatenated as the text "null".
         String auth = userName + ":" + password;
         String encodedString = jcifs.util.Base64.encode(auth.getBytes("UTF-8"));
         req.addHeader("Authorization", "Basic " + encodedString);
      }

      HttpResponse response = null;

      // execute the query specified in 'request'
      response = client.execute(req);
      StatusLine status = response.getStatusLine();
      // Only status 200 with a non-null entity and content returns a stream; any other code,
      // including 201 or 204, falls through to the exception.
      if (status.getStatusCode() == HttpStatus.SC_OK) {
         HttpEntity entity = response.getEntity();

         if (entity != null) {
            InputStream is = entity.getContent();
            if (is != null) {
               return is;
            }
         }
      }

      // The exception carries the HTTP code and reason phrase so callers can tell a rejected login
      // from other failures.
      throw new WebServiceException(status.getStatusCode(), status.getReasonPhrase());
   }

   /**
    * These fields are static, so the credentials set here apply to every instance.
    */
   public synchronized void setCredentials(String name, String passwd) {
      userName = name;
      password = passwd;
   }

   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }

   /**
    * Get Provider data list from end point
    * 
    * @return
    * @throws Exception
    */
   public ProviderDataList getProviderDataList() throws Exception {
      InputStream instream = null;

      try {
         // Goes to the configured server with the product protocol. It sends no credentials.
         URI uri = URIUtils.createURI(PRODUCT_PROTOCOL, SERVER_NAME, SERVER_PORT, VMWB_AUTH_PROVIDERS,
               "generateSessionToken=false", null);

         instream = getFromURL(uri, null, null, true);
         if (instream == null) {
            return null;
         }

         JAXBContext context = JAXBContext.newInstance(ProviderDataList.class);
         Unmarshaller m = context.createUnmarshaller();
         return (ProviderDataList) m.unmarshal(instream);
      } finally {
         if (instream != null) {
            instream.close();
         }
      }
   }

   public AccountInfo authenticateLogin(String username, String password, ProviderData providerData) throws Exception {
      // A null argument returns null without any network call.
      if (username == null || password == null || providerData == null) {
         return null;
      }

      InputStream instream = null;
      try {
         // For a provider id "x", the request becomes a POST to
         // "/authService/authenticate/x?generateSessionToken=true".
         String authPath = AUTH_SERVICE + providerData.getId();
         URI uri = URIUtils.createURI(PRODUCT_PROTOCOL, SERVER_NAME, SERVER_PORT, authPath,
               "generateSessionToken=true", null);
         instream = getFromURL(uri, username, password, false);
         if (instream == null) {
            return null;
         }

         JAXBContext context = JAXBContext.newInstance(AccountInfo.class);
         Unmarshaller m = context.createUnmarshaller();
         return (AccountInfo) m.unmarshal(instream);
      } finally {
         if (instream != null) {
            instream.close();
         }
      }
   }
   /**
    * returns the Account Info in case of successful authentication. returns null if username or password is null
    * 
    * @param username
    * @param password
    * @return AccountInfo
    * @throws Exception
    */
   public AccountInfo getAccountInfo(String username, String password) throws Exception {

      if (username == null || password == null) {
         return null;
      }
      InputStream instream = null;

      try {
         // Checked against the configured server with the product protocol.
         URI uri = URIUtils.createURI(PRODUCT_PROTOCOL, SERVER_NAME, SERVER_PORT, VMDEV_AUTH,
               "generateSessionToken=false", null);

         // Sent as a POST with Basic authorization; a rejected login surfaces as a
         // WebServiceException from getFromURL.
         instream = getFromURL(uri, username, password, false);
         if (instream == null) {
            return null;
         }

         JAXBContext context = JAXBContext.newInstance(AccountInfo.class);
         Unmarshaller m = context.createUnmarshaller();
         return (AccountInfo) m.unmarshal(instream);
      } finally {
         if (instream != null) {
            instream.close();
         }
      }
   }

   public boolean requestCredentials(String name, String passwd) {
      // Get username from user
      String errormsg = null;

      // When both values are given, the first attempt runs silently without opening the dialog.
      boolean needInput = (name == null || passwd == null);
      while (true) {
         if (needInput) {
            // The dialog is prefilled with the last values and shows errormsg from the previous
            // failure; a null result means the user cancelled.
            PewebLoginDialog login = PewebLoginDialog.openDialog(name, passwd, errormsg);
            if (login == null) {
               return false;
            }
            name = login.username;
            passwd = login.password;
         }
         try {
            // Now get account info
            accountInfo = getAccountInfo(name, passwd);
            // getAccountInfo returns null only for a null name or password, and the loop then
            // retries with needInput unchanged.
            if (accountInfo == null) {
               continue;
            }
            // Credentials are stored only after the server has accepted them.
            setCredentials(name, passwd);
            return true;
         } catch (Exception e) {
            // Any exception, network errors included, is reported as an invalid login and forces
            // the dialog on the next pass.
            errormsg = "Invalid Login:";
            needInput = true;
         }
      }
   }

   public void getArtifacts(List<Artifact> artCollector, String workbenchTag, String type) throws Exception {
      // Tag "3.5" with type "cert" gives "api/3.5/cert/artifacts"; a null or empty tag gives
      // "api/cert/artifacts".
      String endpoint = ENDPOINT;
      if (workbenchTag != null && !workbenchTag.isEmpty()) {
         endpoint += workbenchTag + "/";
      }

      endpoint += type + "/" + "artifacts";
      InputStream instream = getFromURL(endpoint, ARTIFACT_STATE);
      try {
         JAXBContext context = JAXBContext.newInstance(ArtifactList.class);
         Unmarshaller m = context.createUnmarshaller();
         ArtifactList artifacts = (ArtifactList) m.unmarshal(instream);
         if (artifacts != null && artifacts.getArtifacts() != null) {
            // Results are appended to the caller's list, and a response with no artifacts adds
            // nothing.
            artCollector.addAll(artifacts.getArtifacts());
         }
      } finally {
         try {
            // Close errors are ignored so they cannot replace the result or an exception already
            // thrown.
            instream.close();
         } catch (Exception e) {
            // Ignore
         }
      }
   }

   public void getArtifacts(List<Artifact> artCollector, String type) throws Exception {
      getArtifacts(artCollector, VMWB_VERSION, type);
   }

   public Artifact getArtifact(final String ident, boolean credentialsRequired) throws Exception {
      if (credentialsRequired) {
         // Ensure the login credentials are current
         Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
               requestCredentials(userName, password);
            }
         });

         // After a cancelled dialog, the credentials keep their earlier values, so this throws
         // only if none were ever set.
         if (userName == null || password == null) {
            throw new Exception("Authentication failed.");
         }
      }

      // The identifier is appended as is, so "rosakey/42" requests "api/rosakey/42" using the
      // stored credentials.
      String endpoint = ENDPOINT + ident;
      InputStream instream = getFromURL(endpoint, null);
      Artifact artifact = null;
      try {
         JAXBContext context = JAXBContext.newInstance(Artifact.class);
         Unmarshaller m = context.createUnmarshaller();
         artifact = (Artifact) m.unmarshal(instream);
      } finally {
         instream.close();
      }
      return artifact;
   }

   public Artifact getArtifactRaw(String endpoint) throws Exception {
      // The endpoint is used without the ENDPOINT prefix, so callers pass the full path.
      InputStream instream = getFromURL(endpoint, ARTIFACT_STATE);
      Artifact artifact = null;
      try {
         JAXBContext context = JAXBContext.newInstance(Artifact.class);
         Unmarshaller m = context.createUnmarshaller();
         artifact = (Artifact) m.unmarshal(instream);
      } finally {
         instream.close();
      }
      return artifact;
   }

   /**
    * Both lists are replaced on every call to the matching getter.
    */
   private List<Artifact> allArtifacts;
   private List<Artifact> vmwbArtifacts;

   public List<Artifact> getArtifacts() throws Exception {
      allArtifacts = new ArrayList<Artifact>();
      // A set user name selects the authenticated paths, and the "/open" paths are used otherwise;
      // vmkdebug uses the tag "none", giving "api/none/vmkdebug/artifacts".
      if (userName != null) {
         getArtifacts(allArtifacts, "cert");
         getArtifacts(allArtifacts, "devkit");
         getArtifacts(allArtifacts, "none", "vmkdebug");
      } else {
         getArtifacts(allArtifacts, "cert/open");
         getArtifacts(allArtifacts, "devkit/open");
         getArtifacts(allArtifacts, "none", "vmkdebug/open");
      }
      return allArtifacts;
   }

   public List<Artifact> getDependencies(String id) throws Exception {
      List<Artifact> arts = null;
      // For id "7", this requests "api/artifact/7/dependencies" and returns the list held by the
      // unmarshalled object.
      InputStream instream = getFromURL(ENDPOINT + "artifact/" + id + "/dependencies", null);

      try {
         JAXBContext context = JAXBContext.newInstance(ArtifactList.class);
         Unmarshaller m = context.createUnmarshaller();
         ArtifactList artifacts = (ArtifactList) m.unmarshal(instream);
         arts = artifacts.getArtifacts();
      } finally {
         try {
            instream.close();
         } catch (Exception e) {
            // Ignore
         }
      }
      return arts;
   }

   public List<Artifact> getVMWBPackagesArtifacts() throws Exception {
      vmwbArtifacts = new ArrayList<Artifact>();
      if (vmwbArtifacts.isEmpty()) {
         // Auth error (other than invalid cred) should not occur because the
         // dialog would redo the authentication request on invalid
         // credentials.
         if (userName != null) {
            // As in getArtifacts, the path depends on whether a user name is stored.
            getArtifacts(vmwbArtifacts, "vmwbpkg");
         } else {
            getArtifacts(vmwbArtifacts, "vmwbpkg/open");
         }
      }
      return vmwbArtifacts;
   }

   /**
    * The build number is appended unchanged, for example "rosakey/100" for build 100, and the
    * download requires login.
    */
   public byte[] getRosaSecurityKey(String buildno) throws Exception {
      StringBuilder sb = new StringBuilder("rosakey/");
      sb.append(buildno);
      return getArtifactPackageBytes(sb.toString());
   }

   public byte[] getRosaSecurityIV(String buildno) throws Exception {
      StringBuilder sb = new StringBuilder("rosaiv/");
      sb.append(buildno);
      return getArtifactPackageBytes(sb.toString());
   }

   private byte[] getArtifactPackageBytes(String artifactPath) throws Exception {
      // Passing true may open the login dialog before the artifact is fetched.
      Artifact artifact = getArtifact(artifactPath, true);
      // packageSize sizes the download buffer, so it must be positive before any bytes are read.
      if (artifact.packageSize <= 0 || artifact.packageUrl == null) {
         throw new Exception("No package");
      }

      URL url = new URL(artifact.packageUrl);
      // The package URL may name any host, and the stored credentials are sent to it.
      InputStream is = getFromURL(url.toURI(), userName, password, true);
      byte[] buffer = new byte[artifact.packageSize];
      // A single read may return fewer bytes than requested
      int offset = 0;
      // Reading stops when the buffer is full or the stream ends; after an early end the tail
      // stays zero and is still hashed.
      while (offset < buffer.length) {
         int n = is.read(buffer, offset, buffer.length - offset);
         if (n < 0) {
            break;
         }
         offset += n;
      }
      // The hex digest is lowercase, and the comparison ignores case, so an uppercase expected
      // checksum still matches.
      String sum = toHex(MessageDigest.getInstance("MD5").digest(buffer));
      if (!sum.equalsIgnoreCase(artifact.getMd5Checksum())) {
         String expect = artifact.getMd5Checksum();
         String msg = String.format("MD5 checksum error on the package[%s]. " + "Expected [%s], got [%s]",
               url.toString(), expect, sum);
         throw new Exception(msg);
      }
      return buffer;
   }

   private String toHex(byte[] bytes) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < bytes.length; i++) {
         byte b = bytes[i];
         // For byte 0xA5 (-91), the shift sign-extends to -6, and masking with 0x0f gives 10, so
         // 'a' is written; the low nibble 5 gives '5'.
         sb.append(_toHexChar[(b >> 4) & 0x0f]);
         sb.append(_toHexChar[b & 0x0f]);
      }
      return sb.toString();
   }

   /**
    * Maps each nibble value from 0 to 15 to its lowercase hex digit.
    */
   private static char[] _toHexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

   public String getTextualContent(String name) {
      InputStream instream = null;
      try {
         // The name is used as the request path with no query, under the stored credentials.
         instream = getFromURL(name, null);
         StringWriter writer = new StringWriter();
         // The response bytes are decoded as UTF-8.
         IOUtils.copy(instream, writer, "UTF-8");
         return writer.toString();
      } catch (Exception e) {
         // Failures are logged and turned into a null return instead of an exception.
         String msg = String.format("Failed to read from %s", name);
         logger.log(new Status(IStatus.ERROR, "com.vmware.vide.peweb", msg, e));
         return null;
      } finally {
         if (instream != null) {
            try {
               instream.close();
            } catch (IOException e1) {
               // A failure to close the stream is logged with an empty message, and the content
               // already read is still returned.
               logger.log(new Status(IStatus.ERROR, "com.vmware.vide.peweb", "", e1));
            }
         }
      }
   }

}
