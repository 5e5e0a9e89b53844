/*
 * Streaming export contract: call start on a stream, then export, then end. EXTRA_LINES_NAME
 * labels the extra-lines field.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILogExport {

   public static final String EXTRA_LINES_NAME = "ExtraLines";

   void start(OutputStream outputStream, IProgressMonitor monitor, boolean extraLines)
         throws LogExportException;

   void export(ILogEntryAccessor logAccess) throws LogExportException;

   void end() throws LogExportException;
}
