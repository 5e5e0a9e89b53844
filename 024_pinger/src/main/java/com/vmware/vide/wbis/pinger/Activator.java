package com.vmware.vide.wbis.pinger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Pings the wbis website for every active bundle starting with
 * "com.vmware.", at most once per bundle every 24 hours.
 */
public class Activator implements BundleActivator, BundleListener, IStartup {

	private static final String VMWB_ENG_HOST = "buildhost.internal.example";
	private static final String VMWB_ENG_URL = "http://buildhost.internal.example/wbis/";
	private static final String PART_WEB_URL = "http://partners.example/wbis/";
	/** System property naming the base URL of the update check; when set it is used instead of both hosts. */
	static final String URL_PROPERTY = "com.vmware.vide.wbis.pinger.url";
	private static final long MILLISEC_24H = TimeUnit.HOURS.toMillis(24);
	private static final long MILLISEC_2H = TimeUnit.HOURS.toMillis(2);

	private static final String PLUGIN_ID = "com.vmware.vide.wbis.pinger";

	private static Activator plugin;

	/**
	 * This method returns the bundlecontext
	 *
	 * @return {@link BundleContext}
	 */
	static BundleContext getContext() {
		return context;
	}

	private static BundleContext context;

	private ServiceTracker tracker;

	private Timer timer;

	private ILog logger;

