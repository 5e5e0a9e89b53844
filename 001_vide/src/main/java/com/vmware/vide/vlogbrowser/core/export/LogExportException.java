/*
 * Checked exception the exporters throw for write failures, bad accessor data and cancellation,
 * optionally wrapping the underlying cause.
 */
package com.vmware.vide.vlogbrowser.core.export;

public class LogExportException extends Exception{
   private static final long serialVersionUID = 1498094774710246930L;

   public LogExportException(String message){
       super(message);
   }

   public LogExportException(String message, Throwable e){
      super(message, e);
   }
}
