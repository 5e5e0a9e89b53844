package com.vmware.vide.ws.sso.model;

/**
 * The Lookup Service or the SSO admin service could not be reached or gave no usable answer.
 */
public class LookupServiceException extends Exception {
   private static final long serialVersionUID = 1L;

   public LookupServiceException(String message) {
      super(message);
   }

   public LookupServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
