/*
 * Writes entries as one JSON document of the form {"logItems": [ {column: value, ...}, ... ]} with
 * four-space indentation. start opens the outer object and array, each export call appends one
 * object per entry, and end closes both and flushes. The calls must therefore come in that order,
 * and export may run several times in between. Every failure is logged and rethrown as
 * LogExportException.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogExportJson implements ILogExport {
   private static final Logger logger = LoggerFactory.getLogger(LogExportJson.class);

   private JsonMiniWriter writer = null;
   private IProgressMonitor monitor = null;
   private boolean emitExtraLines = false;

   @Override
   public void start(OutputStream outputStream, IProgressMonitor monitor, boolean emitExtraLines)
         throws LogExportException {
      // OutputStreamWriter without a charset uses the platform default encoding.
      writer = new JsonMiniWriter(new BufferedWriter(new OutputStreamWriter(outputStream)));
      // A null monitor is replaced by a no-op one so that export can call it without checks.
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      this.monitor = monitor;
      this.emitExtraLines = emitExtraLines;
      try {
         writer.setIndent("    ");
         writer.beginObject();
         writer.name("logItems");
         writer.beginArray();
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to JSON format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }
   }

   @Override
   public void end() throws LogExportException {
      try {
         writer.endArray();
         writer.endObject();
         writer.flush();
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to JSON format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }
   }

   @Override
   public void export(ILogEntryAccessor logAccess) throws LogExportException {
      String[] columns = logAccess.getColumns();
      int entryCount = logAccess.getEntryCount();

      try {
         monitor.beginTask("Exporting current log entries as JSON", entryCount);
         for (int entry = 0; entry < entryCount; entry++) {
            // Checked before each entry; the cancellation exception is caught below and rethrown
            // with the JSON error prefix.
            if (monitor.isCanceled()) {
               monitor.done();
               throw new LogExportException("Export operation cancelled");
            }
            monitor.worked(1);
            writer.beginObject();
            String[] values = logAccess.getEntryValues(entry);

            for (int i = 0; i < columns.length; i++) {
               String column = columns[i];
               // values must hold at least columns.length items; a shorter array raises an index
               // error that surfaces as LogExportException.
               String field = values[i];
               writer.name(column);
               writer.value(field);
            }

            // The extra lines go under the ExtraLines key, after all column keys.
            if (emitExtraLines) {
               String extraLines = logAccess.getExtraLines(entry);
               writer.name(EXTRA_LINES_NAME);
               writer.value(extraLines);
            }
            writer.endObject();
         }
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to JSON format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      } finally {
         // Runs on success, failure and cancellation alike.
         monitor.done();
      }
   }

}
