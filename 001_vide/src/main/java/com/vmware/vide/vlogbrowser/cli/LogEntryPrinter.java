/*
 * Formats one log entry as its values joined by commas, optionally prefixed by the columnWidth
 * argument and ") ".
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.vlogbrowser.ws.model.LogEntryResult;

import org.apache.commons.lang.StringUtils;

public class LogEntryPrinter {
   
   public static String print(LogEntryResult log, int columnWidth, boolean printNumbers) {
      if (printNumbers) {
         return "" + columnWidth + ") " + StringUtils.join(log.getValues(), ","); 
      } else {
         return StringUtils.join(log.getValues(), ",");
      }
   }
}
