/*
 * Looks up the local host's IP address, host name and canonical host name once, when the class is
 * first loaded, and caches them in static fields that the getters return and isLocalHost compares
 * against. If the lookup throws, the exception is swallowed and any field not yet assigned stays
 * null.
 */
package com.vmware.vide.cli.utils;

import java.net.InetAddress;

public class NetUtils {
	
	private static String LOCALHOST_NAME = null;
	private static String LOCALHOST_CANONICAL_NAME = null;
	private static String LOCALHOST_IP = null;

	static {
		try {
			InetAddress addr = InetAddress.getLocalHost();

			// Get IP Address
			LOCALHOST_IP = addr.getHostAddress();

			// Get hostname
			LOCALHOST_NAME = addr.getHostName();

			// Get canonical hostname
			LOCALHOST_CANONICAL_NAME = addr.getCanonicalHostName();
		} catch (Exception e) {
			// swallow
		}
	}

	public static String getLocalHostIP() {
		return LOCALHOST_IP;
	}

	public static String getLocalHostName() {
		return LOCALHOST_NAME;
	}

	public static String getLocalHostCanonicalName() {
		return LOCALHOST_CANONICAL_NAME;
	}
	
	/**
	 * Exact, case-sensitive string matches only, so "LOCALHOST" or another address form of the
	 * same host returns false.
	 */
	public static boolean isLocalHost(String hostNameOrIP) {
		if (hostNameOrIP == null)
			return false;

		// loopback name and address
		if (hostNameOrIP.equals("localhost") || hostNameOrIP.equals("127.0.0.1"))
			return true;
		
		if (hostNameOrIP.equals(LOCALHOST_IP))
			return true;
		if (hostNameOrIP.equals(LOCALHOST_NAME))
			return true;
		if (hostNameOrIP.equals(LOCALHOST_CANONICAL_NAME))
			return true;
		return false;
	}
	
	private NetUtils() {
		// prevent construction
	}
}
