package com.vmware.vide.vlogbrowser.core.export;

/**
 * Checked exception that the exporters throw for write failures and cancellation, often wrapping
 * the underlying cause.
 */
public class LogExportException extends Exception {
   private static final long serialVersionUID = 1498094774710246930L;

   public LogExportException(String arg0) {
      super(arg0);
   }

   public LogExportException(String arg0, Throwable arg1) {
      super(arg0, arg1);
   }
}
