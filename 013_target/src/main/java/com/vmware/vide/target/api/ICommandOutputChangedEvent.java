/*
 * Event handed to command output listeners, carrying the output lines.
 */
package com.vmware.vide.target.api;

public interface ICommandOutputChangedEvent {

   String[] getOutputLines();

}
