/*
 * Looks up a workbench console by exact name, or creates and registers a new message console with
 * that name, so repeated calls with one name share one console.
 */
package com.vmware.vide.deploy;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;

public class ConsoleUtils
{
	public static MessageConsole getConsole(String name)
	{
		MessageConsole console = null;

		for(IConsole c: ConsolePlugin.getDefault().getConsoleManager().getConsoles())
		{
			if(name.equals(c.getName()))
			{
				// The first console whose name matches wins, and it must be a MessageConsole for
				// this cast to succeed.
				console = (MessageConsole) c;
				break;
			}
		}
	
		if(console == null)
		{
			console = new MessageConsole(name, null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		}

		return console;
	}

}
