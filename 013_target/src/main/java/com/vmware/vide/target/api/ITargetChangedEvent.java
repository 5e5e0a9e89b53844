package com.vmware.vide.target.api;

public interface ITargetChangedEvent {
   /**
    * Values returned by getType(). Listeners compare against these to tell added targets from
    * deleted ones.
    */
   public static final int TARGET_LIST_ADDED = 1;

   public static final int TARGET_LIST_DELETED = 2;

   /**
    * Returns the type of an event contained in the list.
    * 
    * @return the TARGET_LIST_ events
    */
   public int getType();

   /**
    * Returns the targets with the given type.
    * 
    * @return the targets of the event
    */
   public ITarget[] getSources();

}
