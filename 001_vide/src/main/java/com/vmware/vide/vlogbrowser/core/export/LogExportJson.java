/*
 * Writes log entries as one JSON document. start opens an object holding a logItems array, each
 * export call appends one object per entry that maps column names to string values, and end closes
 * the array and the object and then flushes. The calls must come in that order, since export and
 * end use the writer and monitor that start sets. Failures are logged and rethrown as
 * LogExportException.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogExportJson implements ILogExport{
   private static final Logger logger = LoggerFactory
         .getLogger(LogExportJson.class);

   private JsonMiniWriter writer = null;
   private IProgressMonitor monitor = null;
   private boolean emitExtraLines = false;
   
   public LogExportJson(){
       
   }
   
   @Override
   public void start(OutputStream out, IProgressMonitor monitor, boolean emitExtraLines)
         throws LogExportException{
      // OutputStreamWriter without a charset uses the platform default encoding, and the buffered
      // output may not reach out until end flushes.
      writer = new JsonMiniWriter(new BufferedWriter(new OutputStreamWriter(out)));
      // A null monitor is replaced here so that later calls need no null checks.
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      this.monitor = monitor;
      this.emitExtraLines = emitExtraLines;
     
      try{ 
        writer.setIndent("    ");//4 spaces
        writer.beginObject();
          writer.name("logItems");// {"logItems" : 
          writer.beginArray();    //logItems : [
      }catch (Exception e) {
         final String msg = "Error while exporting log file to JSON format: "
               + e.getMessage();
         logger.error(msg, e);
         throw new LogExportException(msg, e);
      }
   }

   @Override
   public void end() throws LogExportException {
       String msg = "";
       try{ 
           // The closing tokens must mirror the openers written in start. end flushes but leaves
           // the caller's stream open.
           writer.endArray();//]
           writer.endObject();//}
           writer.flush();
       }catch (Exception e) {
           msg = "Error while exporting log file to JSON format: "
                 + e.getMessage();
           logger.error(msg, e);
           throw new LogExportException(msg, e);
       }
   }

   /**
    * accessor.getColumns() gives the columns to be used for the current table.
    * Each entry is written as one object of the "logItems" array:
    *
    * <pre class="code">
    *      {
    *           "logItems": [
    *               {
    *                   "Level":"INFO",
    *                   "Source":"76:DeviceRuntimeInfoThread",
    *                   "Time":"8387.905747",
    *                   "Component":"DE.DEL",
    *                   "Tracepoint":"1>"
    *     }]</pre>
    *
    * <p/>
    * If emitExtraLines is set, an "ExtraLines" member is added to each object.
    */
   @Override
   public void export(ILogEntryAccessor logEntryAccesor)
         throws LogExportException {
      String[] columns = logEntryAccesor.getColumns();
      
      int count = logEntryAccesor.getEntryCount();
      try {
         monitor.beginTask("Exporting current log entries as JSON", count);

         for (int ri = 0; ri < count; ri++) {
            // Checked before each entry. The thrown exception is caught below and rewrapped with
            // the JSON error prefix, so callers get a LogExportException either way.
            if(monitor.isCanceled()){
                monitor.done();
                throw new LogExportException("Export operation cancelled");
            }
            monitor.worked(1);

            writer.beginObject();
            
            String[] values = logEntryAccesor.getEntryValues(ri);
            
            // values must hold at least columns.length entries. Otherwise the index error is
            // wrapped into a LogExportException, and the current object is left partly written.
            for(int i = 0; i < columns.length; i++){
                String col = columns[i];
                String val = values[i];
                
                writer.name(col);
                writer.value(val);
            }

            // The member name is the literal ExtraLines, the same text as
            // ILogExport.EXTRA_LINES_NAME.
            if (emitExtraLines) {
                String extraLines = logEntryAccesor.getExtraLines(ri);
                writer.name("ExtraLines");
                writer.value(extraLines);
            }
           
            writer.endObject();
         }
      } catch (Exception e) {
         final String msg = "Error while exporting log file to JSON format: "
               + e.getMessage();
         logger.error(msg, e);
         throw new LogExportException(msg, e);
      } finally {
         monitor.done();
      }
   }
}
