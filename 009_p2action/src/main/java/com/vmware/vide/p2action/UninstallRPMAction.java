package com.vmware.vide.p2action;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UninstallRPMAction uninstalls the rpm packages found in the rpm folder of the installation
 * directory.
 * <p>
 * If the action is undone, the packages uninstalled by the last execute are installed again.
 */
public class UninstallRPMAction extends ProvisioningAction {

   public static enum RpmUninstallResult {
      SUCCESS,
      FAILED_STILL_NEEDED,
      FAILED_OTHER;
   };

   private final static Logger logger = LoggerFactory.getLogger(UninstallRPMAction.class);
   private final static String ID = "uninstallrpm";
   private static List<String> uninstalledRPM = new ArrayList<String>();
   // The RPMs uninstalled by this instance's execute run. Undo reinstalls exactly this list.
   private final List<String> uninstalledByThisAction = new ArrayList<String>();

   /**
    * Log error then create the appropriate IStatus to indicate an error.
    * @param message Error message
    * @param e exception, may be null
    * @return IStatus configured
    */
   private static IStatus logAndCreateStatusError(String message, Throwable e) {
      logger.error(message, e);
      return new Status(IStatus.ERROR, ID, message);
   }

   /**
    * The rpm packages are taken from the rpm folder of the installation directory.
    * <p>
    * RPM packages are uninstalled using 'rpm -e', in reverse order of the rpm list.
    * Packages still required by other packages are skipped unless nodeps is set.
    * <p>
    * Parameters:
    * <ul>
    * <li>nodeps: Pass --nodeps to uninstall the RPM even if something else still needs it
    * </ul>
    *
    * @param parameters A map of parameters to pass to uninstall a package.
    * @return IStatus indicating whether the execution of the operation succeeded or not,
    *         or null if there are no rpms to uninstall
    */
   public IStatus execute(Map parameters) {
      uninstalledRPM.clear();
      uninstalledByThisAction.clear();
      String install = vIDEInstallHelper.getInstallDir(parameters);
      if (install == null) {
         return logAndCreateStatusError("Can't find installation directory.", null);
      }
      File rpmDir = new File(install + "/rpm");
      List<String> rpms = vIDEInstallHelper.getRPMList(rpmDir, false);

      if (rpms.size() < 1) {
         logger.info("No rpms to unintall.");
         return null;
      }

      // Uninstall in reverse of the list order.
      Collections.reverse(rpms);

      String nodeps = (String) parameters.get("nodeps");
      IStatus result = uninstallRPMList(rpmDir, rpms, Boolean.valueOf(nodeps));
      uninstalledByThisAction.addAll(uninstalledRPM);
      return result;
   }

   public IStatus undo(Map parameters) {
      if (uninstalledByThisAction.size() > 0) {
         String install = vIDEInstallHelper.getInstallDir(parameters);
         if (install != null) {
            File rpmDir = new File(install + "/rpm");

            return InstallRPMAction.installRPMList(rpmDir, uninstalledByThisAction,
                     true,
                     false,
                     true,
                     true);
         }
      }
      return null;
   }

   public static IStatus uninstallRPMList(File rpmDir, List<String> rpms, boolean nodeps) {
      IStatus returnValue = Status.OK_STATUS;

      for (String rpm : rpms) {
         RpmUninstallResult result = uninstallRPM(rpmDir, rpm, nodeps);

         if (result == RpmUninstallResult.SUCCESS) {
            uninstalledRPM.add(rpm);
         } else if (result != RpmUninstallResult.FAILED_STILL_NEEDED) {
            IStatus localStatus =
               logAndCreateStatusError("Failed to uninstall " + rpm, null);
            if (returnValue == Status.OK_STATUS) {
               returnValue = localStatus;
            }
         }
      }

      return returnValue;
   }

   /**
    * Uninstall an rpm by name.
    * @param rpmDir Directory containing the rpm
    * @param rpm RPM name to run command against
    * @param nodeps pass --nodeps and skip the still-required check
    * @return SUCCESS if we were able to uninstall the package,
    *         FAILED_STILL_NEEDED if the package is still required by other packages,
    *         FAILED_OTHER otherwise
    */
   public static RpmUninstallResult uninstallRPM(File rpmDir, String rpm, boolean nodeps) {
      List<String> arguments = new ArrayList<String>();
      arguments.add("rpm");
      arguments.add("-e");

      if (nodeps) {
         arguments.add("--nodeps");
      }

      if (!nodeps && vIDEInstallHelper.isRpmStillRequired(rpmDir, rpm)) {
         logger.info("Skipping uninstall of " + rpm + " as it is still required by other packages.");
         return RpmUninstallResult.FAILED_STILL_NEEDED;
      }

      // Assume a generic failure; a successful uninstall updates the return value.
      RpmUninstallResult returnValue = RpmUninstallResult.FAILED_OTHER;
      final String rpmInfo = vIDEInstallHelper.getRpmName(rpmDir, rpm);

      if (rpmInfo != null && !rpmInfo.isEmpty()) {
         arguments.add(rpmInfo);
      } else {
         return returnValue;
      }

      ErrorReaderThread errReaderThread = null;
      SimpleStdoutReaderThread simpleReaderThread = null;
      StringBuilder cmd = new StringBuilder(100);
      for (String arg : arguments) {
         cmd.append(" ").append(arg);
      }
      String commandString = cmd.toString();

      logger.info("Running" + commandString);
      try {
         ProcessBuilder processBuilder = new ProcessBuilder(arguments);
         Process proc = processBuilder.start();
         errReaderThread = new ErrorReaderThread(proc);
         simpleReaderThread = new SimpleStdoutReaderThread(proc);

         errReaderThread.start();

         simpleReaderThread.start();

         int retValue = proc.waitFor();

         if (retValue == 0) {
            returnValue = RpmUninstallResult.SUCCESS;
         }
      } catch (Exception e) {
         logger.error("Exception while running '" + commandString + "'", e);
      } finally {
         if (errReaderThread != null) {
            try {
               errReaderThread.join();
            } catch (InterruptedException e) {
               // Ignore, we are exiting.
            }
         }

         if (simpleReaderThread != null) {
            try {
               simpleReaderThread.join();
            } catch (InterruptedException e) {
               // Ignore, we are exiting.
            }
         }
      }
      return returnValue;
   }

}
