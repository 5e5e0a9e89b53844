/*
 * Models a failure reported by the web service, keeping a status code, a service code, the
 * operation and extra details next to the usual message and cause. The three short constructors
 * feed the full one and set both codes to the "no code" sentinel. getMessage adds the service code
 * to the base message, and toString adds the details on top of that.
 */
package com.vmware.vide.cli.utils;

/**
 * Reports an error thrown by the web service.
 */
public class WebServiceException extends Exception {

   private static final long serialVersionUID = -6827977654386765340L;

   /**
    * Sentinel for a code that was not supplied; getMessage checks for it before appending the
    * service code.
    */
   public static final int NO_CODE_AVAILABLE = -1;

   private final int statusCode;
   private final int serviceCode;
   private final String operation;
   private final String details;

   public WebServiceException(int statusCode, int serviceCode, String message, String operation, String details, Throwable cause) {
      super(message, cause);
      this.statusCode = statusCode;
      this.serviceCode = serviceCode;
      this.operation = operation;
      this.details = details;
   }

   public WebServiceException(String message) {
      this(NO_CODE_AVAILABLE, NO_CODE_AVAILABLE, message, null, null, null);
   }

   public WebServiceException(Throwable t) {
      // The cause's own message becomes this exception's message, so a null cause throws
      // NullPointerException here.
      this(NO_CODE_AVAILABLE, NO_CODE_AVAILABLE, t.getMessage(), null, null, t);
   }

   public WebServiceException(String message, Throwable t) {
      this(NO_CODE_AVAILABLE, NO_CODE_AVAILABLE, message, null, null, t);
   }

   public int getStatusCode() {
      return statusCode;
   }

   public int getServiceCode() {
      return serviceCode;
   }

   public String getOperation() {
      return operation;
   }

   public String getDetails() {
      return details;
   }

   /**
    * Gives the plain constructor message, bypassing the overridden getMessage below.
    */
   public String getBaseMessage() {
      return super.getMessage();
   }

   /**
    * The consolidated message of this exception.
    */
   @Override
   public String getMessage() {
      String ret = getBaseMessage();

      // Example: base message "Failed" with service code 42 gives "Failed Service Code=42".
      if (serviceCode != NO_CODE_AVAILABLE) {
         ret += " Service Code=" + serviceCode;
      }
      return ret;
   }

   @Override
   public String toString() {
      // Starts from getMessage, so the class name that Throwable.toString would prefix is left
      // out.
      String ret = getMessage();

      if (details != null) {
         ret += " details='" + details + "'";
      }
      return ret;
   }
}
