/*
 * Certifications panel built on PewebPanel. It registers its list link, shows a Refresh link on
 * list pages once the user is logged in, and re-applies the stored credentials when Refresh is
 * clicked; that re-apply notifies observers. On the first home render after a login with a
 * non-empty user and password, it downloads viblist.json and overwrites the local copy under the
 * install directory when the remote "version" is higher. The gotViblist flag limits this to one
 * attempt per login and is cleared when no user is set. Artifacts come from the "cert" or
 * "cert/open" tag, depending on whether the web service has a user name.
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.utils.json.Json;
import com.vmware.vide.utils.local.VMWBConfig;
import com.vmware.vide.vmwbrepository.Artifact;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * <code>CertsPanel</code> is class to handle display of certification-related information on a web page
 */
public class CertsPanel extends PewebPanel {
   public static final String LINK_PREFIX = "vide:peweb/certs";
   public static final String PANEL_UI_NAME = "Certifications";
   public static final String LINK_LIST_CERTS = "vide:peweb/certs/list";
   public static final String LINK_LIST_DESCR = "Certifications List";
   
   private static final String CERT_ARTIFACTS = "cert";
   private static final String CERT_ARTIFACTS_OPEN = "cert/open";
   
   /**
    * Matched by prefix in handleActionClick and emitted as the href of the Refresh link.
    */
   public String LINK_REFRESH = "vide:peweb/certs/refresh";
   
   /**
    * Set after a single attempt whether or not it succeeded, and reset only when getHomeHtml sees
    * no user, so the fetch runs once per login.
    */
   private boolean gotViblist = false;

   @Override
   public boolean init() {
      super.init(PANEL_UI_NAME, "CERT");
      setListAllLinks(LINK_LIST_CERTS, LINK_LIST_DESCR);
      return true;
   }

   public boolean isLockedContent() {
      return true;
   }

   @Override
   public String getHeader() {
      return "Certifications";
   }

   @Override
   public String getHeaderCommands(boolean isHome) {
      StringBuffer buffer = new StringBuffer();
      // Returns null, meaning no commands, unless the user is logged in and the current page lies
      // under the certifications list link.
      if (isLoggedIn()
            && currentPage.startsWith(LINK_LIST_CERTS)) {
         buffer.append("<a href=\"");
         buffer.append(LINK_REFRESH);
         buffer.append("\">");
         buffer.append("Refresh");
         buffer.append("</a>&nbsp;&nbsp;&nbsp;");
         return buffer.toString();
      } else {
         return null;
      }
   }

   /**
    * Get the message we need to display when getting content fails for some reason.
    * @param packageTypeName	A String like "certifications".
    * @return A String describing the error.
    */
   @Override
   protected String getMissingMessageFor(String packageTypeName) {
      // Checks run in order: no user, then a login error, then a non-empty connect error; the
      // generic "No ... available." message applies only when none of these holds.
      String userName = getUserName();
        if (userName == null) {
            return "You must log in to access available "+packageTypeName+".";
        } else if (loginError != null) {
            return "Access was denied. Reason: \"" + loginError + "\". Please try again.";
        } else if (connectError != null && !connectError.isEmpty()) {
            String msg = connectError;
            // Keeps only the text between the body tags, matched case-sensitively and only when a
            // tag is found after position 0. Example: "<HTML><BODY>Timeout</BODY></HTML>" finds
            // "<BODY>" at 6, keeps the text from 12, then cuts at "</BODY>" (index 7), leaving
            // "Timeout".
            int indx = msg.indexOf("<BODY>");
            if (indx > 0) msg = msg.substring(indx+6);
            indx = msg.indexOf("</BODY>");
            if (indx > 0) msg = msg.substring(0, indx);

            return "Could not get the list of " + packageTypeName + ". Reason: " + msg;
        } else {
            StringBuilder msg = new StringBuilder();
            msg.append("No ");
            msg.append(packageTypeName);
            msg.append(" available.");
            return msg.toString();
        }
   }

  
   /**
    * Handle a URI that may redirect to some other panel, depending on the prefix.
    * The user may also be logging into a repository.
    * @param location - A URI string of the form "vide:peweb/certs/whatever"
    * @return True if situation handled successfully.
    */
   @Override
   public boolean handleActionClick(String location) {
      // Refresh re-applies the same credentials; the overridden setCredentials below then notifies
      // observers.
      if (location.startsWith(LINK_REFRESH)) {
         setCredentials(getUserName(), getPassword());
         return true;
      }

      return super.handleActionClick(location);
   }

