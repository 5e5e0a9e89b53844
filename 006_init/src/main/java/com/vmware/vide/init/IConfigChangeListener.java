/*
 * Listener notified through the ConfigRefreshed callback with an event.
 */
package com.vmware.vide.init;

import java.util.EventListener;
import java.util.EventObject;

public interface IConfigChangeListener extends EventListener {

	public void ConfigRefreshed(EventObject e);
		
	
}
