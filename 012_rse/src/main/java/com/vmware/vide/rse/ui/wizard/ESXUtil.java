/*
 * Host utilities for ESX connections. reboot asks the host, through its resources subsystem, to
 * reboot, and runs a reboot shell command instead when the API throws RestrictedVersion.
 * runCommand connects the file subsystem, starts a remote process and drains its output and error
 * streams on two OutputReader threads. It then returns the process exit code.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.subsystems.ResourcesSubSystem;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

public class ESXUtil {

   static ILog logger = VIDERSEPlugin.getDefault().getLog();

   /**
    * Returns OK on success, including when the fallback command succeeds, and otherwise an ERROR
    * status naming the host alias. The monitor is marked done on every path through the finally
    * block.
    */
   public static IStatus reboot(IHost host, IProgressMonitor monitor) {
      ResourcesSubSystem rss = RSEHelper.getResourcesSubSystem(host);
      try {
         HostSystem hostSystem = rss.getHostSystem();
         // true requests a forced reboot. waitForTask blocks until the server-side task finishes.
         Task task = hostSystem.rebootHost(true);
         RSEHelper.waitForTask(task);
      } catch (RestrictedVersion e) {
         /*
          * RestrictedVersion may be thrown when managing restricted ESX. Fall back to reboot command.
          */
         try {
            runCommand(host, "reboot", null, null, monitor);
            // The warning is logged only after runCommand returns without throwing. An exception
            // from the command is the only thing that turns the fallback into a failure.
            logger.log(new Status(IStatus.WARNING, "com.vmware.vide.rse",
               "Fall back to the reboot command.", e));
         } catch (Exception e1) {
            return new Status(IStatus.ERROR, "com.vmware.vide.rse",
               "Failed to reboot " + host.getAliasName(), e1);
         }
      } catch (Exception e) {
         return new Status(IStatus.ERROR, "com.vmware.vide.rse",
            "Failed to reboot " + host.getAliasName(), e);
      } finally {
         monitor.done();
      }
      return Status.OK_STATUS;
   }

   /**
    * Reads a stream line by line until end of stream, appending each line to the list. With a null
    * list the lines are read and discarded, which still empties the stream. The reader is closed
    * when the loop ends or fails.
    */
   static class OutputReader
      extends Thread {
      List<String> lines;
      InputStream is;

      OutputReader(InputStream is, List<String> lines) {
         this.is = is;
         this.lines = lines;
      }

      @Override
      public void run() {
         BufferedReader br = null;
         try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
               if (lines != null) {
                  lines.add(line);
               }
            }
         } catch (IOException e) {
            logger.log(new Status(IStatus.ERROR, "com.vmware.vide.rse",
               null, e));
         } finally {
            if (br != null) {
               try {
                  br.close();
               } catch (IOException e) {
                  logger.log(new Status(IStatus.ERROR, "com.vmware.vide.rse",
                     null, e));
               }
            }
         }
      }
   }

   /**
    * Separate threads read standard error and standard output, so neither stream has to wait while
    * the other is read. out and err may be null to discard that stream. Returns the value of
    * waitFor, or throws.
    */
   private static int runCommand(IHost host, String command,
      List<String> out, List<String> err, IProgressMonitor monitor)
      throws Exception {

      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      // Connects first if needed, reporting through the caller's monitor.
      if (!fss.isConnected()) {
         fss.connect(monitor, false);
      }
      RemoteProcess proc = new RemoteProcess(host, command);
      proc.run();

      Thread eThread = new OutputReader(proc.getErrorStream(), err);
      Thread oThread = new OutputReader(proc.getInputStream(), out);
      eThread.start();
      oThread.start();
      int retval = -1;
      try {
         // Joining both readers after waitFor means every line is in the lists before the caller
         // reads them.
         retval = proc.waitFor();
         eThread.join();
         oThread.join();
      } finally {
         // The readers can only still be alive here when waitFor or a join threw. They are
         // interrupted before the exception propagates.
         if (eThread.isAlive()) {
            eThread.interrupt();
         }
         if (oThread.isAlive()) {
            oThread.interrupt();
         }
      }
      return retval;
   }
}
