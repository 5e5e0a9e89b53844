package com.vmware.vide.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.net.URL;

import org.slf4j.LoggerFactory;

/**
 * Controls the initialization and the content of the log files
 *  
 */
public class PlatformLoggingController {
   public static final String LOG_DIR_PROP = "com.vmware.vide.log.dir";
   public static final String VMWB_DIR = ".vmwb";
   public static final String MY_LOGGER = "MY_LOGGER";
   private static FileAppender<ILoggingEvent> fileAppender;
   private static boolean initialized = false;

   private static final PlatformLoggingController instance = new PlatformLoggingController();

   public static PlatformLoggingController getInstance() {
      return instance;
   }

   private PlatformLoggingController() {
   }

   private static boolean isWindows() {
      String OS = System.getProperty("os.name").toLowerCase();
      return OS.contains("windows");
   }

   /**
    * Always ends with a separator, e.g. HOMEDRIVE "C:" and HOMEPATH "\Users\me" give
    * "C:\Users\me\.vmwb\".
    */
   public String getDefaultLogDirPath() {
      if (isWindows()) {
         return new StringBuilder(String.valueOf(System.getenv("HOMEDRIVE")))
               .append(System.getenv("HOMEPATH")).append(File.separator).append(
                     VMWB_DIR)
               .append(File.separator).toString();
      } else {
         return new StringBuilder(String.valueOf(System
               .getProperty("user.home"))).append(File.separator).append(
               VMWB_DIR).append(File.separator).toString();
      }
   }

   public String getLogDirPath() {
      String logDirProperty = System.getProperty(LOG_DIR_PROP);
      // An empty property counts as unset. Unlike checkAndSetLogFileLocation, this never writes
      // the default back.
      if (logDirProperty == null || logDirProperty.isEmpty()) {
         logDirProperty = getDefaultLogDirPath();
      }
      return logDirProperty;
   }

   /**
    * Check if logging path is initialized properly. If not then initialize with
    * default path.
    */
   public void checkAndSetLogFileLocation() {
      String logDirProperty = System.getProperty(LOG_DIR_PROP);
      // A value still holding the literal "${user.home}" was never expanded, so it is treated as
      // unset. The default is written back so later reads of the property get the same path.
      if (logDirProperty == null || logDirProperty.isEmpty()
            || logDirProperty.contains("${user.home}")) {
         // No log location provided. Reset to default.
         logDirProperty = getDefaultLogDirPath();
         // Set the new log dir property.
         System.setProperty(LOG_DIR_PROP, logDirProperty);
      }

      // Goes to stdout because the logging context is reset and reconfigured just below.
      System.out.println(LOG_DIR_PROP + "='" + logDirProperty + "'");
      try {
         LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
         ContextInitializer ci = new ContextInitializer(lc);
         // Reset drops the current appenders and loggers so the new file configures from scratch
         // instead of adding to what is there.
         lc.reset();

         try {
            URL defaultConfigUrl = ci
                  .findURLOfDefaultConfigurationFile(false);
            // Looks for logback-using-vars.xml beside the default logback.xml, with the same
            // protocol, host and port. If no default file is found the URL is null, and the catch
            // below prints the exception and falls back to the default configuration.
            String newConfigFile = defaultConfigUrl.getFile().replace(
                  "logback.xml", "logback-using-vars.xml");
            URL newUrl = new URL(defaultConfigUrl.getProtocol(),
                  defaultConfigUrl.getHost(), defaultConfigUrl.getPort(),
                  newConfigFile);
            ci.configureByResource(newUrl);
         } catch (Exception e) {
            e.printStackTrace();
            // Fall back to the default configuration so the reset context is not left without appenders.
            lc.reset();
            ci.autoConfig();
         }
         StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
