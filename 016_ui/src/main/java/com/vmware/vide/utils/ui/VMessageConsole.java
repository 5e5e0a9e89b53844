/*
 * Provides a workbench console that registers itself with the console manager when constructed.
 * Each write call opens a new message stream, prints through it and closes it, through both
 * instance and static helpers.
 */
package com.vmware.vide.utils.ui;

import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class VMessageConsole extends MessageConsole {
	/**
	 * Shared console, created and registered when the class is first loaded.
	 */
	public static final VMessageConsole defconsole = new VMessageConsole("VMware Console", null);	

	public VMessageConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { this });
	}
	
	public void WriteMessages(String[] messages) {
		WriteMessages(this, messages);
	}
	
	public void WriteMessage(String message) {
		WriteMessage(this, message);
	}
	
	public static VMessageConsole CreateConsole(String name, ImageDescriptor imageDescriptor) {
		VMessageConsole console = new VMessageConsole(name, imageDescriptor);
		
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });

		return console;
	}
	
	/**
	 * Prints each message on its own line through one new stream, then closes that stream.
	 */
	public static void WriteMessages(MessageConsole console, String[] messages) {
		MessageConsoleStream stream = console.newMessageStream();
				
		for (int i = 0; i < messages.length; i++) {
			stream.println(messages[i]);
		}
		closeStream(stream);
	}	
	
	/**
	 * Same as WriteMessages, for a single line.
	 */
	public static void WriteMessage(MessageConsole console, String message) {
		MessageConsoleStream stream = console.newMessageStream();
				
		stream.println(message);
		closeStream(stream);
	}

	private static void closeStream(MessageConsoleStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			// the message has already been handed to the console
		}
	}
}
