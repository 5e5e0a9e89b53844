/*
 * Checked exception for a failed connection, keeping the message and the underlying cause.
 */
package com.vmware.vide.vlogbrowser.ws.model;

public class WsTargetConnectException extends Exception
{

    public WsTargetConnectException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

}
