/*
 * Downloads one remote file into memory with JSch by running "scp -f" on an exec channel and
 * following the SCP protocol by hand. readRemoteFile sends zero-byte acks through sendAck and
 * reads remote status bytes through checkAck in the order the protocol needs: ack, a 'C' file
 * header, the size and name, ack, the content, then the final status and ack. The size argument
 * limits how many bytes are returned.
 */
package com.vmware.vide.rse.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.rse.services.clientserver.PathUtility;

public class SshScpHelper {

	public static byte[] readRemoteFile(Session session, String srcFile,
			long size, IProgressMonitor monitor) throws Exception {

		// The buffer is a Java array, so its length must fit in an int.
		if (size > Integer.MAX_VALUE)
			throw new Exception("The size is too big to process");

		Channel channel = null;
		OutputStream out = null;
		InputStream in = null;

		try {
			// "-f" runs the remote scp as the sender; the path is quoted for the remote shell.
			String command = "scp -f " + PathUtility.enQuoteUnix(srcFile);
			channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);

			// get I/O streams for remote scp
			out = channel.getOutputStream();
			in = channel.getInputStream();

			channel.connect();

			// The first zero byte tells the remote scp to start sending.
			sendAck(out);

			// A file header looks like "C0644 1024 name\n"; checkAck returns its first byte.
			if (checkAck(in) != 'C')
				throw new IOException(
						"ReadRemoteFile() : Asking sink mode from remote failed.");

			// Skips the four mode digits and a space, such as "0644 ", so reading starts at the
			// size.
			in.skip(5);
			long filesize = 0L;

			int value;
			while (true) {
				value = in.read();
				if (value < 0)
					throw new IOException(
							"ReadRemoteFile() : Error during reading file size");

				if (value == ' ') {
					break;
				}
				// Builds the decimal size one digit at a time: "1024" gives 1, 10, 102, 1024.
				filesize = filesize * 10L + (value - '0');
			}

			byte[] filename = new byte[128]; // only the first 128 bytes of the
												// filename are kept
			int index = 0;
			// Reads on to the newline even past 128 bytes, so the stream stays lined up for the
			// content.
			while (true) {
				value = in.read();
				if (value < 0)
					throw new IOException(
							"ReadRemoteFile() : Error during reading file name");

				if (value == '\n') {
					break;
				}
				if (index < filename.length) {
					filename[index++] = (byte) value;
				}
			}
			sendAck(out);

			// read a content of the file
			if (monitor != null) {
				monitor.beginTask("Reading file : " + srcFile, (int) filesize);
			}

			// Holds the smaller of the two sizes: a 5000-byte file with size 4096 returns only the
			// first 4096 bytes.
			byte[] buf = new byte[filesize > size ? (int) size : (int) filesize];
			int offset = 0;
			// read can return fewer bytes than asked for, so the loop runs until the buffer is
			// full.
			while (offset < buf.length) {
				int len = in.read(buf, offset, buf.length - offset);
				if (len < 0) {
					throw new IOException(
							"readRemoteFile() : Error during read remote file");
				}
				offset += len;
				if (monitor != null) {
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					} else {
						monitor.worked(len);
					}
				}
			}
			// The final status is read only when the whole file was consumed; otherwise unread
			// content is still in the stream when the channel is closed.
			if (filesize <= size) {
				if (checkAck(in) != 0)
					throw new IOException("readRemoteFile : Failed after downloading "
							+ srcFile);
				sendAck(out);
			}
			return buf;
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (channel != null) {
				channel.disconnect();
			}
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Returns 0 for OK, 1 or 2 for an error, -1 at end of stream, or any other byte, such as 'C',
	 * as it is. For 1 or 2 it reads and prints the error line.
	 */
	private static int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if (b == 0)
			return b;
		if (b == -1)
			return b;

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

	private static void sendAck(OutputStream out) throws IOException {
		byte[] buf = new byte[1];
		buf[0] = 0;
		// The flush makes the zero byte reach the remote side now rather than waiting in a buffer.
		out.write(buf, 0, 1);
		out.flush();
	}
}
