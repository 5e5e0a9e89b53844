/*
 * Shows a list of downloadable packages of one type, fetched from a web service, as HTML pages
 * inside a content panel, and runs the install, download and docs actions that those pages link
 * to. `init` must run first because it creates `webService`. Changing credentials or opening a
 * page with no data starts a background job. The job fills `artifactsById`, `sortedArtifacts` and
 * `artDependencies` (or sets `connectError`), clears the working flag and notifies observers so
 * the page is rebuilt. Clicks whose location starts with `getPrefix()` come back through
 * `handleClick` (list and details views) and `handleActionClick` (install, docs, download). The
 * install path walks the dependency tree to register update sites before the install wizard opens.
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.dashboard.ContentPanel;
import com.vmware.vide.dashboard.IInstalledPackages;
import com.vmware.vide.dashboard.PortalEditorInput;
import com.vmware.vide.dashboard.VMWBPageEditor;
import com.vmware.vide.utils.local.VMWBConfig;
import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.utils.net.NetworkHelper;
import com.vmware.vide.utils.ui.BrowserEditor;
import com.vmware.vide.utils.ui.SaveFileDialog;
import com.vmware.vide.vmwbrepository.Artifact;
import com.vmware.vide.vmwbrepository.WebServiceController;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class PewebPanel extends ContentPanel {

	/**
	 * Caps the home summary at 6 entries; `getArtifactViewingMsg` reports the rest, so 10
	 * artifacts give "and other 4".
	 */
	protected static final int MAX_ROWS_IN_HOME = 6;
	/**
	 * `getShortDescription` keeps at most this many space-separated words.
	 */
	protected static final int MAX_WORDS_IN_DESCR = 32;

	protected static final String EMPTY_STRING = "";
	/**
	 * Template read line by line by `getDetailsHtml`; its `$art.*` placeholders are filled through
	 * `replaceContent`.
	 */
	private static final String DETAIL_PAGE = "/resources/detail_page.tmpl";
	/**
	 * Tag key read by `getVSphereVersion`, and also printed as the label in front of the value in
	 * the dependency list.
	 */
	private static final String VSPHERE_VERSION = "vsphere-version";
	/**
	 * Every action link built here starts with this prefix, and both click handlers ignore
	 * locations that do not.
	 */
	private static final String LINK_PEWEB = "vide:peweb/";
	
	/**
	 * `downloadAndInstallFromExternalSite` casts the opened editor to `VMWBPageEditor`, so this id
	 * must resolve to that editor type.
	 */
	protected static String VMWB_PAGE_EDITOR_ID = "com.vmware.vide.dashboard.peweb.myvmwareeditor";
	
	/**
	 * Set by the retrieval job on failure, with a troubleshooting link appended, and cleared at
	 * each new retrieval; a value containing "Unauthorized" makes `getHomeHtml` and `getHtml`
	 * start a new fetch.
	 */
	protected String connectError;
	/**
	 * Set only when a failure message contains "Unauthorized", and cleared by `setCredentials`;
	 * while it is non-empty, `isLoggedIn` returns false.
	 */
	protected String loginError;
	
	/**
	 * Created in `init`; every fetch of artifacts, dependencies and update-site packages goes
	 * through it.
	 */
	protected WebServiceController webService;
	
	/**
	 * The three icon tags are built once in `init` by `getIconTag`; each is an empty string when
	 * its image resource is not found.
	 */
	protected String installIconTag;
	protected String downloadIconTag;
	protected String bookIconTag;

	/**
	 * Null or a list link means `getHtml` renders the full list; a details link makes it render
	 * the details page for the id after `LINK_CMD_DETAILS`.
	 */
	protected String currentPage;
	
	String urlBase = "http://203.0.113.10/";

	/**
	 * Static, so one dialog is created on the first download and shared by every panel instance
	 * after that.
	 */
	static SaveFileDialog saveDialog = null;

	/**
	 * Changed by `setListAllLinks`; `handleClick` and `getLinkDescription` compare locations
	 * against the current value.
	 */
	public String LINK_LIST_ARTIFACTS = "vide:peweb/list";
	public String LINK_SERVER_ERRORS = "vide:start/";
	public String LINK_LIST_DESCRIPTION = "SDK / Certification List";
	public String LINK_CMD_DETAILS = "/details?";
	public String LINK_FILTER = "/filter?";
		

	/**
	 * A TreeMap keyed by artifact id. Null means nothing was fetched yet, which makes the page
	 * methods start a fetch; the retrieval job fills it on a worker thread.
	 */
	protected Map<String, Artifact> artifactsById;
	
	/**
	 * Holds the same entries as `artifactsById`, in display order; the list pages iterate it and
	 * the list header shows its size.
	 */
	protected SortedSet<Map.Entry<String,Artifact>> sortedArtifacts;

	/**
	 * Maps an artifact id to its dependencies. It only has entries for artifacts that do not
	 * ignore dependencies and whose lookup returned a non-null list.
	 */
	protected Map<String, java.util.List<Artifact>> artDependencies;

	/**
	 * Ids already visited during one install click, so `addDependenciesUpdateSites` stops on
	 * shared or cyclic dependencies.
	 */
	private Set<String> addedDependencies;
	/**
	 * Set once `addDependenciesUpdateSites` registers a repository that was not known yet (the
	 * clicked artifact's own site counts), then handed to `InstallUtils.openInstallWizard`.
	 */
	private boolean hasDependencies;
	private String typeName;
	/**
	 * Compared case-insensitively with each artifact's type to filter the fetched list; artifacts
	 * with a null type are kept.
	 */
	private String typeId;

	/**
	 * Initializes the panel for the given artifact type and takes the stored credentials.
	 */
	public boolean init(String typeName, String typeId ) {

		// Must exist before the credentials below are read from it and before any retrieval job
		// runs.
		webService = new WebServiceController();
		
		this.typeName = typeName;
		this.typeId = typeId;
		
		bookIconTag = getIconTag("/resources/book_open.png", "Browse the documentation");
		downloadIconTag = getIconTag("/resources/download_24x24.png", "Download the package to local disk");
		installIconTag = getIconTag("/resources/install_32x32.png", "Install the package");
		
		// Calls the superclass directly rather than the override, so no fetch starts here; the
		// first page request triggers it instead.
		super.setCredentials(webService.getUserName(), webService.getPassword());

		return true;

	}

	/**
	 * Stores the user's credentials and starts retrieving the list of artifacts again.
	 */
	@Override
	public void setCredentials(String loginId, String password){
		super.setCredentials(loginId, password);
		// Nulling the maps keeps stale data from another account off the pages until the new fetch
		// fills them.
		artifactsById = null;
		artDependencies = null;
		loginError = null;
		// Pushed to the web service before the fetch starts, because the job reads everything
		// through it.
		webService.setCredentials(getUserName(), getPassword());
		startRetrievingArtifacts();
	}

	/**
	 * Needs a non-empty user name and no recorded login or connection error, so a network failure
	 * also reads as logged out.
	 */
	public boolean isLoggedIn() {
		String userName = getUserName();
		if(userName == null || userName.isEmpty())
			return false;
		if((loginError != null && !loginError.isEmpty()) ||
				(connectError != null && !connectError.isEmpty()))
			return false;
		return true;
	}


	public String getPrefix() {
		return LINK_PEWEB;
	}

	public void setListAllLinks(String link, String descr){
		LINK_LIST_ARTIFACTS = link;
		LINK_LIST_DESCRIPTION = descr;
	}
	
	/**
	 * Gets the message shown while the list of artifacts is being retrieved.
	 * @return the message.
	 */
	public String getRetrieveJobMessage() {
		return "Retrieving the " + typeName + " list...";
	}

	/**
	 * Needs `artifactsById` to be non-null; the remainder count is added only when the map holds
	 * more than `MAX_ROWS_IN_HOME` entries.
	 */
	protected String getArtifactViewingMsg() {
		StringBuilder msg = new StringBuilder();
		msg.append("<a href=\"" + LINK_LIST_ARTIFACTS + "\">Click here</a>");
		msg.append(" for more details about the following ");
		if(artifactsById.size() > MAX_ROWS_IN_HOME) {
			msg.append("and other "); 
			msg.append(artifactsById.size()-MAX_ROWS_IN_HOME);
			msg.append(" ");
		}
		msg.append(typeName);
		msg.append(":");
		return msg.toString();
	}
	
	public String getHomeHtml() {

		// Resets `currentPage` so a later `getHtml` renders the list view.
		currentPage = null;
		if(isWorking())
			return getRetrieveJobMessage();
		// A null map means nothing was fetched; an "Unauthorized" error means the last attempt was
		// refused, so both retry and show the waiting message.
		if(artifactsById == null || (connectError != null && connectError.contains("Unauthorized"))) {
			startRetrievingArtifacts();
			return getRetrieveJobMessage();
		}

		return getHomePageFromList();
	}
	
	public String getHeaderCommands(boolean isHome) {
		return null;
	}

	/**
	 * Overridable source of the raw list; any exception it throws lands in the retrieval job's
	 * catch blocks and becomes `connectError`.
	 */
	protected java.util.List<Artifact> getArtifactsFromRepository() throws Exception {

		return webService.getArtifacts();

	}

	@SuppressWarnings({ "serial" })
	protected void startRetrievingArtifacts() {
		// Fresh collections are assigned before scheduling, so pages built while the job runs see
		// empty maps rather than null and do not start a second fetch.
		artDependencies = new HashMap<String, java.util.List<Artifact>>();
		connectError = null;
		artifactsById = new TreeMap<String, Artifact>(); 
		// Orders entries by name, then by version with null or blank treated as "", then by id.
		// Example: two "Kit" entries with versions "" and "1.0" put "" first. The final id
		// comparison keeps distinct artifacts that share a name and version, since a TreeSet drops
		// entries that compare as 0.
		sortedArtifacts = new TreeSet<Map.Entry<String, Artifact>>(new Comparator<Map.Entry<String, Artifact>>() { 
			  @Override public int compare(Map.Entry<String, Artifact> e1, Map.Entry<String, Artifact>e2) { 
				  String e1Cmp = e1.getValue().getName();
				  String e2Cmp = e2.getValue().getName();
				  int nameCompare = e1Cmp.compareTo(e2Cmp);
				  if(nameCompare == 0) {
					  String e1Version = e1.getValue().getVersion();
					  if(e1Version == null || e1Version.trim().isEmpty())
						  e1Version="";
					  String e2Version = e2.getValue().getVersion();
					  if(e2Version == null || e2Version.trim().isEmpty())
						  e2Version="";
					  int versionCompare = e1Version.compareTo(e2Version);
					  if(versionCompare == 0)
						  return e1.getKey().compareTo(e2.getKey());
					  return versionCompare;
				  }
				  return nameCompare;
			  } 
			});
		Job updater = new Job(getRetrieveJobMessage()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Clears the map in place, so the page methods keep reading the same instance
					// while it fills.
					artifactsById.clear();
					
					java.util.List<Artifact> kits = getArtifactsFromRepository();
					
					for(Artifact art: kits) {
						String type = art.getType();
						if(type != null && !type.equalsIgnoreCase(typeId))
							continue;
						// Costs one extra web-service call per kept artifact unless the artifact
						// ignores dependencies.
						if(!art.getIgnoreDependencies()) {
							java.util.List<Artifact> deps = webService.getDependencies(art.getId());
							if(deps != null) {
								artDependencies.put(art.getId(), deps);
							}
						}
						artifactsById.put(art.getId(), art);
					}
					
					// Filled only after the loop, so the display order is built from the complete
					// map.
					sortedArtifacts.addAll(artifactsById.entrySet());
					
					// Registers update sites only after a fetch that succeeds.
					setVMWBUpdateSites();
				} catch (UnknownHostException e) {
					// An unreachable host gets a fixed message instead of the exception text.
					connectError = "Cannot connect to VMware server.";
				} catch (Exception e) {
					connectError = e.getMessage();
					if(connectError != null && connectError.contains("Unauthorized")) {
						loginError = e.getMessage();
						// Dropping the stored credentials after an "Unauthorized" failure makes
						// later calls go out without them until `setCredentials` runs again.
						webService.setCredentials(null, null);
					}
					connectError += "<br>" + "<a href=\"" + LINK_SERVER_ERRORS + "\"><b>Click here</b></a> to troubleshoot.";
				}
				// Runs after success and failure alike; the job always reports OK, and errors
				// reach the user only through `connectError` when the page is rebuilt.
				setWorking(false);
				notifyObservers("");
				return Status.OK_STATUS;
			}
		};
		// Set before scheduling, so `isWorking` is already true for any page built right after
		// this call.
		setWorking(true);
		updater.schedule();
	}

	
	protected String getHomePageFromList() {
		if(isWorking())
			return getRetrieveJobMessage();

		if(artifactsById == null || artifactsById.isEmpty()) {
			return getMissingMessageFor(typeName);
		}
		
		StringBuilder page = new StringBuilder();
		page.append(getArtifactViewingMsg());
		page.append("<br><br>");
		page.append("<table>");

		String sdkLink = null;
		int rows = 0;
		for(Map.Entry<String, Artifact> entry : sortedArtifacts) {
			// Post-increment lets rows 0 through 5 through and breaks on the seventh, so at most
			// `MAX_ROWS_IN_HOME` entries are shown.
			if(rows++ >= MAX_ROWS_IN_HOME)
				break;
			Artifact art = artifactsById.get(entry.getKey());
			// The prefix ends in '/' and `LINK_CMD_DETAILS` starts with '/', so id "a1" gives
			// "vide:peweb//details?a1"; `handleClick` removes the prefix and matches "/details?".
			sdkLink = getPrefix() + LINK_CMD_DETAILS + art.getId();
			page.append("<li><div  class='contentListItem'>\n");
			page.append("<a href=\"" + escapeHtml(sdkLink) + "\">");
			page.append(escapeHtml(art.getName()));
			page.append("</a></div>\n</li>\n");

		}

		return page.toString();

	}

	/**
	 * Renders the list page on a worker thread; `showArtifacts` clears the working flag that is
	 * set below.
	 */
	public void startUpdate() {
		Job updater = new Job(getRetrieveJobMessage()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				showArtifacts();
				return Status.OK_STATUS;
			}
		};
		setWorking(true);
		updater.schedule();
	}

	
	protected String getShortDescription(Artifact art) {

		String descr = art.getDescription();
		// Splits on single spaces only, so runs of spaces count as empty words.
		String[] words = descr.split(" ");
		// Fewer than 32 words are returned unchanged. Exactly 32 or more become the first 32, each
		// followed by a space, plus "...", so 40 words yield 32 words and "...".
		if(words.length < MAX_WORDS_IN_DESCR)
			return descr;
		StringBuilder shortDescr = new StringBuilder();
		for(int i = 0; i < MAX_WORDS_IN_DESCR; i++) {
			shortDescr.append(words[i]);
			shortDescr.append(" ");
		}
		shortDescr.append("...");

		return shortDescr.toString();

	}

	/**
	 * Dependency links point straight at each package URL rather than at a prefixed action;
	 * returns "None" when there are no recorded dependencies.
	 */
	protected String getDependenciesString(Artifact art) {

		StringBuilder sb = new StringBuilder();

		java.util.List<Artifact> deps = artDependencies.get(art.getId());
		if(deps != null && deps.size() > 0) {
			for(int i = 0; i < deps.size(); i++) {
				Artifact a = deps.get(i);

				sb.append("<a href=\"" + escapeHtml(a.getPackageUrl()) + "\">" + escapeHtml(a.getName()) + "</a>");
				String vSphereVersion = getVSphereVersion( a);
				if(vSphereVersion != null && !vSphereVersion.trim().isEmpty()) {
					sb.append("<br>");
					sb.append(VSPHERE_VERSION + ": " + escapeHtml(vSphereVersion));
				}
				sb.append("<br><i>");
				sb.append(escapeHtml(a.getDescription()));
				sb.append("</i><br>");

			}

			return sb.toString();
		}
		else {
			return "None";
		}

	}

	protected String getArtifactsHtml() {

		StringBuilder page = new StringBuilder();

			
		String header = getHeader();
		
		// The checks run in order: still working, then no data, then connection error. An empty
		// map with an error therefore shows `getMissingMessageFor`, which reports that error
		// itself.
		if(isWorking()) {
			super.addContentHeader(page, header);
			page.append("<li>").append(getRetrieveJobMessage()).append("</li>\n");			
			return page.toString();
		}

		if(artifactsById == null || artifactsById.isEmpty()) {
			super.addContentHeader(page, header);
			page.append("<li>").append(getMissingMessageFor(typeName)).append("</li>\n");
			return page.toString();
		}
		
		if(connectError != null) {
			super.addContentHeader(page, header);
			page.append("<li>").append(connectError).append("</li>\n");			
			return page.toString();			
		}

		String sdkLink = null;
		int count = sortedArtifacts.size();
		// The count comes from `sortedArtifacts`, which holds one entry per id in `artifactsById`.
		header = header + " " + "<span class='subheader' style='font-size: 70%;'> " + count + " available</span>";
		super.addContentHeader(page, header);

		for(Map.Entry<String, Artifact> entry : sortedArtifacts) {
			
			Artifact art = artifactsById.get(entry.getKey());

			sdkLink = getPrefix() + LINK_CMD_DETAILS + art.getId();
			page.append("<li><div class='contentListItem'>\n");
			page.append("<span>");
			page.append("<a href=\"" + escapeHtml(sdkLink) + "\">");
			page.append(escapeHtml(art.getName()));
			page.append("</a>");
			page.append("<span class='listItemDescr' style='font-size: 70%;'> version ");
			page.append(escapeHtml(art.getVersion()));
			page.append(" </span>");
			page.append("</span>");
			page.append("</div>\n</li>\n");
		}

		page.append("</ul>\n");
		
		return page.toString();

	}

	/**
	 * The icon helpers and the text helpers below share one rule: install needs an update URL on
	 * the whole dependency tree plus support for the running platform, while download and docs
	 * need a non-empty URL. In a test environment, the raw URL is also exposed as a title
	 * attribute.
	 */
	protected void addInstallActionIcon(StringBuilder page, Artifact art) {
		
		page.append("<span width='32px'>");
	
		if(hasAllUpdateURLs(art) && supportsCurrentPlatform(art)) {
			page.append("<a href=\"" + getPrefix() + "/install?");
			page.append(escapeHtml(art.getId()));
			if(WebServiceController.isTestEnvironment())
				page.append("\" title=\"" + escapeHtml(art.getUpdateUrl()));
			page.append("\">"+installIconTag+"</a>");				
		}
		else {
			// A placeholder keeps the span present when the action is unavailable.
			page.append("&nbsp");
		}
	
		page.append("&nbsp;&nbsp;</span>");
	}

	protected void addDownloadActionIcon(StringBuilder page, Artifact art) {
	
		page.append("<span width='32px'>");
	
		String url = art.getPackageUrl();
		if(url != null && !url.isEmpty()) {
			page.append("<a href=\"" + getPrefix() + "/download?");
			page.append(escapeHtml(art.getId()));
			if(WebServiceController.isTestEnvironment())
				page.append("\" title=\"" + escapeHtml(url));
			page.append("\">"+downloadIconTag+"</a>");
		}
		else {
			page.append("&nbsp");
		}
	
		page.append("&nbsp;&nbsp;</span>");
	}

	protected void addViewDocsActionIcon(StringBuilder page, Artifact art) {
	
		page.append("<span width='32px'>");
	
		String url = art.getDocUrl();
		if(url != null && !url.isEmpty()) {
			page.append("<a href=\"" + getPrefix() + "/docs?");
			page.append(escapeHtml(art.getId()));
			if(WebServiceController.isTestEnvironment())
				page.append("\" title=\"" + escapeHtml(url));
			page.append("\">"+bookIconTag+"</a>");
		}
		else {
			page.append("&nbsp");
		}
	
		page.append("&nbsp;&nbsp;</span>");
	}

	protected void addInstallAction(StringBuilder page, Artifact art) {
	
		// Each table-cell helper starts by closing the previous cell, so the caller must have
		// opened a row and a cell; `addDependencies` closes the row.
		page.append("</td><td class=\"art-item\" align=\"center\">");
		if(hasAllUpdateURLs(art) && supportsCurrentPlatform(art)) {

			page.append("<a href=\"" + getPrefix() + "/install?");
			page.append(escapeHtml(art.getId()));
			if(WebServiceController.isTestEnvironment())
				page.append("\" title=\"" + escapeHtml(art.getUpdateUrl()));
			page.append("\">Install</a>");				
		}
		else {
			page.append("&nbsp");
		}
	}

	protected void addDownloadAction(StringBuilder page, Artifact art) {

		page.append("</td><td class=\"art-item\" align=\"center\">");

		String url = art.getPackageUrl();
		if(url != null && !url.isEmpty()) {
			page.append("<a href=\"" + getPrefix() + "/download?");
			page.append(escapeHtml(art.getId()));
			if(WebServiceController.isTestEnvironment())
				page.append("\" title=\"" + escapeHtml(url));
			page.append("\">Download</a>");
		}
		else {
			page.append("&nbsp");
		}

	}

	protected void addViewDocsAction(StringBuilder page, Artifact art) {

		page.append("</td><td class=\"art-item\" align=\"center\">");

		String url = art.getDocUrl();
		if(url != null && !url.isEmpty()) {
			page.append("<a href=\"" + getPrefix() + "/docs?");
			page.append(escapeHtml(art.getId()));
			if(WebServiceController.isTestEnvironment())
				page.append("\" title=\"" + escapeHtml(url));
			page.append("\">View&nbsp;Docs</a>");
		}
		else {
			page.append("&nbsp");
		}

	}

	protected void addDependencies(StringBuilder page, Artifact art) {
		page.append("</td><td class=\"art-item\">");
		String dependencies = getDependenciesString(art);
		page.append(dependencies);
		page.append("</td></tr>\n");

	}

	protected void showArtifacts() {

		// Called from the `startUpdate` job; it publishes the page, clears the working flag and
		// notifies observers so the view refreshes.
		String page = getArtifactsHtml();
		super.setHtml(page);
		setWorking(false);

		setChanged();
		notifyObservers(EMPTY_STRING);
	}

	public String getDetailsHtml(String id){
		
		if(isWorking()) 
			return getRetrieveJobMessage();

						
		Artifact art = null;

		if(artifactsById != null)
			art = artifactsById.get(id);
		// An unknown id, an empty map and an unfetched map all lead to the same explanatory
		// message.
		if(artifactsById == null || artifactsById.isEmpty() || art == null) {
			return getMissingInformationMessage();
		}
		
		// Returned unchanged when the template resource is missing.
		String page = "No information";
		
		File template = getResourceFile(DETAIL_PAGE);
		if(template != null) {
			try {			    
				java.util.List<String> contents = FileUtils.readLines(template);
				Map<String,String> values = new HashMap<String,String>();

				values.put("$art.name", escapeHtml(art.getName()));
				values.put("$art.description", escapeHtml(art.getDescription()));
				values.put("$art.deps", getDependenciesString(art));

				// A package with a missing update URL anywhere in its dependency tree gets neither
				// an install link nor an install icon.
				if(!hasAllUpdateURLs(art)) {
					values.put("$art.updateUrl", "");
					values.put("$art.updateIcon", "");					
				}
				else {
					String label;
					if(!supportsCurrentPlatform(art)) {
						label = "This package can only be installed on the following platform(s): ";
						for(String p : art.getPlatforms())
							label += Artifact.getPlatformDescription(p) + ", ";
						// Removes the trailing ", ", so platforms A and B give "...: descA,
						// descB".
						label = label.substring(0, label.length() - 2);
					}
					else {
						label = "<a href=\"" + getPrefix() + "/install?" + escapeHtml(art.getId()) + "\">Click&nbsp;here</a> to install this package.";
					}
					values.put("$art.updateUrl", label);
					values.put("$art.updateIcon", installIconTag);
				}

				String url = art.getPackageUrl();
				if(url == null || url.isEmpty()) {
					values.put("$art.downloadUrl", "");
					values.put("$art.downloadIcon", "");					
				}
				else{
					String label = "<a href=\"" + getPrefix() + "/download?" + escapeHtml(art.getId()) + "\">Click&nbsp;here</a> to download the package to a local file (download size: " + art.getPackageSizeInBytes() + " bytes)";
					values.put("$art.downloadUrl", label);
					values.put("$art.downloadIcon", downloadIconTag);
				}

				url = art.getDocUrl();
				if(url == null || url.isEmpty()) {
					values.put("$art.docsUrl", "");
					values.put("$art.docsIcon", "");
				}
				else {
					String label = "<a href=\"" + getPrefix() + "/docs?" + escapeHtml(art.getId()) + "\">Click&nbsp;here</a> to view the on-line documentation.";
					values.put("$art.docsUrl", label);
					values.put("$art.docsIcon", bookIconTag);
				}
				StringBuilder tagRows = new StringBuilder();
				Map<String,String> tags = art.getTagValues();
				Set<Map.Entry<String, String>> entries = tags.entrySet();
				for(Map.Entry<String, String> e : entries) {
					tagRows.append("<tr><td>");
					tagRows.append(escapeHtml(e.getKey()));
					tagRows.append("</td><td></td><td>");
					tagRows.append(escapeHtml(e.getValue()));
					tagRows.append("</td></tr>");					
				}
				tagRows.append("<tr><td>Version</td><td></td><td>");
				tagRows.append(escapeHtml(art.getVersion()));
				tagRows.append("</td></tr>");
				// The spacer row is added only when there are tag rows; the version row is always
				// present.
				if(!tags.isEmpty()) {
					tagRows.append("<tr><td>&nbsp;</td></tr>");
				}
				values.put("$art.tags", tagRows.toString());
				page = replaceContent(contents, values);
			} catch (Exception e) {
				// On failure the exception message is appended to "No information", or to the
				// partly built text.
				page += e.getMessage();				
			}

		}

		return page.toString();
	}
	
	public void showDetailsPage(String id){
		String page = getDetailsHtml(id);
		super.setHtml(page);
		setChanged();
		notifyObservers(EMPTY_STRING);
	}

	@Override
	public String getLinkDescription(String link) {
		// Gives the label for the list link and for any details link; every other link gets "".
		if(link.equals(LINK_LIST_ARTIFACTS))
			return LINK_LIST_DESCRIPTION;
		
		if(link.startsWith(getPrefix() + LINK_CMD_DETAILS))
			return "Package Details";
			
		return "";
	}

	@Override
	public boolean handleActionClick(String location) {
		
		// Returns true for any install, docs or download location, even when the id is unknown, so
		// the caller treats it as handled; returns false for anything else.
		if(!location.startsWith(getPrefix()))
			return false;
		
		String cmd = location.substring(getPrefix().length());
		
		if(cmd.startsWith("/install?")) {
			
			String id = cmd.substring("/install?".length());
			Artifact art = artifactsById.get(id);
			if(art == null) 
				return true;
			
			if(!checkCompatibleInstall(art))
				return true;

			// Resets the per-click state; the walk below registers the update sites of the
			// artifact and its whole dependency tree, and the set is cleared once the walk is
			// done.
			hasDependencies = false;
			addedDependencies = new HashSet<String>();
			addDependenciesUpdateSites(art);
			addedDependencies.clear();
			// Only the clicked artifact's update URL goes to the wizard; its dependencies are
			// reached through the repositories registered above.
			final String arg = art.getUpdateUrl();
			
			Job updater = new Job("Retrieving page") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {

					startInstallJob(arg);
						
					return Status.OK_STATUS;
				}
			};
			// `startInstallJob` clears the working flag again once the job runs.
			setWorking(true);
			updater.schedule();
			return true;
		}
		
		if(cmd.startsWith("/docs?")) {

			String id = cmd.substring("/docs?".length());
			Artifact art = artifactsById.get(id);
			if(art != null) {
				BrowserEditor.open(art.getDocUrl(), "Document", art.getName(), art.getDescription());
			}
			return true;
		}

		if(cmd.startsWith("/download?")) {
			
			String id = cmd.substring("/download?".length());
			Artifact art = artifactsById.get(id);
			if(art == null)
				return true;

			final String url = art.getPackageUrl();
			if(art.getRedirectDownload()) {
				
				// The one-element array carries the answer out of the UI runnable; `syncExec`
				// blocks until the dialog is closed.
				final boolean[] confirmed = new boolean[1];
				confirmed[0] = true;

				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run(){
						confirmed[0] =  MessageDialog.openConfirm(
								null, "Info", "This SDK can only be downloaded from an " +
								"external web site. A new browser window will open to let you select " +
								"and download the SDK. Once the download is complete, the install" +
								" wizard will open to let you install the SDK.");							
					}
				});
				if(!confirmed[0])
					return true;

				downloadAndInstallFromExternalSite(url);
				return true;
			}
			
			if(saveDialog == null) {
				saveDialog = new SaveFileDialog();
			}
			// Suggests the last path segment without its query, so ".../pkg/kit.zip?x=1" suggests
			// "kit.zip". A segment that starts with '?' is kept whole, because only positions
			// above 0 are cut.
			int indx = url.lastIndexOf("/");
			if(indx > 0) {
				String fileName = url.substring(indx+1);
				indx = fileName.indexOf("?"); // strip any query string
				if(indx > 0)
					fileName = fileName.substring(0, indx);
				saveDialog.setFileName(fileName);
			}
			final String fname = saveDialog.open();
			if(fname == null)
				return true;

			int fileSize = art.getPackageSizeInBytes();
			// A size of 0 becomes -1, the monitor value for unknown work, so progress shows as
			// indeterminate.
			final int totalWork = (fileSize==0)? -1 : fileSize;
			final String jobName = "Downloading " + fname;

			Job downloader = new Job(jobName) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {

					try {
						// The outer task's 100 units all go to the sub-monitor, which counts in
						// bytes of the file.
						monitor.beginTask(jobName, 100);
						HttpLogger.logActivity("artifact", art.getType(), art.getId(), "Download");
						IProgressMonitor sub = new SubProgressMonitor(monitor, 100);
						sub.beginTask(jobName, totalWork);
						String result = NetworkHelper.getFileFromURL(url, fname, sub);
						// A non-null result is an error text; it is shown on the UI thread without
						// blocking the job, and the job returns a cancel status.
						if(result != null) {
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openError(null, "Download failed", result);
								};
							});
							return Status.CANCEL_STATUS;
						}
					} finally {
						monitor.done();
					}
					return Status.OK_STATUS;
				}
			};
			downloader.schedule();
			return true;			
		}
		return false;
	}

	/**
	 * Opens the page editor on the active workbench page, hands it the editor that was active
	 * before, and shows the external URL. Editor failures are only printed.
	 */
	private void downloadAndInstallFromExternalSite(String url) {
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	        IWorkbenchPage page = window.getActivePage();

	        IEditorPart editor = page.getActiveEditor();

            IEditorInput input = new PortalEditorInput();

            VMWBPageEditor vmwbEditor = (VMWBPageEditor)page.openEditor(input, VMWB_PAGE_EDITOR_ID);
			vmwbEditor.setOldEditor(editor);
			vmwbEditor.show(url);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleClick(String location) {

		// A location starting with the list link, or exactly the bare prefix, shows the full list;
		// details links store the whole location as `currentPage`.
		if(location.startsWith(LINK_LIST_ARTIFACTS) || location.equals(getPrefix())) {

			currentPage = LINK_LIST_ARTIFACTS;
			super.setHtml(getHtml());

			setChanged();
			notifyObservers(EMPTY_STRING);
			return true;
		}
		if(!location.startsWith(getPrefix()))
			return false;

		String cmd = location.substring(getPrefix().length());
		if(cmd.startsWith(LINK_CMD_DETAILS)) {

			currentPage = location;
			super.setHtml(getHtml());

			setChanged();
			notifyObservers(EMPTY_STRING);
			return true;

		}
		return false;

	}

	/**
	 * Starts a depth-first check with an empty visited set.
	 */
	protected boolean hasAllUpdateURLs(Artifact art) {
		Set<String> dependencies = new HashSet<String>();
		return hasAllUpdateURLs(art, dependencies);
	}

	private boolean hasAllUpdateURLs(Artifact art, Set<String> dependencies) {
		// An id seen before counts as satisfied, so a cycle such as A to B to A ends without
		// recursing forever.
		if(!dependencies.add(art.getId()))
			return true; // already known
		
		String updateURL = art.getUpdateUrl();

		if((updateURL == null) || (updateURL.trim().isEmpty()))
			return false;

		java.util.List<Artifact> deps = artDependencies.get(art.getId());
		if((deps == null) || deps.isEmpty())
			return true;
		
		for(Artifact artDep : deps) {
			if(!hasAllUpdateURLs(artDep, dependencies))
					return false;
		}
		
		return true;

	}

	/**
	 * Registers the artifact's update site, then recurses into its dependencies; a repeated id
	 * returns at once. A missing provisioning UI or tracker skips the whole step.
	 */
	protected void addDependenciesUpdateSites(Artifact art) {
 
		if(!addedDependencies.add(art.getId()))
			return; // Was already processed

		ProvisioningUI pui = ProvisioningUI.getDefaultUI();
		if(pui == null)
			return;

		RepositoryTracker tracker = pui.getRepositoryTracker();
		if(tracker == null)
			return;
				
		URI [] uris = tracker.getKnownRepositories(pui.getSession());
		try {
			boolean found = false;
			URI uri = new URI(art.getUpdateUrl());
			for(URI u : uris) {
				// Matching uses URI comparison against the tracker's known repositories; an
				// existing site is left alone and does not set `hasDependencies`.
				if(u.compareTo(uri) == 0) {
					found = true;
					break;
				}
			}
			if(!found) {
				tracker.addRepository(uri, null, pui.getSession());
				hasDependencies = true;
			}
			java.util.List<Artifact> deps = artDependencies.get(art.getId());
			if((deps == null) || deps.isEmpty())
				return;
			for(Artifact dep : deps) {
				addDependenciesUpdateSites(dep);				
			}
		} catch (URISyntaxException e1) {
			// A malformed update URL stops the walk below this artifact, because its dependencies
			// are inside the try block.
			e1.printStackTrace();
		}

	}

	protected void openInstallWizard(String url, IProgressMonitor monitor) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, URISyntaxException {

		InstallUtils.openInstallWizard(url, hasDependencies, monitor);
	}


	/**
	 * Runs on the job thread. It clears the working flag and notifies observers first, then adds
	 * the repository and opens the wizard on the UI thread. Failures show "Install failed" with
	 * the message, or the exception text when the message is null.
	 */
	protected void startInstallJob(String arg) {

		try {
													
			final String argUrl = arg;												

			setWorking(false);
			setChanged();
			notifyObservers(EMPTY_STRING);

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try	{
						InstallUtils.addRepository(argUrl, null);

						IProgressMonitor monitor = new NullProgressMonitor();
						openInstallWizard(argUrl, monitor);
					} catch (URISyntaxException | NoSuchFieldException | IllegalAccessException
							| RuntimeException e) {
						e.printStackTrace();
						String msg = e.getMessage();
						MessageDialog.openError(null, "Install failed", msg != null ? msg : e.toString());
					}
				}
			}); 

		} catch (Exception e) {
			e.printStackTrace();
		}		

	}

	@Override
	public String getHtml() {

		// Null or list `currentPage` shows the list; a missing fetch or "Unauthorized" error
		// restarts retrieval and returns the waiting message stored in the superclass.
		if(currentPage == null || currentPage.startsWith(LINK_LIST_ARTIFACTS)) {
			if(artifactsById == null || (connectError != null && connectError.contains("Unauthorized"))) {
				startRetrievingArtifacts();
				super.setHtml(getRetrieveJobMessage());
				return super.getHtml();
				
			}

			return getArtifactsHtml();
		}
		// `currentPage` always starts with the prefix here, since only `handleClick` stores a
		// non-list value and it checks the prefix first.
		String location = currentPage.substring(getPrefix().length());
		if(location.startsWith(LINK_CMD_DETAILS)) {
			if(artifactsById == null || (connectError != null && connectError.contains("Unauthorized"))) {
				startRetrievingArtifacts();
				super.setHtml(getRetrieveJobMessage());
				return super.getHtml();				
			}				
			return getDetailsHtml(location.substring(LINK_CMD_DETAILS.length()));
		}

		return super.getHtml();
	}

	protected String getIconTag(String resource, String toolTip) {
		File iconFile = getResourceFile(resource);
		if(iconFile == null)
			return "";
		return "<img style=\"border: 0 none; text-decoration: none\" alt=\"" + toolTip + "\" height=\"18px\" width=\"18px\" src=\"file://" + iconFile.getPath() + "\">";
	}

	protected boolean supportsCurrentPlatform(Artifact art) {
		// In IDE mode only "VMWB" and "NOARCH" packages qualify, whatever the OS.
		if(VMWBConfig.isWorkbenchIde()){
			if(art.supportsPlatform("VMWB") || art.supportsPlatform("NOARCH"))
				return true;
			return false;
		}
		String arch = Platform.getOSArch();
		// Only "x86" counts as 32-bit; every other architecture picks the 64-bit code.
		boolean is32bit = arch.equalsIgnoreCase("x86")?true:false;
		String os = Platform.getOS();
		String platform = "NOARCH";
		// RCP mode picks an RCP_ code, for example Linux on x86_64 gives "RCP_LIN64", and falls
		// back to "RCP_NOARCH"; an unknown OS keeps "RCP_NOARCH".
		if(VMWBConfig.isWorkbenchRCP()){
			platform = "RCP_NOARCH";
			if(os.equalsIgnoreCase("linux")) {
				platform = (is32bit)? "RCP_LIN32" : "RCP_LIN64" ;
			}
			else if(os.equalsIgnoreCase("win32")){
				platform = (is32bit)? "RCP_WIN32" : "RCP_WIN64" ;
			}
			else if(os.equalsIgnoreCase("macosx")){
				platform = (is32bit)? "RCP_MAC32" : "RCP_MAC64" ;
			}
			if(art.supportsPlatform(platform))
				return true;
			return art.supportsPlatform("RCP_NOARCH");
		}
		
		// Outside both modes, the same mapping without the prefix applies, with a fallback to
		// "NOARCH".
		if(os.equalsIgnoreCase("linux")) {
			platform = (is32bit)? "LIN32" : "LIN64" ;
		}
		else if(os.equalsIgnoreCase("win32")){
			platform = (is32bit)? "WIN32" : "WIN64" ;
		}
		else if(os.equalsIgnoreCase("macosx")){
			platform = (is32bit)? "MAC32" : "MAC64" ;
		}
		if(art.supportsPlatform(platform))
			return true;
		return art.supportsPlatform("NOARCH");
		
	}

	protected String getMissingInformationMessage() {
		String userName = getUserName();
		// Checks run in order: missing login, then a refused login, then any other error, then a
		// generic message.
		if((userName == null) || userName.isEmpty()) {
			return "You must be logged in to see this page.";
		}
		if(connectError != null && !connectError.isEmpty()){
			if(connectError.contains("Unauthorized")) {				
				return "Access was denied. Please try again.";
			}
			return "Could not retrieve the information. Reason: " + connectError;
		}
		return "No information available.";
	}

	protected String getMissingMessageFor(String packageTypeName) {

		String userName = getUserName();
		// Only a null user name gives the login prompt; an empty name falls through to the later
		// checks.
		if(userName == null) {
			return "You must log in to access available " + packageTypeName + ".";
		}
		if(loginError != null) {
			return "Access was denied. Reason: \"" + loginError + "\". Please try again.";
		}
		if(connectError != null && !connectError.isEmpty()) {
			String msg = connectError;
			// Keeps only the text between <BODY> and </BODY> when present, so "x<BODY>err</BODY>"
			// becomes "err"; a tag at position 0 is not cut.
			int indx = msg.indexOf("<BODY>");
			if(indx > 0)
				msg = msg.substring(indx+6);
			indx = msg.indexOf("</BODY>");
			if(indx > 0)
				msg = msg.substring(0, indx);
			return "Could not get the list of " + packageTypeName + ". Reason: " + msg;
		}
		
		return "No " + packageTypeName + " available.";

	}

	/**
	 * Returns null when there are no tags, otherwise "k1: v1, k2: v2" in map order; keys and
	 * values are not escaped.
	 */
	protected String getTagsLine(Artifact art) {
		Map<String,String> tags = art.getTagValues();
		if(tags.isEmpty())
			return null;

		StringBuffer line = new StringBuffer();
		String separator = "";

		Set<Map.Entry<String, String>> entries = tags.entrySet();
		for(Map.Entry<String, String> e : entries) {
			line.append(separator);
			line.append(e.getKey());
			line.append(": ");
			line.append(e.getValue());
			separator = ", ";
		}
		return line.toString();
	}


	protected String getVSphereVersion(Artifact art) {
		Map<String,String> tags = art.getTagValues();
		if(tags.isEmpty())
			return null;

		return tags.get(VSPHERE_VERSION);
	}

	/**
	 * Escapes the five HTML-special characters, so text can go into element content and
	 * double-quoted attributes; null passes through as null.
	 */
	private static String escapeHtml(String text) {
		if(text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()) {
			switch(c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected boolean checkCompatibleInstall(Artifact art) {
		
		// The conflict check applies only in IDE mode, when an installed-packages checker exists
		// and the artifact type is "CERT"; every other case allows the install.
		if(!VMWBConfig.isWorkbenchIde())
			return true;

		IInstalledPackages installedPackagesChecker = getInstalledPackagesChecker();
		if(installedPackagesChecker == null)
			return true;
		
		java.util.List<String> pkgs = null;
		
		String type = art.getType();
		String typeName = "";
		// Only certifications are checked for conflicts
		if(!"CERT".equals(type))
			return true;

		pkgs = installedPackagesChecker.getInstalledCerts();
		typeName = "certification";

		if((pkgs != null) && !pkgs.isEmpty()) {
			// Ask for confirmation
			StringBuilder sb  = new StringBuilder("One or more other ");
			sb.append(typeName);
			sb.append("s (");
			sb.append(pkgs.get(0));
			sb.append(") is installed in the system. VMware strongly recommends installing one ");
			sb.append(typeName);
			sb.append(" per virtual appliance. If you continue you may experience build errors");
			sb.append(" or failed certifications. Do you still want to continue with the installation?");
			    
			String [] dialogButtonLabels = { "Continue", "Cancel"};			    
			MessageDialog warn = new MessageDialog(null, "Possible Conflict", null, sb.toString(), MessageDialog.WARNING, dialogButtonLabels, 0);
			int result = warn.open();				
			// Button index 1 is "Cancel", and -1 means the dialog was closed without a choice;
			// both stop the install.
			if((result == 1) || (result == -1))
				return false; // User cancelled.
		}
		
		return true;

	}

	/**
	 * Synchronized and called from the retrieval job. It registers the update site of each package
	 * that supports this platform and is not already enabled, using the package name as the site
	 * name. Errors are printed and end the loop.
	 */
	protected synchronized void setVMWBUpdateSites() {

		//Update Site List
		ProvisioningUI pui = ProvisioningUI.getDefaultUI();
		ProvisioningSession session =pui.getSession();
		IMetadataRepositoryManager metaManager = ProvUI.getMetadataRepositoryManager(session);
		RepositoryTracker tracker = pui.getRepositoryTracker();
		// visibilty flags only includes enabled sites plus the provisioning wizard's private sites
		int visibilityFlags = tracker.getMetadataRepositoryFlags();
		// Taken once before the loop, so sites added below are not part of this comparison.
		URI [] currentlyEnabled = metaManager.getKnownRepositories(visibilityFlags);
					
		try {
			java.util.List<Artifact> vmwbArtifacts = webService.getVMWBPackagesArtifacts();
			for(Artifact art : vmwbArtifacts) {
				if(!supportsCurrentPlatform(art))
					continue;
				String url = art.getUpdateUrl();
				if(url == null || url.isEmpty())
					continue;
				URI uri;
				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					continue;
				}
				int indx = 0;
				for( ; indx < currentlyEnabled.length; indx++) {
					if(currentlyEnabled[indx].equals(uri))
						break;
				} 
				if(indx < currentlyEnabled.length)
					continue;
				tracker.addRepository(uri, art.getName(), session);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
