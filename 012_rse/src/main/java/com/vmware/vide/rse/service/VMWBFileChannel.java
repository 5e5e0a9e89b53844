/*
 * Runs shell commands and copies files over one JSch session that the caller supplies. runCommand
 * starts a RemoteProcess, collects its stdout lines, and throws with the captured stderr on a
 * nonzero exit. list, stat, pwd, chmod and readlink build quoted commands on top of runCommand and
 * parse its output. ScpTo and ScpFrom speak the scp source and sink protocol directly on an exec
 * channel, trading one-byte acknowledgements through checkAck and sendAck. Each call opens and
 * closes its own process or channel, so the session is the only shared state.
 */
package com.vmware.vide.rse.service;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.target.api.impl.FileAttributes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.rse.services.clientserver.PathUtility;

public class VMWBFileChannel {
	/**
	 * Shared by every command and transfer; each call opens its own process or channel on it, and
	 * nothing here closes the session.
	 */
	private Session session;

	public VMWBFileChannel(Session session) {
		this.session = session;
	}

	/**
	 * The monitor may be null; when given, the task is sized at 20 units but only 10 are reported
	 * before done().
	 */
	public String[] runCommand(String command, IProgressMonitor monitor)
			throws Exception {
		List<String> results = new ArrayList<String>();
		RemoteProcess proc = null;
		try {
			if (monitor != null)
				monitor.beginTask(command, 20);

			proc = new RemoteProcess(session, command);
			proc.setInputStream(null);
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			proc.setErrorStream(err);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					proc.getInputStream()));

			proc.run();
			if (monitor != null)
				monitor.worked(10);

