package com.vmware.vide.target.api;

/**
 * Interface for the factory class used to provide
 * ITargetManager implementations.
 *
 */
public interface ITargetManagerProvider {

	/**
	 * Implementations of this method should create and return
	 * the ITargetManager implementation that create by this
	 * factory.
	 * 
	 * @return ITargetManager implementation
	 */
	public ITargetManager getTargetManager();
	
}
