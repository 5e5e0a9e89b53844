package com.vmware.vide.target.api.impl;

/**
 * Thrown when a target offers no way (SSH or SMB) to carry out a remote operation.
 */
public class UnsupportedRemoteOperationException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param host
    *           host of the target
    * @param operation
    *           the operation asked for, e.g. "upload file"
    */
   public UnsupportedRemoteOperationException(String host, String operation) {
      super("Target " + host + " does not support the operation: " + operation);
   }
}
