/*
 * Sets up a PewebPanel for SDK artifacts under the "vide:peweb/devkits" link space. While the user
 * is logged in and viewing the SDK list, the header gets a Refresh link. Clicking it re-applies
 * the current credentials, which also notifies the panel's observers. Artifacts come from the
 * "devkit" path when the web service has a user name, otherwise from "devkit/open".
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.vmwbrepository.Artifact;

import java.util.ArrayList;
import java.util.List;

public class SdksPanel extends PewebPanel {

	public static final String LINK_PREFIX = "vide:peweb/devkits";
	public static final String LINK_LIST_SDK = LINK_PREFIX+"/list";
    public static final String LINK_LIST_DESCRIPTION = "SDK List";
    public String LINK_REFRESH = LINK_PREFIX+"/refresh";
    public static final String PANEL_UI_NAME = "SDKs";

   // the path of artifacts
   private static final String SDK_ARTIFACTS = "devkit";
   private static final String SDK_ARTIFACTS_OPEN = "devkit/open";
   
   public SdksPanel() {

   }

   @Override
   public boolean init() {
	   super.init(PANEL_UI_NAME, "DEVKIT");
	   setListAllLinks(LINK_LIST_SDK, LINK_LIST_DESCRIPTION);
	   return true;
   }

   @Override
	public String getHeader() {
		return PANEL_UI_NAME;
	}

	@Override
	public String getPrefix() {
		return LINK_PREFIX;
	}

	@Override
	public String getHeaderCommands(boolean isHome) {
		StringBuffer buffer = new StringBuffer();
		// Only a current page starting with "vide:peweb/devkits/list" gets the link, followed by
		// three non-breaking spaces. Every other case returns null.
		if (isLoggedIn() && currentPage.startsWith(LINK_LIST_SDK)) {
			buffer.append("<a href=\"").append(LINK_REFRESH).append("\">")
			.append("Refresh").append("</a>")
			.append("&nbsp;&nbsp;&nbsp;");
		
			return buffer.toString();
		}
		return null;
	}

	@Override
	public boolean handleActionClick(String location) {
	   // Matching is by prefix, so any link that begins with the refresh link is consumed and
	   // returns true. Other links go to the superclass.
	   if ( location.startsWith(LINK_REFRESH))	{
		      setCredentials(getUserName(), getPassword());
		      return true;
    	}
      return super.handleActionClick(location);
   }

   @Override
   protected String getArtifactViewingMsg() {
      StringBuilder msg = new StringBuilder();
      msg.append("<a href=\"" + LINK_LIST_ARTIFACTS + "\">Click here</a>");
      // Anonymous users see the list described as public, as in "Click here for more details about
      // the following public SDKs:".
      if (!isLoggedIn()) {
    	  msg.append(" for more details about the following public ");
      } else {
    	  msg.append(" for more details about the following ");
      }
      // With more than six artifacts the count is size minus six, so 10 artifacts give "and
      // other 4".
      if (artifactsById.size() > MAX_ROWS_IN_HOME) {
         msg.append("and other ");
         msg.append((artifactsById.size() - MAX_ROWS_IN_HOME));
         msg.append(" ");
      }
      msg.append("SDKs");
      msg.append(":");
      return msg.toString();      
   }
  
   @Override
   public void setCredentials(String loginId, String password) {
      super.setCredentials(loginId, password);
      // After the superclass stores the credentials, the panel is marked changed and observers get
      // an empty-string argument.
      this.setChanged();
      this.notifyObservers("");
   }

   @Override
   protected List<Artifact> getArtifactsFromRepository() throws Exception {
      List<Artifact> allArtifacts = new ArrayList<Artifact>();
      // The path choice follows the web service's user name rather than isLoggedIn.
      if (webService.getUserName() != null) {
         webService.getArtifacts(allArtifacts, SDK_ARTIFACTS);
      } else {
         webService.getArtifacts(allArtifacts, SDK_ARTIFACTS_OPEN);
      }
      return allArtifacts;
   }
}
