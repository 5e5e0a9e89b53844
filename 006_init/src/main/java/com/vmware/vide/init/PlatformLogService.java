/*
 * Runs at workbench early startup to set the log file location and attach a listener to the
 * platform log. It then replaces System.out and System.err with streams from
 * TeePrintStreamFactory, each built from a flush listener and the stream it replaces.
 */
package com.vmware.vide.init;

import com.vmware.vide.logging.PlatformLoggingController;
import com.vmware.vide.logging.listener.PlatformLogListener;
import com.vmware.vide.logging.listener.StderrFlushListener;
import com.vmware.vide.logging.listener.StdoutFlushListener;
import com.vmware.vide.logging.output.TeePrintStreamFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

public class PlatformLogService implements IStartup {
	public void earlyStartup() {
		PlatformLoggingController.getInstance().checkAndSetLogFileLocation();

		// setup a listener on the platform log
		Platform.addLogListener(new PlatformLogListener());

		// redirect the standard out/error streams through tee print streams
		System.setOut(TeePrintStreamFactory.getTeePrintStream(
				new StdoutFlushListener(), System.out));

		// Each wrapper is built around the stream in place at that moment, so earlier redirections
		// stay behind it.
		System.setErr(TeePrintStreamFactory.getTeePrintStream(
				new StderrFlushListener(), System.err));		

	}
}
