package com.vmware.vide.ws.sso.model;

import com.vmware.vide.ws.api.ExceptionResponseFactory;
import com.vmware.vide.ws.sso.WsSsoPreprocessorPlugin;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Factory exception for create http unauthorized exception.
 *
 */
public class UnauthorizedWebExceptionFactory {
   /**
    * Resolved once when the class loads, so the plugin must already be available then or
    * initialization of this class fails.
    */
   private static final String PLUGIN_ID = WsSsoPreprocessorPlugin.getDefault().getBundle().getSymbolicName();

   /**
    * Create web application exception with {@link Response.Status#UNAUTHORIZED} status.
    *
    * @param message The message to attach to the web exception.
    * @return A web exception with <code>Response.Status.UNAUTHORIZED</code> status and attached message.
    */
   public static WebApplicationException getException(String message) {
      return ExceptionResponseFactory.getInstance().getWebException(Response.Status.UNAUTHORIZED, PLUGIN_ID, message);
   }
}
