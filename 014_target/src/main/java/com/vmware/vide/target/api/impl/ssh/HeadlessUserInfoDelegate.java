package com.vmware.vide.target.api.impl.ssh;

import com.jcraft.jsch.UserInfo;

/**
 * JSch {@link UserInfo} for sessions without a user to ask: answers password prompts with the
 * password it was given and declines every other question.
 */
public class HeadlessUserInfoDelegate implements UserInfo {

	private final String password;

	/**
	 * @param password
	 *            SSH password of the user, may be null
	 */
	public HeadlessUserInfoDelegate(final String password) {
		this.password = password;
	}

	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean promptPassword(final String message) {
		return password != null;
	}

	@Override
	public boolean promptPassphrase(final String message) {
		return false;
	}

	@Override
	public boolean promptYesNo(final String message) {
		return false;
	}

	@Override
	public void showMessage(final String message) {
	}
}