			// Stdout is drained to end of stream before waitFor, so the exit status is known only
			// after all output has been read.
			String line = null;
			while ((line = reader.readLine()) != null) {
				results.add(line);
			}
			// A nonzero exit throws with the command and the stderr text, e.g. exit 2 with stderr
			// "No such file" gives the message "cmd:No such file".
			int exit = proc.waitFor();
			if (exit != 0) {
				throw new Exception(command + ":" + err.toString());
			}
		} finally {
			// Runs even when reading or the exit check throws: the process is destroyed only if
			// still active, and the monitor is always closed.
			if (proc != null && proc.isActive())
				proc.destroy();
			if (monitor != null)
				monitor.done();
		}
		return results.toArray(new String[0]);

	}

	@SuppressWarnings("unchecked")
	public Vector list(String parent) throws Exception {

		// The trailing slash makes ls list the directory's contents even when the path is a
		// symbolic link to it.
		StringBuffer command = new StringBuffer("ls -l ");
		String dir = parent;
		if (!dir.endsWith("/")) {
			dir = dir + '/';
		}
		command.append(PathUtility.enQuoteUnix(dir));

		String[] results = runCommand(command.toString(), null);
		Vector v = new Vector();
		// A line that VMWBLSEntry cannot parse, such as the "total N" header that ls prints first,
		// throws in the constructor; its stack trace is printed and the line is left out.
		for (int i = 0; i < results.length; i++) {
			try {
				VMWBLSEntry entry = new VMWBLSEntry(results[i]);
				v.addElement(entry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	public FileAttributes stat(String path) throws Exception {
		// Only the first output line is used. If the command prints nothing, results[0] throws
		// ArrayIndexOutOfBoundsException.
		String[] results = runCommand("stat -t "
				+ PathUtility.enQuoteUnix(path), null);
		return new FileAttributes(path, results[0]);
	}

	public String pwd() throws Exception {
		String[] results = runCommand("pwd", null);
		return results[0];
	}

	public void chmod(int permission, String path) throws Exception {
		// The permission is rendered in octal for chmod, e.g. 493 (0755) becomes "755".
		String perm = Integer.toOctalString(permission);
		runCommand("chmod " + perm + " " + PathUtility.enQuoteUnix(path), null);
	}

	public String readlink(String path) throws Exception {
		String[] results = runCommand("readlink " + PathUtility.enQuoteUnix(path), null);
		return results[0];
	}

	/**
	 * Uploads by running "scp -p -t" on the remote and acting as the source: wait for a zero byte,
	 * send a C header, stream the bytes, send a zero byte, then wait for the final
	 * acknowledgement.
	 */
	public void ScpTo(String srcFile, String dstFile, SftpProgressMonitor monitor)
			throws Exception {
		Channel channel = null;
		FileInputStream fis = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			String command = "scp -p -t " + PathUtility.enQuoteUnix(dstFile);
			channel = this.session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);

			// get I/O streams for remote scp
			out = channel.getOutputStream();
			in = channel.getInputStream();

			channel.connect();

			if (checkAck(in) != 0) {
				throw new IOException(
						"ScpTo : Failed to connect to ssh channel");
			}

			long size = new File(srcFile).length();

			// Example header: a 5000-byte /home/u/a.txt produces "C0644 5000 a.txt\n". A path
			// whose only separator is at index 0 is sent whole, since lastIndexOf returns 0.
			command = "C0644 " + size + " ";

			if (srcFile.lastIndexOf(File.separatorChar) > 0)
				command += srcFile.substring(srcFile
						.lastIndexOf(File.separator) + 1);
			else
				command += srcFile;
			command += "\n";

			out.write(command.getBytes());
			out.flush();

			if (checkAck(in) != 0) {
				throw new IOException("ScpTo : Failed to send file size and name");
			}

			if (monitor != null)
				monitor.init(SftpProgressMonitor.PUT, srcFile, dstFile, size);

			fis = new FileInputStream(srcFile);
			byte[] buf = new byte[1024];
			int count = 0;
			int written = 0;
			for (;;) {
				int len = fis.read(buf, 0, buf.length);
				if (len <= 0)
					break;

				out.write(buf, 0, len);

				count++;
				written += len;

				// Progress is reported after every 48 reads, up to 48 KB with the 1 KB buffer. A
				// false from count cancels the upload, and bytes after the last full batch are
				// never reported.
				if (count == 48) { // per 48k
					if (monitor != null)
						if (!monitor.count(written))
							throw new OperationCanceledException();
					written = 0;
					count = 0;
				}
			}

			// send '\0'
			sendAck(out);

			if (checkAck(in) != 0)
				throw new IOException("ScpTo failed after uploading " + srcFile);

		} finally {
			// Streams and channel are closed on success, failure or cancellation, and monitor.end
			// always runs.
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			if (fis != null)
				fis.close();
			if (channel != null)
				channel.disconnect();
			if (monitor != null)
				monitor.end();
		}
	}

	/**
	 * Downloads by running "scp -f" on the remote and acting as the sink: send a zero byte, expect
	 * a C header, parse the size and name, acknowledge, copy exactly that many bytes, then check
	 * the source's status byte and acknowledge it.
	 */
	public void ScpFrom(String srcFile, String dstFile,
			SftpProgressMonitor monitor) throws Exception {
		Channel channel = null;
		FileOutputStream fos = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			String command = "scp -f " + PathUtility.enQuoteUnix(srcFile);
			channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);

			// get I/O streams for remote scp
			out = channel.getOutputStream();
			in = channel.getInputStream();

			channel.connect();

			sendAck(out);
			// checkAck returns the raw first byte, so here a 'C' header start counts as success
			// instead of 0.
			if (checkAck(in) != 'C') {
				throw new IOException(
						"ScpFrom failed. Asking sink mode from remote failed.");
			}

			// C0644 filesize filename
			in.skip(5);
			// With 'C' consumed, skip(5) drops the four mode digits and a space. Digits then
			// accumulate until the next space, e.g. "1234 " gives ((1*10+2)*10+3)*10+4 = 1234.
			long filesize = 0L;
			while (true) {
				int b = in.read();
				if (b < 0) {
					throw new IOException(
							"ScpFrom failed. Error during reading file size");
				}
				if (b == ' ')
					break;
				filesize = filesize * 10L + (long) (b - '0');
			}

			// The name is read one byte at a time up to the newline, into the same buffer later
			// used for data.
			byte[] buf = new byte[1024];
			String filename = null;
			for (int i = 0;; i++) {
				in.read(buf, i, 1);
				if (buf[i] == (byte) 0x0a) {
					filename = new String(buf, 0, i);
					break;
				}
			}

			// send '\0'
			sendAck(out);

			if (monitor != null)
				monitor.init(SftpProgressMonitor.GET, srcFile, dstFile,
						filesize);
			
			// For an existing local directory, the file goes inside it under the last component of
			// the remote name; otherwise dstFile itself is written.
			if(new File(dstFile).isDirectory())
				fos = new FileOutputStream(dstFile + File.separator + new File(filename).getName());
			else
				fos = new FileOutputStream(dstFile);

			int count = 0;
			int written = 0;
			while (filesize > 0) {
				int len;
				// Each read asks for at most the bytes still owed, so the trailing status byte is
				// never taken as data, e.g. 2500 bytes read as 1024, 1024, 452.
				if (buf.length < filesize)
					len = buf.length;
				else
					len = (int) filesize;

				len = in.read(buf, 0, len);
				if (len < 0) {
					throw new IOException(
							"ScpFrom failed. Error during read remote file");
				}

				fos.write(buf, 0, len);

				filesize -= len;

				count++;
				written += len;

				if (count == 48) { // per 48k
					if (monitor != null)
						if (!monitor.count(written))
							throw new OperationCanceledException();
					written = 0;
					count = 0;
				}
			}

			if (checkAck(in) != 0)
				throw new IOException("ScpFrom failed after downloading "
						+ srcFile);

			sendAck(out);
		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			if (fos != null)
				fos.close();
			if (channel != null)
				channel.disconnect();
			if (monitor != null)
				monitor.end();
		}
	}

	// reads the scp status byte; 1 and 2 are followed by a message line
	private int checkAck(InputStream in) throws IOException {
		// Returns the byte as read: 0, -1 at end of stream, or any other value such as 'C'. For 1
		// or 2 the message and the code go to standard output, and the caller decides whether the
		// byte counts as failure.
		int b = in.read();
		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n' && c != -1);
			System.out.print(sb.toString() + " : " + b);
		}
		return b;
	}

	/**
	 * One zero byte is scp's success acknowledgement; flushing sends it at once.
	 */
	private void sendAck(OutputStream out) throws IOException {
		out.write(0);
		out.flush();
	}
}
