/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.clientserver.messages;

/** An exception that carries a message for the user. */
public class SystemMessageException extends Exception {
   private static final long serialVersionUID = 1L;
   private final SystemMessage message;

   public SystemMessageException(SystemMessage message) {
      this(message, null);
   }

   public SystemMessageException(SystemMessage message, Throwable cause) {
      super(message.getLevelOneText(), cause);
      this.message = message;
   }

   public SystemMessage getSystemMessage() {
      return message;
   }
}
