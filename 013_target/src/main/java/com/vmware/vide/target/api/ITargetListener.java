package com.vmware.vide.target.api;

/**
 * The listener interface for receiving target events. To listen
 * <ul>
 * <li>Implement the ITargetListener
 * <li>Add the ITargetListener to a instance of ITargetManager
 * </ul>
 * 
 */
public interface ITargetListener {
   /**
    * Target changed.
    * 
    * @param e
    *           the event
    */
   void targetChanged(final ITargetChangedEvent e);
}
