/*
 * Subclass of the connect exception, so a catch of the base type also catches this credentials
 * case.
 */
package com.vmware.vide.vlogbrowser.ws.model;

public class WsTargetConnectNeedCredentialsException extends
        WsTargetConnectException
{

    public WsTargetConnectNeedCredentialsException(final String message,
            final Throwable cause)
    {
        super(message, cause);
    }

}
