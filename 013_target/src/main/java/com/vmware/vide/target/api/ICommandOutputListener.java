package com.vmware.vide.target.api;

/**
 * The listener interface for receiving commandOutput events. To listen
 * <ul>
 * <li>Implement the ICommandOutputListener
 * <li>Add the ICommandOutputListener to a instance
 * </ul>
 * 
 */
public interface ICommandOutputListener {
   /**
    * Command output changed.
    * 
    * @param e
    *           the event
    */
   void commandOutputChanged(final ICommandOutputChangedEvent e);
}
