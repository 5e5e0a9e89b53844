package com.vmware.vide.ws;

/**
 * Constant values for the SDK target web service server.
 */
public class WsServerConsts {

	/** gets system default value for temp directory */
	public static final String TEMP_KEY = "java.io.tmpdir";

	/** gets system configuration file */
	public static final String CONFIG_KEY = "com.vmware.vide.ws.config.file";

	/** gets property that sets admin port */
	public static final String ADMIN_PORT = "admin-port";
	/**
	 * Used by the server and by both admin clients. They agree only when each reads the same
	 * config file.
	 */
	public static final int DEFAULT_ADMIN_PORT = 12221;

	/** send shutdown signal */
	public static final String SHUTDOWN_COMMAND = "shutdown";

	/** send status request */
	public static final String STATUS_COMMAND = "status";
	
	/** code to use when exiting with error */
	public static final int EXIT_ERR = 1;
}
