package com.vmware.vide.logging.bundle;

import java.io.File;

/**
 * Factory used to create eclipse log bundle
 *  
 */
public class LogBundleFactory {

	/**
	 * Method used to synchronously create log bundle
	 *
	 * @param outputDir the root directory in which to create log bundle
	 * @return the internal log bundle, may be null if no bundle was created
	 */
	public static File createLogBundle(File outputDir) {
		// Runs on the calling thread, so onReady has already run by the time getBundle is read.
		DefaultLogBundleReadyListener listener = new DefaultLogBundleReadyListener();
		Runnable bundler = new LogBundleRunnable(outputDir, listener);
		bundler.run();
		return listener.getBundle();
	}

	/**
	 * Method used to asynchronously create log bundle
	 *
	 * @param outputDir the root directory in which to create log bundle
	 * @param listener the listener which is called when the log bundle is created
	 */
	public static void createLogBundleAsync(File outputDir, ILogBundleReadyListener listener) {
		// The listener is called on the new thread, not the caller's. A null listener means nobody
		// is notified.
		Runnable bundler = new LogBundleRunnable(outputDir, listener);
		new Thread(bundler).start();
	}
}
