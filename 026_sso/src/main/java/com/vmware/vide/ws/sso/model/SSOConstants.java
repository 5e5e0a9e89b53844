package com.vmware.vide.ws.sso.model;

/**
 * Shared string keys and time limits for SSO requests; both limits are in seconds.
 */
public class SSOConstants {
   public static final String AUTHORIZATION_HEADER_FIELD = "Authorization";
   
   public static final String REQUEST_FOR_SSO_AUTHENTICATION = "AuthRequest";
   public static final String AUTH_KEY = "AuthorizationKey";
   
   /**
    * Specifies the allowed clock tolerance in seconds for which request is
    * considered valid.
    */
   public static final int CLOCK_TOLERANCE_SEC = 180;
   
   /**
    * Specifies the maximum age in seconds for which request is considered
    * valid.
    */
   public static final int MAX_REQUEST_AGE_SEC = 60;
}
