/*
 * Handles a command by reading one map-typed parameter, through that parameter type's value
 * converter, and passing its entries to HttpLogger.logActivity. A missing or empty "activity" is
 * logged as an error and nothing is sent.
 */
package com.vmware.vide.utils.ui.commands;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.utils.ui.Activator;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The {@link HTTPLoggerCommand} is a command handler that logs an activity
 * through {@link HttpLogger} using the command's parameters.
 */
public class HTTPLoggerCommand extends AbstractHandler implements IHandler {

   /**
    * Holds both the parameter id and the id of the parameter type whose converter decodes it.
    */
   private static final String PARAMETER_ID
                               = "com.vmware.vide.utils.ui.commands.httplogger.parameter";
   
   @Override
   public Object execute(final ExecutionEvent event) throws ExecutionException {
      Map<?, ?> parameters = null;
      // Any failure here (an unknown parameter type, a missing converter, a result that is not a
      // Map) is wrapped and rethrown as an ExecutionException.
      try {
         AbstractParameterValueConverter converter = event.getCommand()
               .getParameterType(PARAMETER_ID).getValueConverter();
         parameters = (Map<?, ?>) converter.convertToObject(event
               .getParameter(PARAMETER_ID));
      } catch (Exception e) {
         throw new ExecutionException("Failed convert parameters.", e);
      }

      String activity = (String) parameters.get("activity");
      if (activity != null && !activity.isEmpty()) {
         // The default is 0, and it stays 0 when "beaconCheckMilliseconds" is absent, empty or not
         // a valid long. An unparseable value is logged but does not stop the activity from being
         // sent.
         long milliSeconds = 0;
         final String interval = (String) parameters
               .get("beaconCheckMilliseconds");
         if (interval != null && !interval.isEmpty()) {
            try {
               milliSeconds = Long.parseLong(interval);
            }
            catch (NumberFormatException e) {
               final String msg = String
                     .format("Non long number is spcified for \'beaconCheckMilliseconds\'.");
               Activator.getDefault().getLog()
                     .log(new Status(IStatus.ERROR, "com.vmware.vide.utils.ui", msg, e));
            }
         }
         String proxyIp = (String) parameters.get("proxyIp");
         // An empty proxyIp is turned into null, so that "" and an absent key reach the logger the
         // same way.
         if (proxyIp != null && proxyIp.isEmpty()) {
            proxyIp = null;
         }
         HttpLogger.logActivity(activity,
                                (String) parameters.get("programId"),
                                (String) parameters.get("subProgramId"),
                                proxyIp, milliSeconds);
      } else {
         Activator
               .getDefault()
               .getLog()
               .log(new Status(IStatus.ERROR, "com.vmware.vide.utils.ui",
                               "\'activity\' is not specified."));
      }

      // Returns null because the handler produces no result value.
      return null;
   }
}
