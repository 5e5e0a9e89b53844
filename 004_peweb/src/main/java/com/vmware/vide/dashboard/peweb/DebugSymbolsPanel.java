/*
 * Panel for VMkernel debug symbol packages, built on PewebPanel. It follows the same credential
 * pattern as the other panels: Refresh re-applies the stored credentials, and setCredentials
 * notifies observers. The home page and the artifacts page both read the inherited artifactsById
 * map. The home page shows either a build count with a link to the full list or a status message.
 * The list page renders one search-aware item per artifact, with a download link when the artifact
 * has a package URL. Artifacts are fetched with the "none" workbench tag and the "vmkdebug" or
 * "vmkdebug/open" tag, and every one is marked to ignore dependencies.
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.vmwbrepository.Artifact;
import com.vmware.vide.vmwbrepository.WebServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>DebugSymbolsPanel</code> is class to handle display of debug symbols information on a web page
 */
public class DebugSymbolsPanel extends PewebPanel {

   /** Constants */
   public static final String LINK_PREFIX = "vide:peweb/vmkdebug";
   /**
    * Prefix for the list pages that carry the Refresh command; also registered with
    * setListAllLinks in init.
    */
   public static final String LINK_LIST_SDK = LINK_PREFIX + "/list"; 
   public static final String LINK_LIST_DESCRIPTION = "Debug Symbols for VMkernel Updates";
   /**
    * Matched by prefix in handleActionClick.
    */
   public String LINK_REFRESH = LINK_PREFIX + "/refresh";
   public static final String PANEL_UI_NAME = "Debug Symbols";
   /**
    * Used when the web service has a user name; DEBUG_ARTIFACTS_OPEN is used otherwise.
    */
   private final String DEBUG_ARTIFACTS = "vmkdebug";
   private final String DEBUG_ARTIFACTS_OPEN = "vmkdebug/open";
   /**
    * Passed as the first tag argument to every getArtifacts call this panel makes.
    */
   private final String WORKBENCH_TAG = "none";

   @Override
   public boolean init() {
      // The same "VMKDEBUG" string is passed to getMissingMessageFor when no artifacts can be
      // shown.
      super.init(PANEL_UI_NAME, "VMKDEBUG");
      setListAllLinks(LINK_LIST_SDK, LINK_LIST_DESCRIPTION);
      return true;
   }

   public boolean isLockedContent() {
      return true;
   }

   @Override
   public String getHeader() {
      return LINK_LIST_DESCRIPTION;
   }

   @Override
   public String getPrefix() {
      return LINK_PREFIX;
   }
   
   @Override
   public void setCredentials(String loginId, String password) {
      super.setCredentials(loginId, password);

      setChanged();
      notifyObservers("");
   }