   @Override
   public String getPrefix() {
      return LINK_PREFIX;
   }

   @Override
   public String getHomeHtml() {
      // While work is in progress the viblist step is skipped entirely and the flag is left
      // untouched.
      if (isWorking()) {
         return super.getHomeHtml();
      }
      
      String user = getUserName();
      String password  = getPassword();
      
      // Logging out clears the flag so that the next login fetches the list again.
      if (user == null) {
         gotViblist = false;
      }
      else if (user == null || user.isEmpty() || password == null || password.isEmpty() || gotViblist || connectError != null) {
         // do nothing
      } else {
         // Reached only with a non-empty user and password, no earlier attempt in this login, and
         // no recorded connect error.
         BufferedWriter out = null;
         InputStream is = null;
         try {
            String remoteViblist = webService.getTextualContent("/vmwb-repository/static/viblist.json");
            
            // If the local file is missing, the FileInputStream constructor throws
            // FileNotFoundException before any write, so the remote copy is saved only over an
            // existing file; the flag is still set.
            if (remoteViblist != null) {
               // Save the viblist in local directory
               String path = VMWBConfig.getInstallDir() +
               "/opt/vmware/scripts/vibdc/resources/viblist.json";

               is = new BufferedInputStream(new FileInputStream(new File(path)));
               long oldVersion = getViblistVersion(is);

               // The string is turned into bytes with the platform default charset.
               long newVersion = getViblistVersion(new ByteArrayInputStream(remoteViblist.getBytes()));
               // Only a strictly higher version is written. Example: local "12" and remote "13"
               // writes the file; equal versions, or both unreadable (0), leave it unchanged.
               if (newVersion > oldVersion) {
                  out = new BufferedWriter(new FileWriter(path));
                  out.write(remoteViblist);
                  // If write throws, the closeQuietly call in finally still closes the writer.
                  out.close();
               }
            }

         } catch (FileNotFoundException e) {
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(out);
         }
         
         // Set even after an exception, so a failed fetch is not retried until the user logs out.
         gotViblist = true;
      }
      return super.getHomeHtml();
   }

   @Override
   public void setCredentials(String loginId, String password) {
      super.setCredentials(loginId, password);

      // Marks the panel changed and notifies observers with an empty argument, so every credential
      // change, including a Refresh click, reaches them.
      setChanged();
      notifyObservers("");
   }
   
   @Override
   protected List<Artifact> getArtifactsFromRepository() throws Exception {
      List<Artifact> allArtifacts = new ArrayList<Artifact>();
      
      // Signed-in sessions use the "cert" tag; sessions without a user name on the web service
      // fall back to "cert/open".
      if(webService.getUserName() != null) {
         webService.getArtifacts(allArtifacts, CERT_ARTIFACTS);   
      } else {
         webService.getArtifacts(allArtifacts, CERT_ARTIFACTS_OPEN);
      }
      
      return allArtifacts;
   }
   
   /**
    * Returns 0 when the root is not a JSON object, when "version" is missing or parsed as anything
    * other than a String, or when the string is not a valid long; {"version":"42"} gives 42. The
    * stream is not closed here.
    */
   private long getViblistVersion(InputStream is) {
      try {
         Object jsonRoot = Json.parse(is);
      
         if (!(jsonRoot instanceof Map)) {
            return 0;
         }

         @SuppressWarnings("unchecked")
         Map<String, Object> map = (Map<String, Object>)jsonRoot;
         Object versionObj = map.get("version");
         if (!(versionObj instanceof String)) {
            return 0;
         }

         return Long.parseLong((String)versionObj);
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      return 0;
   }
   
}
