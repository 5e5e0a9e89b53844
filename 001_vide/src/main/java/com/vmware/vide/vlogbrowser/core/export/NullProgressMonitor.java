package com.vmware.vide.vlogbrowser.core.export;

/**
 * A progress monitor that reports nothing; it only remembers whether it was canceled.
 */
public class NullProgressMonitor implements IProgressMonitor {
	private volatile boolean canceled;

	public void beginTask(String name, int totalWork) {
	}

	public void done() {
	}

	public void internalWorked(double work) {
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}

	public void setTaskName(String name) {
	}

	public void subTask(String name) {
	}

	public void worked(int work) {
	}
}
