/*
 * Builds the dashboard's HTML page from a template resource by filling its marker comments with
 * the login button, breadcrumbs, category navigation and the active panel's content. The
 * constructor reads the category and panel extension points, sorts categories by position and
 * panels by order, and opens the first panel of the first category. handleClick routes each
 * browser link to login/logout, open/close toggles, Home, or the panels themselves, and keeps the
 * breadcrumb lists in step. Changes reach registered observers through setChanged followed by
 * notifyObservers, mostly queued with asyncExec onto the SWT display thread. Login state and the
 * panel list are static, so they are shared by every instance and reset by each new construction.
 */
package com.vmware.vide.dashboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Provides HTML content for the browser. It reuses ContentPanels to populate panels by information
 */
public class ContentProvider  extends Observable {

	/**
	 * Static so that the static loginOrLogout can reach the panels; every new ContentProvider
	 * replaces this list for all instances.
	 */
	private static List<ContentPanel> panels;
	/**
	 * paths and pathsDescriptions are parallel breadcrumb lists: index i of both describes the
	 * same entry, and the last entry is the current location that replaceContent renders.
	 */
	List<String> paths;
	List<String> pathsDescriptions;
	List<ContentCategory> categories;
	
	public static final String LINK_HOME = "vide:home";
	public static final String LINK_HOME_DESCRIPTION = "Home";
	public static final String LINK_LOGIN = "vide:login";
	
	private static String loginId = null;
	private static String loginPassword = null;
	private static String sessionToken = null;
	String homePage = "";
	/**
	 * currentCat holds a category name, while currentPanel holds the prefix of the highlighted
	 * panel, not its header.
	 */
	String currentCat;
	String currentPanel;
	private static boolean isSessionCreated;

