/*
 * A JAXB root element named ExceptionResponse with four string properties: id, message, type and
 * stackTrace. The annotated getters map them to child elements, the setters fill them when the XML
 * is read back, and any property never set stays null.
 */
package com.vmware.vide.ws.util;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of an error response (text/xml), built by ExceptionResponseFactory on the server and read
 * back by the clients.
 */
@XmlRootElement(name = "ExceptionResponse")
public class ExceptionResponse {
   private String id;
   private String message;
   private String type;
   private String stackTrace;

   @XmlElement
   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @XmlElement
   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   @XmlElement
   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   @XmlElement
   public String getStackTrace() {
      return stackTrace;
   }

   public void setStackTrace(String stackTrace) {
      this.stackTrace = stackTrace;
   }
}
