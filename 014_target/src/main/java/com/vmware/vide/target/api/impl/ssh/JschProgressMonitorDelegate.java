package com.vmware.vide.target.api.impl.ssh;

import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Adapter class to provide a JSch SftpProgressMonitor to the eclipse
 * IProgressMonitor
 * <p>
 * Reports the progress of a transfer given to a
 * <code>com.jcraft.jsch.SftpProgressMonitor</code> to an eclipse
 * <code>IProgressMonitor</code>.
 * </p>
 */
public class JschProgressMonitorDelegate implements SftpProgressMonitor {

	private IProgressMonitor monitor;
	private long max;
	private long sizeKb;
	private long completed;
	private int percent;

	/**
	 * Constructs a SftpProgressMonitor to delegate to an IProgressMonitor
	 * 
	 * @param monitor
	 *            on which to report progress
	 */
	public JschProgressMonitorDelegate(IProgressMonitor monitor) {
		if (monitor == null) {
			this.monitor = new NullProgressMonitor();
		} else {
			this.monitor = monitor;
		}
	}

	@Override
	public void init(int op, String src, String dest, long max) {

		this.max = max;
		sizeKb = max / 1024;
		completed = 0;
		percent = 0;

		// Print the source filename only.
		File f = new File(src);
		String name = f.getName();

		monitor.beginTask(name, 100);
	}

	@Override
	public boolean count(long count) {

		completed += count;
		long completedKb = (completed / 1024);

		int newPercent = (int) ((completed * 100) / max);
		int diff = newPercent - percent;
		percent = newPercent;

		monitor.subTask(completedKb + " KB of " + sizeKb + " KB complete ("
				+ percent + "%)");
		if (diff > 0)
			// Only report work when there is something to report.
			monitor.worked(diff);

		return !monitor.isCanceled();
	}

	@Override
	public void end() {
		monitor.done();
	}
}
