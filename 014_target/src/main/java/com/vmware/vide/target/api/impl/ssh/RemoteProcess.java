/*
 * Runs one command on an SSH session through a JSch exec channel and exposes it as an
 * ITargetProcess. The constructor only opens and configures the channel, and run() connects it,
 * which starts the command, so streams and environment variables belong before run(). State
 * queries, waiting and the exit code all read that same channel, and destroy() kills and drops it.
 */
package com.vmware.vide.target.api.impl.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of {@link ITargetProcess} for remote sessions over SSH
 */
public class RemoteProcess implements ITargetProcess {

	private final ITarget target;
	private final ChannelExec channel;

	/**
	 * Constructs a {@link ITargetProcess} from the session and the command
	 * stream
	 * 
	 * @param target
	 * @param session
	 * @param command
	 * @throws JSchException
	 */
	public RemoteProcess(final ITarget target, final Session session,
			final String command) throws JSchException {
		this.target = target;
		this.channel = (ChannelExec) session.openChannel("exec");
		this.channel.setCommand(command);
	}

	@Override
	public ITarget getTarget() {
		return target;
	}

	@Override
	public void run() throws Exception {
		channel.connect();
	}

	@Override
	public void destroy() throws Exception {
		// The signal is a request on this open channel, so it goes out before the channel is
		// disconnected.
		channel.sendSignal("KILL");
		channel.disconnect();
	}

	@Override
	public boolean isActive() {
		return channel.isConnected();
	}

	@Override
	public int exitValue() throws Exception {
		return channel.getExitStatus();
	}

	@Override
	public int waitFor() throws Exception {
		// Polls every 500 ms instead of blocking; the loop ends once the channel is no longer
		// connected, and only then is the exit status read.
		while (channel.isConnected()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				// Restore the interrupt flag before rethrowing so callers further up still see it.
				Thread.currentThread().interrupt();
				throw ie;
			}
		}
		return channel.getExitStatus();
	}

	@Override
	public InputStream getErrorStream() throws IOException {
		return channel.getErrStream();
	}

	@Override
	public void setErrorStream(final OutputStream stream) {
		channel.setErrStream(stream);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return channel.getInputStream();
	}

	@Override
	public void setInputStream(final InputStream stream) {
		channel.setInputStream(stream);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return channel.getOutputStream();
	}

	@Override
	public void setOutputStream(final OutputStream stream) {
		channel.setOutputStream(stream);
	}

	@Override
	public void setEnv(final byte[] name, final byte[] value) {
		channel.setEnv(name, value);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(final Class adapter) {
		// Only ChannelExec.class is answered; any other adapter type gives null.
		if (adapter.equals(ChannelExec.class)) {
			return channel;
		}
		return null;
	}
}
