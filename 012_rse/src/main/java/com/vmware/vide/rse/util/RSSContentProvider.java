/*
 * Fetches an RSS feed on a background timer, keeps the title and link of up to a set number of
 * items, and renders them as HTML, either as text to a Writer or as elements in a DOM tree. init
 * registers an observer and reads an optional XML config that can override the feed address, item
 * limit and refresh period, which are static and so shared by all instances. It then schedules
 * NewsFeed, which calls createNewsItems and notifies observers so they can render again.
 * createNewsItems streams the feed through RSSHandler into a fresh items list. dispose sets a flag
 * that stops rendering and notification, and cancels the timer.
 */
package com.vmware.vide.rse.util;

import com.vmware.vide.rse.VIDERSEPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.internal.intro.impl.Messages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSContentProvider extends Observable {


	/**
	 * Not final because readConfiguration replaces it with a non-empty "address" value from the
	 * config file.
	 */
	private static String VMWARE_NEWS = "http://feeds.example/rss/news.xml";
	/**
	 * getConfigPath first looks for this path below the install location and only falls back to it
	 * as given.
	 */
	private static final String RSS_CONFIG_FILE = "/opt/vmware/vide/welcome/rss_config.xml";

	/**
	 * Checked by RSSHandler when an item starts; a non-empty "max_lines" config value replaces it.
	 */
	private static int MAX_NEWS_ITEMS = 5;

	/**
	 * Set by dispose and checked by NewsFeed and both createContent methods; nothing clears it
	 * again.
	 */
	private boolean disposed;

	/**
	 * Null until the first createNewsItems call, then replaced by a new list on each fetch; the
	 * timer thread writes it while renderers read it.
	 */
	private List<RSSNewsItem> items;

	/**
	 * The second disposed check matters because the fetch can block for a long time, and dispose
	 * may be called while it runs.
	 */
	class NewsFeed extends TimerTask {

		public void run() {

			if (disposed)
				return;

			createNewsItems();

			if (disposed)
				return;

			// Observable.notifyObservers does nothing unless the changed flag is set first.
			setChanged();
			notifyObservers(null);
		}
	}

	/**
	 * Created in init and cancelled and cleared in dispose.
	 */
	Timer rssTimer;

//	 Refresh RSS news after each day.
	private static long PERIOD = 24 * 60 * 60 * 1000L;

	/**
	 * SAX handler that turns direct item children of rss/channel into RSSNewsItem objects and
	 * appends them to the items field.
	 */
	private class RSSHandler extends DefaultHandler {

		private static final String ELEMENT_RSS = "rss";
		private static final String ELEMENT_CHANNEL = "channel";
		private static final String ELEMENT_ITEM = "item";
		private static final String ELEMENT_TITLE = "title";
		private static final String ELEMENT_LINK = "link";

		/**
		 * Names of the open elements, root at index 0, so the element path can be checked.
		 */
		private Stack<String> stack = new Stack<String>();

		/**
		 * Non-null only while inside a title or link of an item being built; characters appends to
		 * it only then.
		 */
		private StringBuffer buf;
		private RSSNewsItem item;

		public RSSHandler() {
			super();
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The push comes first, so for rss > channel > item the stack holds [rss, channel,
			// item] when the size check runs.
			stack.push(qName);
			if ((ELEMENT_TITLE.equals(qName) || ELEMENT_LINK.equals(qName))
					&& item != null) {
				buf = new StringBuffer();
			} else if (ELEMENT_ITEM.equals(qName)) {
				// Items nested at any other depth are ignored, and so are all items once the cap
				// is reached. With a cap of 5, the sixth item creates no RSSNewsItem, so its title
				// and link are skipped too.
				if (ELEMENT_CHANNEL.equals(stack.get(1))
						&& ELEMENT_RSS.equals(stack.get(0))
						&& stack.size() == 3
						&& items.size() < MAX_NEWS_ITEMS) {
					item = new RSSNewsItem();
				}
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Pops even for skipped elements so the stack stays in step with startElement.
			stack.pop();
			// Title or link text is stored when that element closes; the item itself is added when
			// its end tag arrives, and only if both label and url are non-empty.
			if (item != null) {
				if (buf != null) {
					if (ELEMENT_TITLE.equals(qName)) {
						item.setLabel(buf.toString().trim());
						buf = null;
					} else if (ELEMENT_LINK.equals(qName)) {
						item.setUrl(buf.toString().trim());
						buf = null;
					}
				} else {
					if (ELEMENT_ITEM.equals(qName)) {
						if (item.label != null && item.label.length() > 0
								&& item.url != null && item.url.length() > 0)
							items.add(item);
						// Clearing the item stops title or link elements outside items from being
						// captured.
						item = null;
					}
				}
			}
		}

		// Collects the text between the open and closing tags.
		public void characters(char ch[], int start, int length)
				throws SAXException {
			if (buf != null)
				buf.append(new String(ch, start, length));
		}
	}

	/**
	 * Creates the content
	 */
	public void createContent(String baseUrl, Writer pw) throws IOException {
		if (disposed)
			return;
		// Null means no fetch has started yet. During a fetch the list is empty or partly filled,
		// so the no-news branch can show instead.
		if (items == null) {
			pw.append("<p class=\"status-text\">");
			pw.append(Messages.RSS_Loading);
			pw.append("</p>\n");
		} else {
			if (items.size() > 0) 
			{
				pw.append("<ul id=\"eclipse-news\">");
				for (int i = 0; i < items.size(); i++) {
					RSSNewsItem item = items.get(i);
					pw.append("<li>");
					pw.append("<a class=\"topicList\" href=\"");
					// Escaping happens after the join, so both the base and the item URL are
					// escaped for the attribute.
					pw.append(escapeHtml(createExternalURL(baseUrl, item.url)));
					pw.append("\">");
					pw.append(escapeHtml(item.label));
					pw.append("</a>");
					pw.append("</li>\n");
				}
			} else {
				pw.append("<p class=\"status-text\">");
				pw.append(Messages.RSS_No_news);
				pw.append("</p>\n");
			}
			pw.append("</ul>\n");
		}

	}

	/**
	 * Creates the content
	 */
	public void createContent(String id, String baseUrl, Element parent) {
		if (disposed)
			return;
		// New nodes must be made by the document that owns parent before they can be appended to
		// it.
		Document dom = parent.getOwnerDocument();
		if (items == null) 
		{
			// News items not yet loaded.
			Element para = dom.createElement("p");
			para.setAttribute("class", "status-text");
			para.setTextContent("Loading the news...");
			parent.appendChild(para);
		} 
		else 
		{
			if (items.size() > 0) 
			{
				Element para = dom.createElement("ul");
				para.setAttribute("id", "vmware-news");
				// News items are loaded. Populate the list.
				for (int i = 0; i < items.size(); i++) 
				{
					RSSNewsItem item = items.get(i);
					
					Element oneNews = dom.createElement("li");
					
					Element child = dom.createElement("a");
					child.setAttribute("class", "topicList");
					// The values go in as DOM attributes and text, not as raw markup, so
					// escapeHtml is not applied on this path.
					child.setAttribute("href", createExternalURL(baseUrl, item.url));
					child.setTextContent(item.label);
					
					oneNews.appendChild(child);
					para.appendChild(oneNews);
				}
				parent.appendChild(para);
			} else {
				/*
				 * If there are no active news items (by any reason), provide the
				 * appropriate message.
				 */
				Element para = dom.createElement("p");
				para.setTextContent("No news available");
				parent.appendChild(para);
			}
		}
	}
	
	/**
	 * The observer is added before the timer starts, so the first fetch's notification reaches it.
	 * The config is read first so that fetch uses any overridden address, limit and period.
	 */
	public void init(Observer parent) {
		addObserver(parent);
		
		// Read the XML configuration
		readConfiguration(RSS_CONFIG_FILE);
		
		rssTimer = new Timer();
		// Zero delay starts the first fetch at once on the timer's own thread; later runs follow
		// at every PERIOD.
		rssTimer.schedule(new NewsFeed(), 0, PERIOD);
	}
	
	public int getMaxNewsItems()
	{
		return MAX_NEWS_ITEMS;
	}
	
	public String getVMwareNewsUrl()
	{
		return VMWARE_NEWS;
	}
	
	/**
	 * Returns the field itself, which can be null before the first fetch.
	 */
	public List<RSSNewsItem> getRSSItems()
	{
		return items;
	}
	
	/**
	 * Parse the configuration xml file for the RSS address, number of lines and
	 * timer interval
	 * 
	 * @param xmlPath the configuration file path
	 */
	private void readConfiguration(String xmlPath) 
	{
		xmlPath = getConfigPath(xmlPath);
		
		File xmlFile = new File(xmlPath);
		// A missing config file leaves the defaults in place.
		if(xmlFile == null || !xmlFile.exists())
			return;
				
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();		
			Document doc = db.parse(xmlFile);
			
			// Only the first rss element is used, and only its direct children.
			NodeList nodes = doc.getElementsByTagName("rss");			
			if(nodes == null || nodes.getLength() <= 0)
				return;
			
			Node rss = nodes.item(0);
			nodes = rss.getChildNodes();
			
			for(int nIndex = 0; nIndex < nodes.getLength(); ++nIndex)
			{
				Node node = nodes.item(nIndex);
				// Skips whitespace and comment nodes, empty elements, and elements whose first
				// child is not text.
				if (node.getNodeType() != Node.ELEMENT_NODE || node.getFirstChild() == null || 
					node.getFirstChild().getNodeType() != Node.TEXT_NODE)
					continue;
				
				if(node.getNodeName().equals("address"))
				{
					String strAddr = node.getFirstChild().getNodeValue();
					if(strAddr == null || strAddr.isEmpty())
						continue;	
					VMWARE_NEWS = strAddr;
				}
				else if(node.getNodeName().equals("max_lines"))
				{
					String nMax = node.getFirstChild().getNodeValue();
					if(nMax == null || nMax.isEmpty())
						continue;
					// A non-numeric value throws here. The catch below then ends the loop, keeping
					// the values already applied.
					MAX_NEWS_ITEMS = Integer.parseInt(nMax);					
				}
				else if(node.getNodeName().equals("timer_interval"))
				{
					String strTimer = node.getFirstChild().getNodeValue();
					if(strTimer == null || strTimer.isEmpty())
						continue;
					// The config gives hours; for example, "6" gives 6 × 3,600,000 = 21,600,000
					// ms.
					PERIOD = 60 * 60 * 1000 * Integer.parseInt(strTimer);					
				}
			}				
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	private String createExternalURL(String baseUrl, String url) {
		return new StringBuilder(String.valueOf(baseUrl)).append(url).toString();		
	}		
	
	// Escapes text for use in HTML content and attribute values.
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		// The ampersand is replaced first, so "<" becomes "&lt;" rather than "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Blocks the calling thread, here the timer thread, by checking the flag file once a second
	 * until it is gone. An interrupt is printed and the loop goes on.
	 */
	private void waitForFirstBootSetup(){
		File flagFile = new File("/opt/vmware/firstboot");
		while(flagFile.exists()){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the news items read from the feed
	 */
	public List<RSSNewsItem> createNewsItems() {
		// A synchronized list, because the handler adds to it on the timer thread while renderers
		// may read it.
		items = Collections.synchronizedList(new ArrayList<RSSNewsItem>());
		InputStream in = null;
		boolean authenticator = false;

		waitForFirstBootSetup();
		
		try {
			Proxy proxy = null;
			// Uses the Eclipse proxy settings for HTTP only, and only when the proxy has a host
			// and a port other than -1.
			IProxyService service = VIDERSEPlugin.getDefault().getProxyService();
			if (service.isProxiesEnabled()) 
			{
				IProxyData data = service.getProxyData(IProxyData.HTTP_PROXY_TYPE);
				if (data != null) 
				{
					String proxyHost = data.getHost();
					int proxyPort = data.getPort();
					if (proxyHost != null && proxyPort != -1) {
						proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	
						String user = data.getUserId();
						String pass = data.getPassword();
						
						if (user != null && pass != null) 
						{
							final String password = pass;
							final String login = user;

							// Authenticator.setDefault is JVM-wide, so the credentials apply to
							// every connection until the finally block clears them.
							Authenticator.setDefault(new Authenticator() {
								protected PasswordAuthentication getPasswordAuthentication() 
								{
									return new PasswordAuthentication(login, password.toCharArray());
								}
							});
							authenticator = true;
						}
					}
				}
			}
			// Read at each fetch, so the address from the config applies.
			URL url = new URL(VMWARE_NEWS);
			if (proxy != null) 
			{
				URLConnection connection = url.openConnection(proxy);
				in = connection.getInputStream();
			}
			else
				 in = url.openStream();
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The feed comes from the network; do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			// The handler appends straight to items, so a failure during parsing keeps the items
			// read before it.
			parser.parse(in, new RSSHandler());
		} 
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Errors on close are ignored so the authenticator reset below still runs.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			// Only resets the default when this call installed one.
			if (authenticator) {
				Authenticator.setDefault(null);
			}
		}
		return items;
	}
	
	
	
	/**
	 * Cancels the timer
	 */
	public void dispose()
	{
		// The flag is set first so a task already running skips its notification; Timer.cancel
		// does not stop a task in progress.
		disposed = true;
		if (rssTimer != null) 
		{
			rssTimer.cancel();
			rssTimer = null;
		}
	}
	
	/**
	 * Gets the path to the configuration file
	 * 
	 * @param fileName the configuration file path
	 * @return the path below the install location if that file exists,
	 *         otherwise fileName
	 */
	public String getConfigPath(String fileName)
	{
		// Returns fileName unchanged when there is no install location or nothing exists at the
		// joined path.
		String result = fileName;
		Location loc = Platform.getInstallLocation();
		if (loc == null)
			return result;
		
		URL url = loc.getURL();
		String installDir = url.getPath();
		StringBuffer buf = new StringBuffer();
		// Joined with no separator handling: install path "/inst/" and "/a/b.xml" give
		// "/inst//a/b.xml".
		buf.append(installDir);
		buf.append(fileName);	
		String filePath = buf.toString();
	
		File file = new File(filePath);
		if (file.exists())
		{
			result = filePath;
		}
		
		return result;
	}
}
