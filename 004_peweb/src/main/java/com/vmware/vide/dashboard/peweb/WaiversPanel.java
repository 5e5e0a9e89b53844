/*
 * Downloads the global certification waivers into an XML file the user places, then builds HTML
 * pages from that file: a list of component types, the waivers for one type, and the details of
 * one waiver. Navigation links go through handleClick, which stores currentPage and re-renders
 * through getHtml, which picks the page by link prefix. Download links go through
 * handleActionClick: it asks for a directory, saves the path in the preferences and schedules a
 * background Job, which writes the file and then, on the UI thread, reports completion and can
 * re-render the list. The two waiver maps are filled only while the list page is built, so the
 * per-type and detail pages depend on that page having been rendered earlier from the same file.
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.dashboard.ContentPanel;
import com.vmware.vide.dashboard.peweb.waivers.ReleaseData;
import com.vmware.vide.dashboard.peweb.waivers.TestData;
import com.vmware.vide.dashboard.peweb.waivers.WaiverData;
import com.vmware.vide.dashboard.peweb.waivers.WaiversByCompType;
import com.vmware.vide.dashboard.peweb.waivers.WaiversList;
import com.vmware.vide.utils.local.VMWBConfig;
import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.utils.xml.JaxbUtils;
import com.vmware.vide.utils.xml.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WaiversPanel extends ContentPanel {
	String content;	
	
	/**
	 * The vide: links are navigation links handled by handleClick. The two that end in '?' carry a
	 * component type or a waiver id after the '?'.
	 */
	public final static String LINK_PREFIX = "vide:peweb/waivers";
	public final static String LINK_LIST_WAIVERS = "vide:peweb/waivers/waivers/list";
	public final static String LINK_LIST_WAIVERS_DESCR = "Global Certification Waivers";
	public final static String LINK_WAIVERS_PRODUCT = "vide:peweb/waivers/waivers_compType?";
	public final static String LINK_WAIVERS_PRODUCT_DESCR = "Product Types";
	public final static String LINK_WAIVER_DETAILS = "vide:peweb/waivers/waiver_details?";
	public final static String LINK_WAIVER_DETAILS_DESCR = "Waiver Details";
	
	/**
	 * Action suffixes, used as getPrefix() plus suffix and handled by handleActionClick. Both
	 * start with LINK_WAIVERS, so both trigger a download; only the "cert" form also shows the
	 * list afterwards.
	 */
	public final static String LINK_WAIVERSPECS = "/waivers?cert";
	public final static String LINK_WAIVERSPECS_HOME = "/waivers?home";
	public final static String LINK_WAIVERS = "/waivers?";
	
	/**
	 * Appended to the chosen directory to form the stored path.
	 */
	private static final String WAIVERS_FILE_NAME = "waivers.xml";
	
	// Preferences constants	
	private static final String WAIVERS_FILE_PATH = "waiversFilePath";
	/**
	 * Offered to the directory dialog only in workbench IDE mode when no path is stored yet, and
	 * created first if it does not exist.
	 */
	private static final String WAIVERS_DEFAULT_DIR = "/opt/vmware/waivers/";
	
	// WaiversFile Location
	private String waiversFile;
	
	// Waiver Data for the Waivers Panel
	private Map<String, WaiverData> waiverArtifacts;
	/**
	 * Waiver lists keyed by component type; the TreeMap makes the list page show types in sorted
	 * key order.
	 */
	private Map<String, List<WaiverData>> waiversByCompType;
	
	// Page navigation
	String currentPage;
	
	public boolean init() {
		super.init();

		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		waiversFile = store.getString(WAIVERS_FILE_PATH);
		return true;
	}
	
	public String getHeader() {
		return LINK_LIST_WAIVERS_DESCR;
	}
	
	public String getWaiversFile() {
		return waiversFile;
	}
	
	public void setWaiversFile(String filePath) {
		waiversFile = filePath;
	}
	
	public String getLinkDescription(String link) {
		if (link.startsWith(LINK_WAIVERS_PRODUCT)) {
			// The product link prefix contains only one '?', its last character, so the text after
			// it is the component type, e.g. "...waivers_compType?Storage%20Array" gives "Storage
			// Array".
			int index = link.indexOf("?");
			index++;	// Following the ? character
			String descr = link.substring(index);
			try {
			    descr = URLDecoder.decode(descr, "UTF-8"); 
			}
			catch (UnsupportedEncodingException e) {
			    descr = LINK_WAIVERS_PRODUCT_DESCR;
			}
			return descr;
		}
		else if (link.startsWith(LINK_LIST_WAIVERS) || link.equals(getPrefix())) {
			return LINK_LIST_WAIVERS_DESCR;
		}
		else if (link.startsWith(LINK_WAIVER_DETAILS)) {
			return LINK_WAIVER_DETAILS_DESCR;
		}
		else {
			return super.getLinkDescription(link);
		}
	}
	
	/**
	 * The download link uses the "home" action, which downloads without showing the list
	 * afterwards; the second link opens the list directly.
	 */
	protected String getWaiverHomeHTML() {
		StringBuilder msg = new StringBuilder();
		
		msg.append("<a href=\"");
		msg.append(getPrefix()+LINK_WAIVERSPECS_HOME);
		msg.append("\">");
		msg.append("Download");
		msg.append("</a>&nbsp;");
		msg.append("and ");
		msg.append("<a href=\"");
		msg.append(LINK_LIST_WAIVERS);
		msg.append("\">");
		msg.append("display");
		msg.append("</a>&nbsp;");
		msg.append(LINK_LIST_WAIVERS_DESCR+".<br/><br/>");

		return msg.toString();
	}
	
	/**
	 * Builds, but does not schedule, a Job that fetches the waivers off the UI thread and writes
	 * them as XML to waiverFilePath. Any exception is caught and turned into an ERROR status for
	 * the job framework; only a successful write reaches downloadComplete.
	 */
	private Job getWaiverDownloader(final String waiverFilePath, final boolean allowViewing) {
		
		// Create a new job
		Job downloader = new Job("Retrieving waivers...") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				BufferedInputStream reader = null;
				BufferedOutputStream output = null;
				// The exception is held here so the status can be built after the finally block
				// has closed the streams.
				Exception failure = null;
				
				try {
					// Log collection of download usage
					HttpLogger.logActivity("testmgr", null, "Dashboard",
							"WaiversDownload");
					
					WaiversList waiversList = CertWaiverService.getGlobalWaivers();
					
					// The path always ends in a file name, so its parent is the chosen directory,
					// which is created if absent.
					File downloadDir = (new File(waiverFilePath)).getParentFile();
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
					}
					
					// Write the waivers file
					output = new BufferedOutputStream(new FileOutputStream(waiverFilePath));
					// On an exception below, the job reports an error and no completion dialog
					// appears.
					JaxbUtils.toPrettyXml(WaiversList.class, output, waiversList, false);
					
			    } catch (SecurityException e) {
			    	e.printStackTrace();
			    	failure = e;
			    } catch (IOException e) {
			    	e.printStackTrace();
			    	failure = e;
				} catch (Exception e) {
					e.printStackTrace();
					failure = e;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
						}
					}
					// Ends the progress report whether the write succeeded or failed.
					monitor.done();
				}
				
				if (failure != null) {
					return new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
							"Failed to retrieve the global waivers.", failure);
				}
				
				// Inform the user file download completed.
				downloadComplete(allowViewing);

				return Status.OK_STATUS;
			}
		};
		
		return downloader;
	}
	
	/**
	 * syncExec runs the dialog on the UI thread and blocks the job thread until it returns. The
	 * message shows the field waiversFile, which handleActionClick set before scheduling the job.
	 */
	private void downloadComplete(final boolean allowViewing) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {

				StringBuffer msg = new StringBuffer();
				msg.append("The global waivers file, "+WAIVERS_FILE_NAME+", has been downloaded to\n" +
						waiversFile + ".");
				MessageDialog.open(MessageDialog.INFORMATION, null,
						"Download Complete", msg.toString(), MessageDialog.NONE);
				
				// When viewing was requested, the list is re-rendered so it reads the newly written file.
				if (allowViewing) {
					handleClick(LINK_LIST_WAIVERS);
				}
			}
		});
	}	

	/**
	 * Each of the three navigation cases sets currentPage before calling getHtml, because getHtml
	 * chooses the page from it; then the panel marks itself changed and notifies observers with an
	 * empty argument. Any other link goes to the superclass.
	 */
	@Override
	public boolean handleClick(String location) {

		if(!location.startsWith(LINK_LIST_WAIVERS) && !location.equals(getPrefix())) {

			if( location.startsWith(LINK_WAIVERS_PRODUCT)) {
				currentPage = location;
				super.setHtml(getHtml());
				setChanged();
				notifyObservers("");
				return( true);
			}
			else if (location.startsWith(LINK_WAIVER_DETAILS)) {
				currentPage = location;
				super.setHtml(getHtml());
				setChanged();
				notifyObservers("");
				return( true);			
			}			
			return( super.handleClick( location));
		}
		
		// Else Show Waivers List
		currentPage = LINK_LIST_WAIVERS;		
		super.setHtml( getHtml());				
		setChanged();
		notifyObservers("");
		return( true);
	}	
	
	@Override
	public boolean handleActionClick(String location) {
		
		if( super.handleActionClick(location))
			return( true);

		// The prefix "vide:peweb/waivers" is 18 characters, so "vide:peweb/waivers/waivers?cert"
		// gives cmd "/waivers?cert", a download with viewing afterwards. The length check keeps
		// substring from failing on shorter links.
		int len= getPrefix().length();
		
		if( location.length()< len)
			return( false);
		
		String cmd= location.substring( len);
		
		// Download command
		if( cmd.startsWith(LINK_WAIVERS)) {
			
			boolean allowViewing = false;
			if (location.contains(LINK_WAIVERSPECS)) {
				// We were requested to display the waivers list after 
				// the download process
				allowViewing = true;
			}

			Display myDisplay = Display.getDefault();
			// A temporary Shell parents the dialog and is disposed once the dialog returns.
			Shell myShell = new Shell(myDisplay);
			DirectoryDialog dirDialog = new DirectoryDialog(myShell);
			dirDialog.setText("Global Waivers Download Directory.");
			dirDialog.setMessage("Select the directory to which the global certification waivers file will download.");
			// With a stored path, the dialog opens in that file's directory.
			if (!waiversFile.isEmpty()) {
				File downloadLoc = new File(waiversFile);
				dirDialog.setFilterPath(downloadLoc.getParent());
			}
			else if (VMWBConfig.isWorkbenchIde()) {
				// Provide the following directory to the dialog if not provided
				File downloadLoc = new File(WAIVERS_DEFAULT_DIR);
				if (!downloadLoc.exists())
					downloadLoc.mkdirs();
				dirDialog.setFilterPath(WAIVERS_DEFAULT_DIR);			
			}

			// Blocks until the user picks a directory; on cancel it returns null, nothing is
			// downloaded, and the click still counts as handled.
			String downloadDir = dirDialog.open();
			myShell.dispose();
			if(downloadDir != null) {
				// Save the waivers file path in the preferences
				IPreferenceStore store = Activator.getDefault().getPreferenceStore();
				// The local variable shadows the field; setWaiversFile below copies it into the
				// field so the completion message and later renders use the new path.
				String waiversFile = downloadDir + File.separator + WAIVERS_FILE_NAME;
				store.setValue(WAIVERS_FILE_PATH, waiversFile);
				setWaiversFile(waiversFile);

				Job downloader = getWaiverDownloader(waiversFile, allowViewing);
				// Runs asynchronously, so this method returns before the file is written.
				downloader.schedule();
			}
			
			return( true);
		}

		return( false);
	}
	
	public String getPrefix() {
		return LINK_PREFIX;
	}

	public String getHomeHtml() {

		StringBuilder sb= new StringBuilder();

		return sb.toString();
	}

	// Main method that analyzes current page in order to get the appropriate html content.
	public String getHtml() {
		if (currentPage != null) {
			if (currentPage.startsWith(LINK_LIST_WAIVERS)) {
				File waiverFilePath = new File(waiversFile);
				// Before providing the Waivers list, make sure the waivers.xml exists. If it does 
				// not exist, provide the option to download the waivers file.
				if (waiverFilePath.exists()) { 
					return getWaiversHtml();
				}
				else {
					StringBuilder sb= new StringBuilder();
					super.addContentHeader( sb, getHeader());
					sb.append("<li>There are no available certification waivers at this time.<br>\n");
					sb.append("<a href=\"" + getPrefix() + LINK_WAIVERSPECS + "\">" +
							"Download</a> the list of Global Waivers from VMware.</li>\n");
					sb.append( "</ul>\n");

					return( sb.toString());
				}
			}
			else if (currentPage.startsWith(LINK_WAIVERS_PRODUCT)) {
				// For example "vide:peweb/waivers/waivers_compType?Storage" passes "Storage".
				int length = LINK_WAIVERS_PRODUCT.length();
				return (getWaiversByComponentHTML(currentPage.substring(length)));
			}
			else if (currentPage.startsWith(LINK_WAIVER_DETAILS)) {
				int length = LINK_WAIVER_DETAILS.length()	;
				return (getWaiverDetails(currentPage.substring(length)));
			}
		}
		
		return( super.getHtml());
	}
	
	/**
	 * Refreshes waiverArtifacts first so both maps come from the same file, then unmarshals every
	 * componentType element, at any depth, with JAXB. A duplicate type keeps its first list. The
	 * map is replaced before parsing, so on an exception it holds only the entries added before
	 * the failure.
	 */
	private void loadWaiversByComponent() {
		retrieveWaivers();
		waiversByCompType = new TreeMap<String, List<WaiverData>>();
		String key = null;
		try {
			XMLParser parser = new XMLParser();
			File waiverFilePath = new File(waiversFile);
			Document document = parser.parseXml(waiverFilePath);
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList compList = (NodeList)xpath.evaluate("//componentType", document, XPathConstants.NODESET);
			
			for (int i=0; i<compList.getLength(); i++) {
				Node node = compList.item(i);
				JAXBContext context = JAXBContext.newInstance(WaiversByCompType.class);
		        Unmarshaller m = context.createUnmarshaller();
		        WaiversByCompType wbc = (WaiversByCompType)m.unmarshal(node);
		        key = wbc.getCompType();
		        if (!waiversByCompType.containsKey(key)) {
		        	waiversByCompType.put(key, wbc.getWaiverList());
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Rebuilds waiverArtifacts from every waiver element at any depth in the file, so a waiver
	 * appearing more than once yields a single entry. Errors are printed, and the entries added
	 * before the failure remain.
	 */
	private void retrieveWaivers() {
		waiverArtifacts = new TreeMap<String, WaiverData>();
		String key = null;
		try {
			XMLParser parser = new XMLParser();
			File waiverFilePath = new File(waiversFile);
			Document document = parser.parseXml(waiverFilePath);
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList waivers = (NodeList)xpath.evaluate("//waiver", document, XPathConstants.NODESET);
			for (int i=0; i<waivers.getLength(); i++) {
				Node node = waivers.item(i);
				JAXBContext context = JAXBContext.newInstance(WaiverData.class);
		        Unmarshaller m = context.createUnmarshaller();
		        WaiverData waiverData = (WaiverData)m.unmarshal(node);
		        key = waiverData.getId();
		        if (!waiverArtifacts.containsKey(key)) {
		        	waiverArtifacts.put(key, waiverData);
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * The file is reloaded on every list render, so a new download appears the next time the list
	 * is shown. Each type link carries the raw key after the '?', HTML-escaped but not
	 * URL-encoded.
	 */
	private String getWaiversHtml() {

		StringBuilder page=new StringBuilder();
		
		loadWaiversByComponent();
		addContentHeader(page, LINK_WAIVERS_PRODUCT_DESCR );
		page.append("<p><a href=\"" + getPrefix() + LINK_WAIVERSPECS + "\">" +
					"Download</a> the list of current Global Waivers from VMware<br>\n");
		page.append("or select the type of waiver from the following list:<p>&nbsp;");
		
		Set<String> compKeys = waiversByCompType.keySet();
		
		for (String key : compKeys) {
			String productTypeLink = LINK_WAIVERS_PRODUCT+key;
			page.append("<li><a href=\"" +
					escapeHtml(productTypeLink) +
					"\">" + 
					escapeHtml(key) +
					"</a></li>");
		}
				
		page.append("</ul><br>\n");
		page.append("</div>\n");
		
		return(page.toString());
	}
	
	private String getWaiversByComponentHTML(String component) {
		// The text is URL-decoded, keeping a literal '+'; if it is not valid URL encoding, only
		// "%20" is decoded.
		try {
			// For example "Storage%20Array" becomes "Storage Array", while "A+B" becomes "A%2BB"
			// before decoding and so stays "A+B". Text such as "100%" is invalid URL encoding,
			// throws, and takes the fallback.
			component = URLDecoder.decode(component.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			component = component.replace("%20", " ");
		}
		String waiversTitle = "Waiver Details for " + escapeHtml(component);
		// The key must match a component type exactly as stored by loadWaiversByComponent.
		List<WaiverData> waiverDataList = waiversByCompType.get(component);
		
		StringBuilder page= new StringBuilder();

		// The count shown in the header, e.g. "3 available", is the size of the stored list for
		// this type.
		int count = waiverDataList.size();
		String header = waiversTitle + " <span style='font-size: 70%; color: #c0c0c0;'> "+count+" available</span>";
		addContentHeaderWithSearch(page, header);
		
		// Sorts the list held in the map itself, in WaiverData's natural order.
		Collections.sort(waiverDataList);
		for (WaiverData data : waiverDataList)
		{
			StringBuilder itemContent = new StringBuilder();
			itemContent.append("<span style='width: 140px;'>");
			// The id is put into the link raw; getWaiverDetails later looks it up without
			// decoding.
			String detailLink = LINK_WAIVER_DETAILS+data.getId();
			itemContent.append("<a href=\"" + escapeHtml(detailLink) + "\">" + escapeHtml(data.getId()) + "</a>");
			itemContent.append("</span>&nbsp;&nbsp;");
			itemContent.append(escapeHtml(data.getShortDesc()));
			addContentItemForSearch(page, itemContent.toString());
		}
		
		addContentFooterForSearch(page);
		return( page.toString());
	}
	
	/**
	 * Looks the id up in waiverArtifacts, which retrieveWaivers filled during the last list
	 * render. The page shows the id and short description, then the summary when present, then the
	 * waived tests and the waived releases.
	 */
	private String getWaiverDetails(String id) {
		StringBuilder page= new StringBuilder();

		WaiverData waiverArt = waiverArtifacts.get(id);
		
		page.append( "<ul class='panel'>\n");
		page.append( "<li class='header'>"+LINK_WAIVER_DETAILS_DESCR+"</li>\n");
		
		page.append("<table style=\"width: 100%; font-family: Arial, Helvetica, sans-serif;\">");
		page.append("<table>");
		page.append("<tr valign=\"top\"> <td><b>Waiver Id:</b></td><td>&nbsp;&nbsp;</td><td>");
		page.append(escapeHtml(waiverArt.getId()));
		page.append("</td></tr>");
		
		page.append("<tr><td>&nbsp;</td></tr>");
		
		page.append("<tr><td><b>Description:</b></td><td>&nbsp;&nbsp;</td><td>");
		page.append(escapeHtml(waiverArt.getShortDesc()));
		page.append("</td></tr>");
		
		page.append("</table><br/></td></tr>");
		
		// With no summary the whole summary section is left out.
		String summary = waiverArt.getSummary();
		if (summary != null) {
			page.append("<tr><td>");
			page.append(getWaiverSummary(summary));
			page.append("<br/></td></tr>");
			page.append("<tr><td>&nbsp;</td></tr>");
		}
		page.append("<tr><td>");
		page.append(getWaivedTestsTable(waiverArt));
		page.append("<br/></td></tr>");
		
		page.append("<tr><td>&nbsp;</td></tr>");
		
		page.append("<tr><td>");
		page.append(getWaivedReleasesTable(waiverArt));
		page.append("</td></tr>");
		
		page.append("</table>");
		page.append("</ul>\n");

		return( page.toString());
	}
	
	private String getWaiverSummary(String summary) {
		StringBuffer table = new StringBuffer();
		table.append("<table id='waiverSummary'><b>Waiver Summary</b>\n");
		
		table.append("<thead><tr>");
		table.append("<th class=\"art-waiver\">Summary</th>");
		table.append("</tr></thead>\n");
		
		table.append("<td class=\"art-waiver\">");
		// Escaping runs before newlines become <br>, so the tags survive: "a<b\nc" gives
		// "a&lt;b<br>c".
		String temp = escapeHtml(summary).replace("\n", "<br>");
		table.append(temp);
		table.append("</td></tr>");
		
		table.append("</table>");
		
		return table.toString();
	}

	private String getWaivedTestsTable(WaiverData waiver) {
		StringBuffer table = new StringBuffer();
		table.append("<table id='waiverDetails'><b>Waived Tests</b>\n");
		
		table.append("<thead><tr>");
		table.append("<th class=\"art-title\">Name</th>");
		table.append("<th class=\"art-title\">Category</th>");
		table.append("<th class=\"art-title\">Session Type</th>");
		table.append("</tr></thead>\n");
		
		List<TestData> testList = new ArrayList<TestData>();
		// The list returned by the waiver replaces the empty ArrayList created above.
		testList = waiver.getWaivedTests();
		
		for (TestData test : testList)
		{
			table.append("<tr class=\"art-row\" valign=\"top\">");
			table.append("<td class=\"art-item\">");
			// escapeHtml returns null for a null field, and appending null to a StringBuffer
			// writes the text "null" in the cell.
			table.append(escapeHtml(test.getName()));
			table.append("</td><td class=\"art-item\">");
			table.append(escapeHtml(test.getCategory()));
			table.append("</td><td class=\"art-item\">");
			table.append(escapeHtml(test.getSessionType()));
			table.append("</td></tr>");
		}
		
		table.append("</table>");
		
		return table.toString();
	}


	private String getWaivedReleasesTable(WaiverData waiver) {
		StringBuffer table = new StringBuffer();
		table.append("<table id='waiverDetails'><b>Waived Releases</b>\n");
			
		table.append("<thead><tr>");
		table.append("<th class=\"art-title\">Description</th>");
		table.append("<th class=\"art-title\">Version</th>");
		table.append("<th class=\"art-title\">Type</th>");
		table.append("<th class=\"art-title\">Update</th>");
		table.append("</tr></thead>\n");
		
		List<ReleaseData> releaseList = new ArrayList<ReleaseData>();
		// The list returned by the waiver replaces the empty ArrayList created above, as in the
		// tests table.
		releaseList = waiver.getWaivedReleases();
		
		for (ReleaseData release : releaseList)
		{
			table.append("<tr class=\"art-row\" valign=\"top\">");
			table.append("<td class=\"art-item\">");
			table.append(escapeHtml(release.getDescription()));
			table.append("</td><td class=\"art-item\">");
			table.append(escapeHtml(release.getVersion()));
			table.append("</td><td class=\"art-item\">");
			table.append(escapeHtml(release.getType()));
			table.append("</td><td class=\"art-item\">");
			table.append(escapeHtml(release.getUpdate()));
			table.append("</td></tr>");
		}
		
		table.append("</table>");
		
		return table.toString();
	}
	
	/**
	 * Escapes the five HTML-special characters, e.g. "a<b & 'c'" gives "a&lt;b &amp; &#39;c&#39;".
	 * Null input returns null, not an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// The capacity is only a starting size; each escaped character adds several characters and
		// the builder grows as needed.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
