/*
 * Log type names carried in an XML request. addLogType grows the array by one slot per call,
 * copying the old entries, so an array starting empty holds one entry per call, in call order.
 */
package com.vmware.vide.vlogbrowser.core.ws.model;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request holding a list of log types.
 */
@XmlRootElement
public class BundleInfoRequest {
   
   @XmlElement
   public String[] getLogs() {
      return logs;
   }
   public void setLogs(String[] logs) {
      this.logs = logs;
   }
   
   public void addLogType(String logType) {
            // The array is only null after setLogs(null); the else branch starts a fresh
            // one-element array.
            if ( logs != null ) {
                  logs = Arrays.copyOf(logs, logs.length + 1);
                  logs[logs.length-1] = logType;
            } else {
                  logs = new String[1];
                  logs[0] = logType;
            }
   }
   
   protected String[] logs = new String[0]; 
}
