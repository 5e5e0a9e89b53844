/* Stand-in for the Eclipse Sequoyah VNC viewer API: written from the calls the project makes. */
package org.eclipse.sequoyah.vnc.utilities.logger;

/** Where the VNC viewer writes its log. */
public interface ILogger {
   void log(Object message);

   void log(Object message, Object cause);

   void log(Object message1, Object message2, Object message3);

   void debug(Object message);

   void info(Object message);

   void warn(Object message);

   void error(Object message);

   void error(Object message, Object cause);

   void fatal(Object message);

   void setLogToConsole();

   void setLogToFile(String logSpec);

   void setLogToFile(String logSpec, String property);

   void setLogToHTMLFile(String logSpec);

   void setLevel(Object level);

   void configureLogger(Object logSpec);

   Object getCurrentLevel();
}
