/*
 * Reads a stream line by line and hands each line to the listener as its own
 * CommandOutputChangedEvent until the stream ends, then closes the reader and with it the stream.
 */
package com.vmware.vide.target.api.impl.ssh;

import com.vmware.vide.target.api.ICommandOutputListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReaderRunnable implements Runnable {

	private InputStream stream;
	private ICommandOutputListener listener;

	public StreamReaderRunnable(InputStream stream, ICommandOutputListener listener) {
		this.stream = stream;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Decodes bytes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				listener.commandOutputChanged(new CommandOutputChangedEvent(line));
			}
		} catch (IOException e) {

		} finally {
			try {
				reader.close();
			} catch (IOException e) {

			}

		}
	}

}
