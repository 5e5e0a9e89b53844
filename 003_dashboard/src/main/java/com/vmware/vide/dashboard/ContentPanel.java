package com.vmware.vide.dashboard;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Represents one of multiple big panels on the Dashboard page. Each panel contain usually multiple pages which it
 * provides on demand.
 *
 * To add a new panel to your Dashboards please:
 * ContentPanel can be added using plugin.xml (com.vmware.vide.dashboard.panel extension point)
 * 1) Create your own panel(s)
 * 2) return unique link prefix string
 * 3) return descriptive header name string
 * 4) return generated HTML content
 * 5) return command list content
 * 6) support callback for command button press handling (if required)
 * 7) add special rule to support login if required
 * 8) define category for the panel using one of predefined ContentCategory-s
 */
public class ContentPanel extends Observable  implements Comparable<ContentPanel> {
	
	private boolean working;
	private boolean closed;
	private String content;
	private String category;
	/**
	 * Defaults to NOT_ORDERED (100). Panels with a lower order sort before unordered ones, so
	 * order 5 comes first.
	 */
	private int order = ContentPanel.NOT_ORDERED;
	private String icon;
	private Job updater;
	private String userName;
	private String password;
	/**
	 * This field is static, so one checker is shared by every panel. Setting it or disposing it
	 * through any panel affects all of them.
	 */
	private static IInstalledPackages installedPackagesChecker;
	
	
	/**
	 * Constant for no ordering of the panels
	 */
	public static final int NOT_ORDERED = 100;
	
	/**
	 * To do any initialization on creation 
	 */
	public boolean init()
	{
		working = false;
		return true;
	}
	
	/**
	 * Returns category for this panel
	 * @return
	 */
	public String getCategory()
	{
		return category;
	}
	/**
	 * Sets category name for this panel
	 * @param cat
	 */
	public void setCategory(String cat)
	{
		this.category = cat;
	}
	

	/**
	 * Returns categorized order (pre-defined integers)
	 * @return
	 */
	public int getOrder()
	{
		return order;
	}
	
	/**
	 * Sets order of the panel inside some category
	 * @param pos
	 */
	public void setOrder(int pos)
	{
		this.order = pos;
	}


	/**
	 * Returns panel icon image
	 * @return
	 */
	public String getIcon()
	{
		return icon;
	}
	
	/**
	 * Sets panel icon image, if available
	 * @param value
	 */
	public void setIcon(String value)
	{
		this.icon = value;
	}
	
	/**
	 * Returns header text for the panel
	 * @return
	 */
	public String getHeader(boolean isHome)
	{
		return getHeader();
	}
	
	/**
	 * Returns header text for the panel
	 * @return
	 */
	public String getHeader()
	{
		return "My Header";
	}
	
	/**
	 * Returns command items (optional)
	 * @return
	 */
	public String getHeaderCommands(boolean isHome)
	{
		return null;
	}

	/**
	 * Returns default html content (home panel)
	 * @return
	 */
	public String getHtml()
	{
		// Null and empty content both render as "No content".
		return (this.content != null && !this.content.isEmpty())? this.content : "No content";
	}
	
	/**
	 * Sets content of this panel (should be used by the job to update content)
	 */
	public void setHtml(String content)
	{
		this.content = content;
	}
	
	/**
	 * Returns true if panel is working right now (content will not be updated until it is not false)
	 * @return
	 */
	public boolean isWorking()
	{
		return working;
	}
	
	/**
	 * Sets working state on panel
	 */
	public void setWorking(boolean value)
	{
		// setChanged only marks the panel. Observers hear of it on the next notifyObservers call,
		// for example from gotResult.
		setChanged();
		working = value;
	}
	
	/**
	 * Returns true if panel is closed (only header is visible)
	 * @return
	 */
	public boolean isClosed()
	{
		return closed;
	}
	
	/**
	 * Sets closed state for the panel
	 */
	public void setClosed(boolean closed)
	{
		// As with setWorking, this only marks the change; nothing is notified here.
		setChanged();
		this.closed = closed;
	}
	
	/** dispose panel resources, if any (optional)
	 * 
	 */
	public void dispose()
	{
		installedPackagesChecker = null;
	}
	
	/**
	 *  Optional method to update content (if some extra login or updating is necessary)
	 *  ContentPanel is a observable, so if this method uses observable interface, content will be updated on notify*()
	 */
	public void startUpdate()
	{
	}
	
	/** Open action handler (optional)
	 * @return
	 */
	public boolean handleActionClick(String url)
	{
		return false;
	}
	