	/**
	 * Startup the content provider and load panels
	 * 
	 */
    public ContentProvider()
    {
    	isSessionCreated = false;
    	panels = new ArrayList<ContentPanel>();
		paths = new ArrayList<String>();
		pathsDescriptions = new ArrayList<String>();
		categories = new ArrayList<ContentCategory>();
		try {
			homePage = readResourceFile("/resources/wb-dashboard.html");
			
			// Rewrites relative file: references in the template to absolute paths inside the
			// bundle; any exception leaves homePage as far as it got, possibly empty.
			homePage = replaceResourceReferences(homePage, "href=\"file:");
			homePage = replaceResourceReferences(homePage, "src=\"file:");
		} catch (Exception e) {}
		
		// Read the category extension point into the categories list
   		IConfigurationElement[] extensions = Activator.getDefault()
				.findExtensions("com.vmware.vide.dashboard.category");
   		for (IConfigurationElement element : extensions) {
   			if(element != null) {
   				// Categories without a category attribute are ignored.
   				if(element.getAttribute("category")!=null) {
   					ContentCategory cat = new ContentCategory(element.getAttribute("category"), element.getAttribute("icon"), element.getAttribute("position"));
   					categories.add(cat);
   				}
   			}
   		}
   		// Read the panel extension point to create the panels
   		extensions = Activator.getDefault()
				.findExtensions("com.vmware.vide.dashboard.panel");
   		for (IConfigurationElement element : extensions) {
   			if(element != null) {
   				if(element.getAttribute("class")!=null) {
   					try {
						// Objects that are not ContentPanel are silently dropped; instantiation
						// failures are printed and the panel is skipped.
						Object obj = element.createExecutableExtension("class");
	   					if(obj instanceof ContentPanel) {
	   						ContentPanel panel = (ContentPanel)obj;
	   						panel.setCategory(element.getAttribute("category"));
	   						panel.setIcon(element.getAttribute("icon"));
	   						String order =  element.getAttribute("order");
	   						// A missing or non-numeric order falls back to NOT_ORDERED (100); for
	   						// example order="abc" yields 100, so the panel sorts after any panel
	   						// with order below 100.
	   						if(order == null) {
	   							panel.setOrder(ContentPanel.NOT_ORDERED);
	   						} else {
	   		   					try {
	   		   						int o = Integer.parseInt(order);
	   		   						panel.setOrder(o);
	   		   					} catch (NumberFormatException e) {
	   		   						panel.setOrder(ContentPanel.NOT_ORDERED);
	   		   					}
	   						}
	   						//Iniializing the Plugins
	   						if(panel.init()) {
	   	   						// Only panels whose init returns true are kept and later shown.
	   	   						panels.add(panel);		   							
	   						}
	   					}
   					} catch (Exception e) {
   						System.out.println(e.toString());
					}
   				}
   			}
   		}
   		// Sort categories by position score, starting with ZERO
		Collections.sort(categories, new Comparator<ContentCategory>() {
			@Override
			public int compare (ContentCategory arg0, ContentCategory arg1) {
				// Lower scores sort first, so "top" (0) precedes "bottom" (8), and unknown or
				// missing positions (100) sort last.
				int i0 = getPositionScore(arg0);
				int i1 = getPositionScore(arg1);
				if(i0 == i1) {return 0;}
				return (i0 > i1) ? 1 : -1;
			}
		});
		// Each panel joins the first category whose name equals its category; unmatched panels go
		// to the last category after sorting, and with no categories at all they stay only in the
		// flat panels list.
		for(ContentPanel pan : panels) {
			boolean found = false;
			for(ContentCategory cat : categories) {
				if(pan.getCategory() != null && pan.getCategory().equals(cat.getName())) {
					cat.addPanel(pan);
					found = true;
					break;
				}
			}
			if(!found) {
				if(categories.size()>0) {
					ContentCategory cat = categories.get(categories.size()-1);
					cat.addPanel(pan);
				}
			}
			// Leaves every category's panels in ContentPanel.compareTo order: by order value, then
			// by simple class name ignoring case.
			for(ContentCategory cat : categories) {
				Collections.sort(cat.getPanels());
			}
		}
		
		addHomeLink();
		// Requires at least one category whose first entry has a panel; otherwise get(0) throws
		// IndexOutOfBoundsException and construction fails.
		ContentCategory cat = categories.get(0);
		ContentPanel panel = cat.getPanels().get(0);
		switchToPanel(cat, panel);
		
		// Share the credentials of a logged-in panel with all other panels
		panel = isLoggedIn();
		if(panel!=null) {
			loginId = panel.getUserName();
			if(loginId!=null && !loginId.isEmpty()) {
				isSessionCreated = true;
				for(ContentPanel pan : panels) {
					if(pan!=panel) {
						pan.setCredentials(panel.getUserName(), panel.getPassword());
					}
				}
			}
		}
    }
    
    
    /**
     * Resolves the bundle resource to a local file and reads it line by line, ending every line
     * with a newline; on IOException it prints the trace and returns whatever was read, possibly
     * an empty string.
     */
    public String readResourceFile (String name) {

		Bundle bundle = Activator.getDefault().getBundle();
		URL url = bundle.getResource(name);
		BufferedReader in = null;
    	StringBuffer fileContent = new StringBuffer();
		try {
			url = FileLocator.toFileURL(url);
			FileInputStream inputStream = new FileInputStream(url.getPath());
			in = new BufferedReader(new InputStreamReader(inputStream));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				fileContent.append(inputLine);
				fileContent.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	return fileContent.toString();
    }

	public void addHomeLink()
	{
		addPath(LINK_HOME, LINK_HOME_DESCRIPTION);
	}    
	
	public void addPath(String link, String description)
	{
		paths.add(link);
		pathsDescriptions.add(description);
	}

	/**
	 * Notifies observers synchronously on the calling thread, unlike forceUpdate.
	 */
	public void update()
	{
		setChanged();
		notifyObservers("");
	}

	/**
	 * Returns the first panel with a logged-in user, or null
	 * @return
	 */
	private ContentPanel isLoggedIn()
	{
		if(panels==null) {return null;}
		for (ContentPanel panel : panels) {
			if (panel.isLoggedIn()) {
				return panel;
			}
		}
		return null;
	}

	/**
	 * Resets the breadcrumbs to Home followed by the panel's header, lets the panel handle its own
	 * prefix, then queues a refresh.
	 */
	protected void switchToPanel(ContentCategory cat, ContentPanel panel) {
		currentCat = cat.getName();
		currentPanel = panel.getPrefix();
		paths.clear();
		pathsDescriptions.clear();
		addHomeLink();
		paths.add(panel.getPrefix());
		pathsDescriptions.add(panel.getHeader());
		panel.handleClick(panel.getPrefix());
		forceUpdate();
	}

	public boolean isSessionCreated() {
		return isSessionCreated;
	}

	/**
	 * Starts from the unmodified template on each call, so earlier renders never leak in; each
	 * step replaces one marker.
	 */
	public String toHtml()
	{
		String html = homePage;// Just to reset view
		html = replaceLoginInHeader(html);
		html = replaceBreadcrumbs(html);
		html = replaceNavigation(html);
		html = replaceContent(html);
		return html;
	}
	
	/**
	 * Every entry except the last becomes a link; for paths [vide:home, P] this renders a Home
	 * link followed by P's header as plain text.
	 */
	private String replaceBreadcrumbs(String html) {
		StringBuilder bcRow = new StringBuilder();
		int cnt = 0;
		for(String loc : paths) {
			StringBuilder sb = new StringBuilder();
			if(cnt != paths.size() - 1) {
				sb.append("<a href=\"");
				sb.append(loc);
				sb.append("\">");
				sb.append(pathsDescriptions.get(cnt));
				sb.append("</a>\n");
			} else {
				sb.append(pathsDescriptions.get(cnt));
			}
			bcRow.append("<li class='breadcrumbItem'>").append(sb.toString()).append("</li>\n");
			cnt ++;
		}
		html = replaceMarker(html, "<!--@@list:breadcrumbs@@-->", bcRow.toString());
		return html;
	}

	private String replaceLoginInHeader(String html) {
		StringBuilder sb = new StringBuilder();

		// Shows Sign In unless a login id is set and some panel still reports being logged in.
		if(loginId == null || loginId.isEmpty() || isLoggedIn()==null) {
			sb.append("<span class='login-trigger'><b>");
			sb.append("<a href=\"vide:login\" class=\"btn\">");
			sb.append("Sign&nbsp;In</a>");
			sb.append("</b></td></span>\n");
		} else {
			sb.append("<span class='login-trigger'>");
			sb.append("Signed&nbsp;in&nbsp;as&nbsp;");
			sb.append(loginId);
			sb.append("&nbsp;-&nbsp;");
			sb.append("<b><a href=\"vide:login\" class=\"btn\">");
			sb.append("Sign&nbsp;Out</a></b>");
			sb.append("</span>\n");
		}
		html = replaceMarker(html, "<!--@@loginButton@@-->", sb.toString());
		return html;
	}

	private String replaceNavigation(String html) {
		String content = "";
		StringBuilder sb = new StringBuilder();
		sb.append("<ul class='panel' id='navHome'>\n");
		for(ContentCategory cat : categories) {
			// Add category name
			sb.append("<li class='active'>").append(cat.getName()).append("</li>\n");
			for(ContentPanel panel : cat.getPanels()) {
				// Highlights the panel whose prefix equals currentPanel.
				if(panel.getPrefix().equals(currentPanel)) {
					sb.append("<li class='contentListItemActive'>")
					.append("<a href=\"")
					.append(panel.getPrefix())
					.append("\">")
					.append(panel.getHeader())
					.append("</a></li>\n");
				} else {
					sb.append("<li class='contentListItem'>")
					.append("<a href=\"")
					.append(panel.getPrefix())
					.append("\">")
					.append(panel.getHeader())
					.append("</a></li>\n");
				}
			}
		}
		sb.append("</ul>\n");
		content = sb.toString();
		html = replaceMarker(html, "<!--@@list:navigation@@-->", content);
		return html;
	}

	private String replaceContent(String html) {
		String content = "";
		// Uses the first panel in load order whose prefix starts the last breadcrumb path; with no
		// match the content marker becomes empty. Requires paths to be non-empty.
		String link = paths.get(paths.size()-1);
		for(ContentPanel panel : panels) {
			String panelPrefix = panel.getPrefix();
			if(link.startsWith(panelPrefix)) {
				content = panel.getHtml();
				break;
			}
		}
		html = replaceMarker(html, "<!--@@list:content@@-->", content);
		return html;
	}
	
	/**
	 * Replaces only the first occurrence; a missing marker gives index -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String replaceMarker(String html, String marker, String content) {
		int sindex = html.indexOf(marker);
		int eindex = sindex + marker.length();
		
		html = html.substring(0, sindex) + content + html.substring(eindex);
		return html;
	}

	/**
	 * Logs out if a session exists, otherwise asks for credentials
	 * @return
	 */
	public static boolean loginOrLogout()
	{
		// An existing session is ended by clearing every panel's credentials instead of prompting.
		if(isSessionCreated) {
			// Logout
			for (ContentPanel panel: panels) {
				panel.setCredentials(null, null);
			}
			isSessionCreated = false;
			return true;
		}
		Display myDisplay =  Display.getDefault ();
		// A temporary Shell parents the dialog and is disposed once the blocking open returns.
		Shell myShell =  new Shell (myDisplay);			
		
		// setup login dialog
		LoginDialog login = new LoginDialog(myShell);
		login.create();
		int retCode = login.open();
		myShell.dispose();
		// Cancelling still counts as handled, leaving login state unchanged.
		if (retCode == Window.CANCEL) {
			return true;
		}
		loginId = login.getUserAccount();
		sessionToken = login.getSessionToken();
		loginPassword = login.getPassword();
		for (ContentPanel panel: panels) {
			// Panels receive the session token in the password argument of setCredentials, not the
			// password itself.
			panel.setCredentials(loginId, sessionToken);
		}
		isSessionCreated = true;
		return true;
	}

	/**
	 * @param link
	 * @return
	 */
	public boolean handleClick(String link) {
		if(link.startsWith(LINK_LOGIN)) {
			return loginOrLogout();
		} else if(link.startsWith("vide:open?h=")) {
			// 12 is the length of "vide:open?h=", leaving the panel identifier.
			String id = link.substring(12);
			for (ContentPanel panel: panels) {
				String panelPrefix = panel.getPrefix();
				if(id.startsWith(panelPrefix)) {
					panel.setClosed(false);
					// setChanged must precede the queued notifyObservers, or Observable would skip
					// the notification; the panel was marked changed by setClosed.
					setChanged();
					Display.getDefault().asyncExec(new Runnable() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void run() {
							panel.notifyObservers("");
							ContentProvider.this.notifyObservers("");
						}
					});
					break;
				}
			}
			// Returns true even when no panel prefix matched.
			return true;
		} else if(link.startsWith("vide:close?h=")) {
			// 13 is the length of "vide:close?h="; only %20 is decoded, so a name with other
			// escapes will not match.
			String id = link.substring(13).replace("%20", " ");
			for (ContentCategory cat: categories) {
				String name = cat.getName();
				if(id.equals(name)) {
					cat.setClosed(!cat.isClosed());
					setChanged();
					Display.getDefault().asyncExec(new Runnable() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void run() {
							ContentProvider.this.notifyObservers("");
						}
					});
					break;
				}
			}
			return true;
		} else if(link.startsWith(LINK_HOME)) {
			paths.clear();
			pathsDescriptions.clear();
			addHomeLink();
			forceUpdate();
			return true;
		}

