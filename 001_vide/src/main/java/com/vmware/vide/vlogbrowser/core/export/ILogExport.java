package com.vmware.vide.vlogbrowser.core.export;

import java.io.OutputStream;

/**
 * Calls go in the order start, export (possibly more than once), end. start creates the writer and
 * monitor that the other calls use.
 */
public interface ILogExport {
   /**
    * Name of the trailing field or element that holds an entry's extra lines in TXT, CSV and XML
    * output.
    */
   public final static String EXTRA_LINES_NAME = "ExtraLines";
   
   /**
    * Start and initialize a log export, need to provide the Outputstream.
    * @param out The outputstream you will use
    * @param monitor
    * @param emitExtraLines Set to true if ExtraLines need to be exported.
    * @throws LogExportException
    */
   void start(OutputStream out, IProgressMonitor monitor, boolean emitExtraLines) throws LogExportException;

   void end() throws LogExportException;

   /**
    * The export need to provide the ILogEntryAccessor.
    *
    * @param entryAccessor
    * @throws LogExportException
    */
   void export(ILogEntryAccessor entryAccessor) throws LogExportException;
}
