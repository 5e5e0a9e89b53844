package com.vmware.vide.rse.exception;

/**
 * No RSE connection has the host name that was looked up.
 */
public class HostNotFoundException extends Exception {
   private static final long serialVersionUID = 1L;

   public HostNotFoundException(String message) {
      super(message);
   }
}
