/*
 * Keeps one JSch SSH session to the target, built from the host, user and password held by the
 * base class. connect() creates a fresh session on port 22 only when none is connected, and takes
 * its timeout and keep-alive settings from PropertyManager. disconnect() closes the session but
 * keeps the reference, so getSession() may then return a closed session.
 */
package com.vmware.vide.target.api.impl.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.vmware.vide.target.api.impl.AbstractConnectionManager;
import com.vmware.vide.utils.properties.PropertyManager;

/**
 * Implementation of {@link AbstractConnectionManager} for SSH access to target.
 */
public class SshConnectionManager extends AbstractConnectionManager {

	private static final String SSH_TIMEOUT = "ssh-timeout";
	private static final String SSH_KEEP_ALIVE = "ssh-keepalive";
	private static final String SSH_SERVER_ALIVE_COUNT_MAX = "ssh-keepalivecount";

	private Session session;

	/**
	 * Constructor
	 * 
	 * @param hostname
	 *            host name of the target
	 * @param user
	 *            SSH user name
	 * @param password
	 *            SSH password
	 */
	public SshConnectionManager(final String hostname, final String user,
			final String password) {
		super(hostname, user, password);
	}

	/**
	 * @return SSH session
	 */
	public Session getSession() {
		return session;
	}

	@Override
	public boolean isConnected() {
		// False before the first connect(), when no session exists yet.
		if (session != null && session.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	public void connect() throws Exception {
		if (!isConnected()) {
			final JSch jsch = new JSch();
			session = jsch.getSession(user, host, 22);
			final UserInfo info = new HeadlessUserInfoDelegate(password);
			session.setUserInfo(info);

			final PropertyManager properties = PropertyManager.getInstance();
			final int timeout = properties.getInt(SSH_TIMEOUT, 0);
			// With the defaults, a probe goes out every 300000 ms (5 minutes), and after 6
			// unanswered probes the session is dropped, so about 30 minutes of silence.
			final int keepAlive = properties.getInt(SSH_KEEP_ALIVE, 300000);
			final int maxCount = properties.getInt(SSH_SERVER_ALIVE_COUNT_MAX,
					6);
			session.setTimeout(timeout);
			session.setServerAliveInterval(keepAlive);
			session.setServerAliveCountMax(maxCount);

			session.setConfig("StrictHostKeyChecking", "no");

			session.connect();
		}
	}

	@Override
	public void disconnect() throws Exception {
		if (isConnected()) {
			session.disconnect();
		}
	}
}
