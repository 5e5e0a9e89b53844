package com.vmware.vide.target.util;

/**
 * Helpers for paths passed to commands on a remote Unix shell.
 */
public class PathUtility {

	/**
	 * Quotes a path for a Unix shell command line, so that spaces and shell characters in it
	 * reach the command as they are: the path is put in single quotes and every single quote in
	 * it is written as '\''.
	 * 
	 * @param path
	 *            path on the remote host
	 * @return the path as one shell word
	 */
	public static String enQuoteUnix(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
