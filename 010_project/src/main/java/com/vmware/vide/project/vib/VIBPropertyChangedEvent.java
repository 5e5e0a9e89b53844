package com.vmware.vide.project.vib;

/**
 * Carries the changed property; the field is public and mutable.
 */
public class VIBPropertyChangedEvent {
	public VIBProperty property;
	
	/**
	 * Event carrying a property whose value has changed.
	 */
	public VIBPropertyChangedEvent(VIBProperty property) {
		this.property = property;
	}
}