	private static Map<String, Long> activities = new HashMap<String, Long>();
	private static boolean isVMware = false;
	static {
		// the internal host only resolves inside the internal network
		try {
			InetAddress.getByName(VMWB_ENG_HOST);
			isVMware = true;
		} catch (UnknownHostException e) {
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void start(BundleContext bundlecontext) throws Exception {
		// Must be set before pingForAll, because the static getUrlConnection reaches the tracker
		// through this field.
		Activator.plugin = this;
		// record the bundle context
		Activator.context = bundlecontext;

		logger = Platform.getLog(bundlecontext.getBundle());
		// track the proxy service
		tracker = new ServiceTracker(bundlecontext, IProxyService.class.getName(), null);
		// Opened before the first ping so that getUrlConnection can look up the proxy service.
		tracker.open();

		pingForAll();

		// listen to other VMware bundles
		bundlecontext.addBundleListener(this);

		// timer for periodic pinging
		timer = new Timer();
		// The first run starts at once, right after the pingForAll above. Bundles already pinged
		// are skipped by the 24-hour check, and failed ones get a second try. After that it runs
		// every 7,200,000 ms, so twelve ticks fall inside each 24-hour window.
		timer.schedule(new PingTask(), 0, MILLISEC_2H);
	}

	/**
	 * Calls {@link #pingBundle(Bundle)} for all installed bundles.
	 */
	private void pingForAll() {
		for (Bundle bundle : Activator.context.getBundles()) {
			pingBundle(bundle);
		}
	}

	/**
	 * Calls ping for a bundle if the bundle's id starts with "com.vmware." and
	 * the bundle's status is active
	 *
	 * @param bundle
	 *            the {@link Bundle} to ping
	 */
	private void pingBundle(Bundle bundle) {
		String productId = bundle.getSymbolicName();

		if (productId.startsWith("com.vmware.")) {
			if (bundle.getState() == Bundle.ACTIVE) {
				ping(productId, bundle.getVersion().toString());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// remove listener
		context.removeBundleListener(this);
		// end the timer
		timer.cancel();
		// pingForAll reads this field, so it is only valid between start and stop.
		Activator.context = null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent
	 * )
	 */
	public void bundleChanged(BundleEvent event) {
		// Called for every kind of bundle event. pingBundle lets through only active bundles, and
		// the 24-hour record keeps repeated events from sending again.
		pingBundle(event.getBundle());
	}

	/**
	 * Ping a productId to the wbis website. Use http proxy if available.
	 *
	 * @param productId
	 *            the id of a product
	 * @param version
	 *            product version
	 */
	synchronized void ping(String productId, String version) {

		// check whether recently sent ping
		if (activities.containsKey(productId)) {
			// The check and the later put run under the lock, which is shared by the timer thread
			// and the listener thread. For example, a success at hour 0 makes the ticks at hours 2
			// through 22 return here, and the tick at hour 24 sends again.
			if (System.currentTimeMillis() - activities.get(productId) < MILLISEC_24H) {
				return;
			}
		}

		String encoding = "UTF-8";
		StringBuilder error = new StringBuilder("Failed ping to ");
		// The setting wins; else chosen from the host lookup done once when the class loads.
		StringBuilder url = new StringBuilder(System.getProperty(URL_PROPERTY, isVMware ? VMWB_ENG_URL
				: PART_WEB_URL));

		InputStream input = null;
		try {
			url.append("wbis.php");
			url.append("?productId=");
			url.append(URLEncoder.encode(productId, encoding));
			if (version != null) {
				url.append("&version=").append(
						URLEncoder.encode(version, encoding));
			}
			URI uri = new URI(url.toString());
			URLConnection connection = getUrlConnection(uri);
			connection.setRequestProperty("Accept-Charset", encoding);
			// Opening the stream sends the request. The body is never read, only closed in the
			// finally block.
			input = connection.getInputStream();
			// Recorded only after a response stream opens, so a failed ping leaves no entry and is
			// retried on the next tick.
			activities.put(productId, System.currentTimeMillis());
		} catch (MalformedURLException e) {
			logger.log(new Status(IStatus.ERROR, PLUGIN_ID, error
					.append(url).toString(), e));
		} catch (IOException e) {
			logger.log(new Status(IStatus.ERROR, PLUGIN_ID, error
					.append(url).toString(), e));
		} catch (URISyntaxException e) {
			logger.log(new Status(IStatus.ERROR, PLUGIN_ID,
					"Internal error", e));
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Get {@link URLConnection} of an {@link URI}, using proxy info from
	 * eclipse core proxy service.
	 *
	 * @param uri
	 *            the uri to opened
	 * @return the corresponding url connection
	 * @throws MalformedURLException
	 *             invalid url
	 * @throws IOException
	 *             IO exception
	 */
	private static URLConnection getUrlConnection(URI uri)
			throws MalformedURLException, IOException {
		URLConnection connection = null;
		Proxy proxy = null;
		IProxyService proxyService = (IProxyService) plugin.tracker.getService();
		if (proxyService != null && proxyService.isProxiesEnabled()) {
			IProxyData[] proxyDatas = proxyService.select(uri);
			IProxyData httpProxy = null;
			for (IProxyData data : proxyDatas) {
				// The first HTTP entry in the order returned by select wins.
				if (data.getType().equals("HTTP")) {
					httpProxy = data;
					break;
				}
			}
			if (httpProxy != null) {
				String host = httpProxy.getHost();
				int port = httpProxy.getPort();
				// A port of -1 means none is set; without both host and port the connection goes
				// direct.
				if (host != null && port != -1) {
					SocketAddress address = new InetSocketAddress(host, port);
					 proxy = new Proxy(Proxy.Type.HTTP, address);
					final String user = httpProxy.getUserId();
					final String pass = httpProxy.getPassword();
					if (user != null && pass != null) {
						// This replaces the JVM-wide default authenticator, which answers proxies
						// only.
						Authenticator.setDefault(new Authenticator() {
							@Override
							protected PasswordAuthentication getPasswordAuthentication() {
								if (getRequestorType() != RequestorType.PROXY) {
									return null;
								}
								return new PasswordAuthentication(user,
										pass.toCharArray());
							}
						});
					}
				}
			}
		}
		// NO_PROXY connects directly and ignores the JVM's own proxy settings.
		connection = uri.toURL().openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
		return connection;
	}

	public void earlyStartup() {
	}

	class PingTask extends TimerTask {

		@Override
		public void run() {
			pingForAll();
		}

	}
}
