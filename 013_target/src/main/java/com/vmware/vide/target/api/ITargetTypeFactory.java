package com.vmware.vide.target.api;

/**
 * Interface for plugins that would like to intercept the TargetType
 * registration process and add in new available targets to the
 * Target Manager
 */

public interface ITargetTypeFactory {
   
   /**
    * An array of new target types to add to the TargetManager's list of available
    * targets
    * @return The new target types
    */
   public TargetType[] getTargetTypes();
   
}
