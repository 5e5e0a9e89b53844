/*
 * Writes the output of commands run on a target into one message console. A caller passes it as
 * the output listener of each command, and each output event prints its lines to a single stream
 * opened in the constructor. The first event brings the console view to the front. Call close
 * after the last command to release the stream.
 */
package com.vmware.vide.deploy;

import com.vmware.vide.target.api.ICommandOutputChangedEvent;
import com.vmware.vide.target.api.ICommandOutputListener;

import java.io.IOException;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class CommandOutputConsoleAdaptor implements ICommandOutputListener {

	private MessageConsole console;
	private MessageConsoleStream stream = null;
	/**
	 * Makes sure the console view is shown only once, on the first output event, and not on every
	 * batch of lines.
	 */
	private boolean firstTime = true;

	public CommandOutputConsoleAdaptor(MessageConsole console) {
		this.console = console;
		// The stream is opened once and reused for every event; with a null console it stays null
		// and events are ignored.
		if (console != null)
			stream = console.newMessageStream();
	}

	public void commandOutputChanged(ICommandOutputChangedEvent event) {
		if (console != null) {
			String[] lines = event.getOutputLines();
			if (firstTime) {
				firstTime = false;
				ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
			}

			for (String line : lines) {
				/* 
				 * Writes the line to the console
				 */
				stream.println(line);
			}
		}
	}

	/**
	 * Call once after the last command; with no console the stream is null and this does nothing.
	 */
	public void close() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
