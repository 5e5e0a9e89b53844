/*
 * Builds JAX-RS WebApplicationException instances whose response carries an XML ExceptionResponse
 * entity with the given HTTP status, an id and a message. The overloads converge on the
 * four-argument method, which also records the throwable's class name and printed stack trace when
 * one is supplied.
 */
package com.vmware.vide.ws.api;

import com.vmware.vide.ws.util.ExceptionResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

public class ExceptionResponseFactory {
   private static class ExceptionResponseFactoryHolder {
      private static final ExceptionResponseFactory INSTANCE = new ExceptionResponseFactory();
   }

   public static ExceptionResponseFactory getInstance() {
      return ExceptionResponseFactoryHolder.INSTANCE;
   }

   /**
    * Prints the full trace, including causes, into an in-memory buffer and returns it as one
    * string.
    */
   private String getStackTrace(Throwable aThrowable) {
      Writer result = new StringWriter();
      PrintWriter printWriter = new PrintWriter(result);
      aThrowable.printStackTrace(printWriter);
      return result.toString();
   }

   public WebApplicationException getWebException(Status status, String id, String message) {
      return getWebException(status, id, message, null);
   }

   public WebApplicationException getWebException(Status status, String id, Throwable throwable) {
      // The throwable must be non-null here because getMessage is called on it; the message it
      // yields may itself be null.
      return getWebException(status, id, throwable.getMessage(), throwable);
   }

   public WebApplicationException getWebException(Status status, String id, String message,
                                                  Throwable throwable) {
      ResponseBuilder response = Response.status(status);
      response.type(MediaType.TEXT_XML);
      // Assemble the exception
      ExceptionResponse exceptionResponse = new ExceptionResponse();
      exceptionResponse.setId(id);
      exceptionResponse.setMessage(message);
      // Without a throwable, type and stack trace stay unset, so only the id and message reach the
      // client.
      if (throwable != null) {
         exceptionResponse.setType(throwable.getClass().getName());
         exceptionResponse.setStackTrace(getStackTrace(throwable));
      }
      response.entity(exceptionResponse);
      return new WebApplicationException(response.build());
   }
}
