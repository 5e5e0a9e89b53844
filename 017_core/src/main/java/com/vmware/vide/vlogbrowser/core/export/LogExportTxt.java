/*
 * Writes entries as plain text, one line per entry with fields joined by a delimiter, optionally
 * preceded by a header line of column names. Subclasses change the format only through
 * getDelimiter and insertFieldIntoLine, and both header and rows go through these. start resets
 * the header flag, so several export calls before end yield a single header. end only flushes,
 * leaving the caller's stream open.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogExportTxt implements ILogExport {
   private static final Logger logger = LoggerFactory.getLogger(LogExportTxt.class);
   private Writer writer = null;
   private IProgressMonitor monitor = null;
   private boolean emitExtraLines = false;
   /**
    * Read on each export call, so set it before exporting; it is true by default.
    */
   private boolean includeColumnHeader = true;
   /**
    * Cleared after the first header is written and reset by start.
    */
   private boolean needToOutputHeader = true;

   public void setIncludeColumnHeader(boolean includeColumnHeader) {
      this.includeColumnHeader = includeColumnHeader;
   }

   @Override
   public void start(OutputStream outputStream, IProgressMonitor monitor, boolean emitExtraLines)
         throws LogExportException {
      try {
         needToOutputHeader = true;
         // Uses the platform default encoding.
         writer = new BufferedWriter(new OutputStreamWriter(outputStream));
         if (monitor == null) {
            monitor = new NullProgressMonitor();
         }
         this.monitor = monitor;
         this.emitExtraLines = emitExtraLines;
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to TXT format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }
   }

   @Override
   public void end() throws LogExportException {
      try {
         if (writer != null) {
            writer.flush();
         }
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to TXT format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }

   }

   @Override
   public void export(ILogEntryAccessor logAccess) throws LogExportException {
      String[] columns = logAccess.getColumns();
      int entryCount = logAccess.getEntryCount();
      // Read once per call through the overridable hook, which is how the CSV subclass gets
      // commas.
      String delimiter = getDelimiter();
      try {
         monitor.beginTask("Exporting log entries to txt", entryCount);
         if (includeColumnHeader && needToOutputHeader) {
            String[] columnsToPrint;
            // Example: columns [Time, Msg] with extra lines give the header fields Time, Msg,
            // ExtraLines.
            if (emitExtraLines) {
               columnsToPrint = Arrays.copyOf(columns, columns.length + 1);
               columnsToPrint[columns.length] = EXTRA_LINES_NAME;
            } else {
               columnsToPrint = columns;
            }
            StringBuilder line = new StringBuilder(128);
            for (int i = 0; i < columnsToPrint.length; i++) {
               String field = columnsToPrint[i];
               insertFieldIntoLine(line, field);
               // A delimiter goes between fields and a newline after the last one, e.g. "Time |
               // Msg\n".
               if (i != columnsToPrint.length - 1) {
                  line.append(delimiter);
               } else {
                  line.append("\n");
               }
            }

            writer.write(line.toString());
            needToOutputHeader = false;
         }
         for (int entry = 0; entry < entryCount; entry++) {
            // The cancellation exception is caught below and rethrown with the TXT error prefix.
            if (monitor.isCanceled()) {
               monitor.done();
               throw new LogExportException("Export operation cancelled");
            }
            monitor.worked(1);
            StringBuilder line = new StringBuilder(128);
            String[] values = logAccess.getEntryValues(entry);

            for (int i = 0; i < columns.length; i++) {
               String field = values[i];
               insertFieldIntoLine(line, field);
               // With extra lines, the last column also needs a delimiter because the extra-lines
               // field follows it: "t | m | extra\n".
               if (!emitExtraLines) {
                  if (i != columns.length - 1) {
                     line.append(delimiter);
                  } else {
                     line.append("\n");
                  }
               } else {
                  line.append(delimiter);
               }
            }

            if (emitExtraLines) {
               String extraLines = logAccess.getExtraLines(entry);
               // Goes through the same hook, so the CSV subclass quotes this field too.
               insertFieldIntoLine(line, extraLines);
               line.append("\n");
            }

            writer.write(line.toString());
         }
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to TXT format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }
   }

   /**
    * The default appends the field unchanged; override it to add quoting or escaping.
    */
   protected void insertFieldIntoLine(StringBuilder line, String field) {
      line.append(field);
   }

   /**
    * The default separator is space, bar, space.
    */
   protected String getDelimiter() {
      return " | ";
   }
}