	/**
	 * Callback method to handle a specific link/action, return if processed
	 * @return
	 */
	public boolean handleClick(String url)
	{
		return false;
	}
	
	public void setCredentials(String loginId, String password)
	{
		this.userName = loginId;
		this.password = password;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public String getPassword()
	{
 		return password;
	}
	
	public boolean isLoggedIn()
	{
		return false;
	}
	
	/**
	 * If content is npt avilable to basic users
	 * @return
	 */
	public boolean isLockedContent()
	{
		return false;
	}
	
	/** return prefix for the URL which is associated with this panel
	 * @return
	 */
	public String getPrefix()
	{
		// ContentProvider matches links to panels with startsWith on this prefix. It should be
		// unique and not a prefix of another panel's prefix.
		return "?";
	}
	
	public String getHomeHtml() {
		return "No summary available.";
	}

	public String getLinkDescription(String link) {
		return "No link description";
	}

	public void startUpdateJob(String url)
	{
		updater = new HTTPUpdateJob(url, "Updating", "Updating the portal content", "message") {
			@Override
			public void onResult(String result) {
				ContentPanel.this.gotResult(result);
			}
		};
		// The panel is marked working before scheduling, so the flag is set before the result
		// callback can clear it.
		setWorking(true);
		updater.schedule();
	}	

	public void setInstalledPackagesChecker(IInstalledPackages iPackages)
	{
		installedPackagesChecker = iPackages;
	}
	public IInstalledPackages getInstalledPackagesChecker()
	{
		return installedPackagesChecker;
	}
	

	/**
	 * Within each line, each key replaces only its first occurrence, in the map's iteration order.
	 * A later key may match text inserted by an earlier value. Lines are joined without
	 * separators. For example, "Hi %N%!" with {%N%=Bob} gives "Hi Bob!".
	 */
	public String replaceContent(List<String> input, Map<String, String> values) {
		
		StringBuffer output = new StringBuffer();
		for(String line : input) {
			for(String k : values.keySet()) {
				String value = values.get(k);
				int index = line.indexOf(k);
				if(index < 0) {continue;}
				String t = line.substring(0, index) + value;
				t += line.substring(index+k.length());
				line = t;
			}
			output.append(line);
		}
		return output.toString();
	}

	public File getResourceFile(String filePath) {
		URL path;
		try {
			// The path is resolved against this object's runtime class, so a subclass finds its
			// own resources. Null is returned if the file does not exist.
			URL resource = getClass().getResource(filePath);
			if(resource == null) {return null;}
			path = FileLocator.toFileURL(resource);
			if(path == null || path.getFile() == null) {return null;}
			File scriptfile = new File(path.getFile());
			if(!scriptfile.exists()) {return null;}
			return scriptfile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void addContentHeader(StringBuilder page, String title)
	{
		page.append("<ul class='panel' id='listPanel'>\n");
		page.append("<li class='header'>").append(title).append("</li>\n");
	}
	
	/**
	 * Opens a div and two nested lists; close them with addContentFooterForSearch.
	 */
	public void addContentHeaderWithSearch(StringBuilder page, String title)
	{
		page.append("<div id='contentList'>\n");
		page.append("<ul class='panel' id='listPanel'>\n");
		page.append("<li class='header'>").append(title);
		page.append("<span style='float:right'><input class='search' placeholder='filter' autofocus='autofocus'/></span></li>\n");
		page.append("<ul class='list'>\n");
	}
	
	public void addContentItemForSearch(StringBuilder page, String item)
	{
		page.append("<li><span class='listItem'>").append(item).append("</span></li>\n");
	}
	
	
	public void addContentFooterForSearch(StringBuilder page)
	{
		page.append("</ul>\n</ul>").append("</div>");
	}
	
	/**
	 * Process result from the job
	 * @param result
	 */
	private void gotResult(String result)
	{
		// Content is stored and the changed flag set before notifying, so observers read the new
		// HTML and the notification is actually delivered. This runs on the job's thread.
		setHtml(result);
		setWorking(false);
		notifyObservers(result);
	}

	/**
	 * Lower order sorts first. Equal orders fall back to the simple class name, ignoring case, so
	 * two instances of one class compare equal.
	 */
	@Override
	public int compareTo(ContentPanel anotherPanel)
	{
		int ord1 = this.getOrder();
		int ord2 = anotherPanel.getOrder();
		int result = 0;
		if (ord1 == ord2) {
			String className0 = this.getClass().getSimpleName();
			String className1 = anotherPanel.getClass().getSimpleName();
			result = className0.compareToIgnoreCase(className1);
		} else {
			result = (ord1 < ord2) ? -1 : 1;
		}
		return result;
	}
}
