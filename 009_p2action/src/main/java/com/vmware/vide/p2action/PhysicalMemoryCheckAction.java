/*
 * Checks whether the host has at least a required amount of physical memory before an install step
 * goes ahead. `execute` reads the required size in GB from the "gb" parameter and compares it with
 * the total that `getTotalMemoryGb` reads from /proc/meminfo. It returns OK when the host has
 * enough, and an ERROR status when it has too little or the amount can't be read.
 */
package com.vmware.vide.p2action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

public class PhysicalMemoryCheckAction extends ProvisioningAction {
   
   private static final String MEM_ERROR_FORMAT = 
            "The system requires at least %d GB of memory to install this feature." + 
            " Power down the virtual appliance to configure the proper memory amount.";
   private static final String MEM_GET_ERROR = "Unable to obtain system memory amount";
   
   private static final String MEMINFO_TOTAL_PREFIX = "MemTotal:";
   /**
    * The MemTotal line splits on whitespace into label, number and unit, so index 1 is the kB
    * figure.
    */
   private static final int MEMINFO_MEM_INDEX = 1;

   /**
    * Returns total memory in whole GB, or -1 when the file can't be opened, has no MemTotal line,
    * or its number doesn't parse (including values too large for an int).
    */
   private int getTotalMemoryGb() {
      
      int mem = -1;
      BufferedReader reader = null;
      
      try {
         InputStream meminfo = new FileInputStream(new File("/proc/meminfo"));
         reader = new BufferedReader(new InputStreamReader(meminfo));
         String line = null;
         
         while ((line = reader.readLine()) != null) {
            if (line.startsWith(MEMINFO_TOTAL_PREFIX)) {
               String[] memInfoSplit = line.split("\\s+");
               // -1 stays in place if no line matches, which the caller treats as a read failure.
               mem = Integer.parseInt(memInfoSplit[MEMINFO_MEM_INDEX].trim());
               break;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
            }
         }
      }

      // if mem is not -1, then we read the file successfully
      // convert mem value from kb to gb, round to nearest int
      if (mem != -1) {
         // Example: 16384000 kB / 1048576 = 15.625, which rounds to 16 GB.
         mem = Math.round(mem / (1024.0f * 1024.0f));
      }

      return mem;
   }

   
   
   @Override
   public IStatus execute(Map<String, Object> parameters) {
      IStatus status = null;
      
      // The "gb" value must be an integer string.
      int requiredMemSize = Integer.parseInt((String)parameters.get("gb"));
      int currentMemSize = getTotalMemoryGb();
      
      if (currentMemSize != -1) {
         if (currentMemSize >= requiredMemSize) {
            status = Status.OK_STATUS;
         } else {
            String message = String.format(MEM_ERROR_FORMAT, requiredMemSize);
            status = new Status(IStatus.ERROR, "com.vmware.vide.p2action", message);
         }
      } else {
         status = new Status(IStatus.ERROR, "com.vmware.vide.p2action", MEM_GET_ERROR);
      }
      
      return status;
   }

   @Override
   public IStatus undo(Map<String, Object> parameters) {
      return Status.OK_STATUS;
   }

}
