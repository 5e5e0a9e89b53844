/*
 * Progress callback the exporters drive: beginTask with the entry count, worked(1) for each entry,
 * and isCanceled polled before each entry to stop early.
 */
package com.vmware.vide.vlogbrowser.core.export;

public interface IProgressMonitor {
	public static final int UNKNOWN = -1;

	public void beginTask(String name, int totalWork);

	public void done();

	public void internalWorked(double work);

	public boolean isCanceled();

	public void setCanceled(boolean value);

	public void setTaskName(String name);

	public void subTask(String name);

	public void worked(int work);
}