		// Give all active panels a chance to open this link
		for (ContentPanel panel : panels) {
			// check for extra Action click
			if (panel.handleActionClick(link)) {
				return true;
			}

			if (panel.handleClick(link)) {
				// Breadcrumbs are kept when the panel shares the current category and the link is
				// not its own prefix; otherwise they restart as Home followed by that panel.
				if (currentCat.equals(panel.getCategory())&&!link.equals(panel.getPrefix())) {
				} else {
					// New category
					for (ContentCategory cat : categories) {
						if (cat.getName().equals(currentCat)) {
							// Switch to the panel's category
							currentCat = panel.getCategory();
							currentPanel = panel.getPrefix();
							paths.clear();
							pathsDescriptions.clear();
							addHomeLink();
							paths.add(panel.getPrefix());
							pathsDescriptions.add(panel.getHeader());
							break;
						}
					}					
				}
				// Reset path to this path, if it exists 
				int i = 0;
				// Clicking a link already in the trail truncates after it; for example [home, P,
				// P/a, P/b] clicked at P/a leaves [home, P, P/a].
				for(String path : paths) {
					if(path.equals(link)) {
						// Found match for already existing path
						while(paths.size()>(i+1)) {
							pathsDescriptions.remove(paths.size()-1);
							paths.remove(paths.size()-1);
						}
						return true;
					}
					i++;
				}
				// Add new path item
				paths.add(link);
				pathsDescriptions.add(panel.getLinkDescription(link));
				currentPanel = panel.getPrefix();
				forceUpdate();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Registers the observer on every current panel too, so results a panel announces from its
	 * update job reach the same observer.
	 */
	public void setObserver(Observer observer) {
		this.addObserver(observer);
		for (ContentPanel panel : panels) {
			panel.addObserver(observer);
		}
	}

	public void dispose() {
		for (ContentPanel panel : panels) {
			panel.dispose();
		}
	}
	
	/**
	 * Marks the change now but notifies later on the display thread, so callers on other threads
	 * do not touch SWT directly.
	 */
	private void forceUpdate() {
		setChanged();
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				ContentProvider.this.notifyObservers("");
			}
		});
	}
	
	/**
	 * The array index is the position score; lookup ignores case.
	 */
	private static String [] positions = new String [] {"top", "top-left", "top-right", "center-left", "center", "center-right", "bottom-left", "bottom-right", "bottom"};
	private int getPositionScore(ContentCategory cat)
	{
		String position = cat.getPosition();
		if (position == null) {return 100;}
		int index = 0;
		for(String s : ContentProvider.positions) {
			if(position.equalsIgnoreCase(s)) {return index;}
			index++;
		}
		return 100;
	}
	
	/**
	 * Resolves the resource relative to this class; a missing resource or a non-existent file
	 * yields null, with any exception printed.
	 */
	public File getResourceFile(String fileName) {
        URL res;
		try {
			res = getClass().getResource(fileName);
            URL path = FileLocator.toFileURL(res);
            if(path == null || path.getFile() == null) {return null;}

    		File scriptfile = new File(path.getFile());
    		if(!scriptfile.exists()) {return null;}
    		return scriptfile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String replaceResourceReferences(String homePage, String toReplace) {
		int index = 0;
		int length = toReplace.length();
		for(;;) {
			index = homePage.indexOf(toReplace, index);
			if(index < 0) {break;}
			int eindex = homePage.indexOf("\"", index+length);
			File ref = getResourceFile("/resources/"+ homePage.substring(index+length, eindex));
			if(ref != null) {
				String resPath = ref.getParent();
				homePage = homePage.substring(0, index+length) + "//" + resPath + "/" + homePage.substring(index+length);
			}
			index += length;
		}
		return homePage;
	}


	/**
	 * These static getters return the values from the last completed login dialog, or null before
	 * any.
	 */
	public static String getSessionToken() {
		return sessionToken;
	}


	public static String getLoginPassword() {
		return loginPassword;
	}


	public static String getLoginId() {
		return loginId;
	}

}
