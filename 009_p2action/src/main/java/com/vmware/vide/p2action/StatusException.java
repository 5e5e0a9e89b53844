/*
 * Wraps an Eclipse Status in a checked exception so callers can carry and retrieve it.
 */
package com.vmware.vide.p2action;

import org.eclipse.core.runtime.Status;

public class StatusException extends Exception {

   private static final long serialVersionUID = 1L;
   Status status;
   
   StatusException(Status status) {
      this.status = status;
   }
   
   Status getStatus() {
      return status;
   }
}
