/*
 * Wraps one line of command output as an event whose getOutputLines always returns a one-element
 * array.
 */
package com.vmware.vide.target.api.impl.ssh;

import com.vmware.vide.target.api.ICommandOutputChangedEvent;

public class CommandOutputChangedEvent implements ICommandOutputChangedEvent {

	private String output;
	
	public CommandOutputChangedEvent(String line)
	{		
		this.output = line;
	}	
	
	public String[] getOutputLines()
	{
		return new String[] {output};
	}	
}