   @Override
   public String getHeaderCommands(boolean isHome) {
      StringBuffer buffer = new StringBuffer();
      // Returns null, meaning no commands, unless the user is logged in and the current page lies
      // under the list link.
      if (isLoggedIn() && currentPage.startsWith(LINK_LIST_SDK)) {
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

   @Override
   public boolean handleActionClick(String location) {
      // Re-applies the same credentials, which notifies observers through the setCredentials
      // override.
      if (location.startsWith(LINK_REFRESH)) {
         setCredentials(getUserName(), getPassword());
         return true;
      }
      return super.handleActionClick(location);
   }

   /* L&F for home page looks the same as the artifacts page */
   @Override
   protected String getHomePageFromList() {
      StringBuilder page = new StringBuilder();
      // While work is in progress, only the in-progress message is shown, whatever the state of
      // the artifact map.
      if (isWorking()) {
         super.addContentHeader(page, LINK_LIST_DESCRIPTION);
         page.append("<li>").append(getMissingInformationMessage()).append("</li>\n");
         return page.toString();
      }
      if (isLoggedIn() && artifactsById != null && !artifactsById.isEmpty()) {
         super.addContentHeader(page, LINK_LIST_DESCRIPTION);
         String userName = getUserName();
         if (userName != null && loginError != null) {
            page.append("<li>Access was denied. Please try again.</li>\n");
         } else if (userName == null) {
            page.append("<li>You must log in to access the list of available Debug Symbol packages.</li>\n");
         } else if (artifactsById.size() < 1) {
            page.append("<li>There are no Debug Symbol packages available at this time.</li>\n");
         } else {
            // The count is the number of map entries; 3 artifacts gives "Debug Symbols packages
            // for 3 builds were found."
            page.append("<li>Debug Symbols packages for ");
            page.append(artifactsById.size());
            page.append(" builds were found. <br>");
            page.append("<a href=\"");
            page.append(LINK_LIST_ARTIFACTS);
            page.append("\">Click here</a> to view and download from the list of associated packages.</li>\n");
         }

         return page.toString();
      }
      // Reached when the user is not logged in or no artifacts are loaded; the text comes from the
      // inherited getMissingMessageFor.
      super.addContentHeader(page, LINK_LIST_DESCRIPTION);
      page.append("<li>").append(getMissingMessageFor("VMKDEBUG")).append("</li>\n");

      return page.toString();
   }

   @Override
   protected String getArtifactsHtml() {
      StringBuilder page = new StringBuilder();
      if (isWorking()) {
         super.addContentHeader(page, LINK_LIST_DESCRIPTION);
         page.append("<li>").append(getMissingInformationMessage()).append("</li>\n");
         return page.toString();
      }
      // A recorded connect error replaces the whole list with a single item holding the error
      // text.
      if (isLoggedIn() && artifactsById != null && !artifactsById.isEmpty()) {
         if (connectError == null) {
            int count = artifactsById.size();
            // The count is shown in small grey text after the title, for example "... 3
            // available".
            String header = LINK_LIST_DESCRIPTION+" <span style='font-size: 70%; color: #c0c0c0;'> " + count + " available</span>";
            super.addContentHeaderWithSearch(page, header);

            /* create the SET of <li> items that we want to show in the content */
            for (String id : artifactsById.keySet()) {
               // Items appear in the iteration order of the map's key set.
               Artifact art = artifactsById.get(id);
               StringBuilder itemContent = new StringBuilder();
               String url = art.getPackageUrl();
               // Only artifacts with a non-empty package URL get a download link; an artifact with
               // id "x" links to "vide:peweb/vmkdebug/download?x". Artifacts without a URL are
               // shown as plain text.
               if (url != null && !url.isEmpty()) {
                  itemContent.append("<a href=\"" + getPrefix() + "/download?");
                  itemContent.append(art.getId());
                  // In the test environment the raw package URL is also added as the link's title
                  // attribute.
                  if (WebServiceController.isTestEnvironment()) {
                     itemContent.append("\" title=\"" + url);
                  }
                  itemContent.append("\">");
               }
               itemContent.append("VMkernel build ");
               itemContent.append(art.getVersion());
               if (url != null && !url.isEmpty()) {
                  itemContent.append("</a>\n");
               }
               addContentItemForSearch(page, itemContent.toString());
            }
         } else {
            super.addContentHeaderWithSearch(page, LINK_LIST_DESCRIPTION);
            page.append("<li>").append(connectError).append("</li>\n");
         }

         // Both branches open with addContentHeaderWithSearch, so the matching search footer is
         // added to both.
         addContentFooterForSearch(page);
         return page.toString();
      }

      super.addContentHeader(page, LINK_LIST_DESCRIPTION);
      page.append("<li>").append(getMissingMessageFor("VMKDEBUG")).append("</li>\n");
      return page.toString();
   }
   @Override
   protected List<Artifact> getArtifactsFromRepository() throws Exception {
      List<Artifact> allArtifacts = new ArrayList<Artifact>();
      // The tag depends on the web service's own user name, not on the panel's stored credentials.
      if(webService.getUserName() != null) {
         webService.getArtifacts(allArtifacts, WORKBENCH_TAG, DEBUG_ARTIFACTS);
      } else {
         webService.getArtifacts(allArtifacts, WORKBENCH_TAG, DEBUG_ARTIFACTS_OPEN);
      }

      // Mark all artifacts ignore dependency
      for (Artifact a : allArtifacts) {
         // Every artifact this panel fetches is flagged with setIgnoreDependencies(true) before
         // being returned.
         a.setIgnoreDependencies(true);
      }

      return allArtifacts;	
   }
}
