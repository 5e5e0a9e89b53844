/*
 * Sets up logging when this service component starts by adding a platform log listener and
 * replacing stdout and stderr with print streams from TeePrintStreamFactory; stop does nothing, so
 * these stay in place.
 */
package com.vmware.vide.ws;

import com.vmware.vide.logging.listener.PlatformLogListener;
import com.vmware.vide.logging.listener.StderrFlushListener;
import com.vmware.vide.logging.listener.StdoutFlushListener;
import com.vmware.vide.logging.output.TeePrintStreamFactory;
import com.vmware.vide.ws.api.IServiceComponent;

import org.eclipse.core.runtime.Platform;

/**
 * Platform reconfiguration for logging - replace STDOUT and STDERR with special PrintStream
 */
public class PlatformLogService implements IServiceComponent {

   @Override
   public void start() throws Exception {
      Platform.addLogListener(new PlatformLogListener());
      // System.out is read before it is replaced, so the new stream wraps the original output
      // rather than itself.
      System.setOut(TeePrintStreamFactory.getTeePrintStream(new StdoutFlushListener(),
            System.out));
      System.setErr(TeePrintStreamFactory.getTeePrintStream(new StderrFlushListener(),
            System.err));
   }

   @Override
   public void stop() throws Exception {
   }

}
