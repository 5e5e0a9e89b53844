/*
 * Callback contract for being told that a VIB property value changed.
 */
package com.vmware.vide.project.vib;

public interface VIBPropertyListener {
	public void changed(VIBPropertyChangedEvent event);
}
