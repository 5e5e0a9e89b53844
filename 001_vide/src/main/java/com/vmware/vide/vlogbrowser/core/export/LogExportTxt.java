/*
 * Writes log entries as delimited text, one line per entry, with an optional header row of column
 * names. Subclasses change only the delimiter and how a field is placed in the line. Callers run
 * start, then one or more export calls, then end, which flushes but leaves the stream open. The
 * header is written at most once per start, even across several export calls. Errors are logged
 * and rethrown as LogExportException.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// TODO: Internationalization
public class LogExportTxt implements ILogExport {
    private static final Logger logger = LoggerFactory
            .getLogger(LogExportTxt.class);

    private Writer writer = null;
    private IProgressMonitor monitor = null;
    private boolean emitExtraLines = false;
    
    /**
     * Set by setIncludeColumnHeader. When it is false, no header row is ever written.
     */
    private boolean includeColumnHeader = true;
    
    /**
     * Reset by start and cleared once the header is written, so repeated export calls in one
     * session add only rows.
     */
    private boolean needToOutputHeader = true;
    
    public LogExportTxt(){
    	
    }
    
    public void setIncludeColumnHeader(boolean hasColumnHeader){
    	includeColumnHeader = hasColumnHeader;
    }

    @Override
    public void start(OutputStream out, IProgressMonitor monitor, boolean emitExtraLines)
            throws LogExportException {
        try {
        	needToOutputHeader = true;
            // The writer uses the platform default charset, and data may stay buffered until end
            // flushes.
            writer = new BufferedWriter(new OutputStreamWriter(out));
            if (monitor == null) {
                monitor = new NullProgressMonitor();
            }
            this.monitor = monitor;
            this.emitExtraLines = emitExtraLines;
           
        } catch (Exception e) {
            final String msg = "Error while exporting log file to TXT format: "
                    + e.getMessage();
            logger.error(msg, e);
            throw new LogExportException(msg, e);
        }
    }

    @Override
    public void end()
            throws LogExportException {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (Exception e) {
            final String msg = "Error while exporting log file to TXT format: "
                    + e.getMessage();
            logger.error(msg, e);
            throw new LogExportException(msg, e);
        }
    }

    /**
     * accessor.getColumns() gives the columns to be used for the current table.
     * <p/>
     * If emitExtraLines is set, the extra lines of each entry are written as
     * an additional last field.
     */
    @Override
    public void export(ILogEntryAccessor logEntryAccesor)
            throws LogExportException {
        String[] columns = logEntryAccesor.getColumns();
        int count = logEntryAccesor.getEntryCount();
        String delimiter = getDelimiter();

        try {
            monitor.beginTask("Exporting log entries to txt", count);
            
            if(includeColumnHeader && needToOutputHeader){
            	String[] headerColumns = columns;
               // ExtraLines is added as the last header name when extra lines are emitted, so the
               // header lines up with the data rows.
               if (emitExtraLines) {
               	headerColumns = Arrays.copyOf(columns, columns.length + 1);
               	headerColumns[columns.length] = ILogExport.EXTRA_LINES_NAME;//"ExtraLines"
               }
            	
            	StringBuilder headers = new StringBuilder(128);
            	for(int i = 0; i < headerColumns.length; i++){
            		// Header names also go through insertFieldIntoLine, so the CSV subclass quotes
            		// them like data: "Level","Time".
            		this.insertFieldIntoLine(headers, headerColumns[i]);
            		
            		if (i != headerColumns.length - 1) {
            			headers.append(delimiter);
            		} else {
            			headers.append("\n");
            		}
            	}
            	writer.write(headers.toString());
            	
            	needToOutputHeader = false;
            }
            

            for (int ri = 0; ri < count; ri++) {
                // Checked before each entry. The exception is rewrapped by the catch below, and
                // rows already written stay in the writer.
                if(monitor.isCanceled()){
                    monitor.done();
                    throw new LogExportException("Export operation cancelled");
                }
                monitor.worked(1);

                StringBuilder line = new StringBuilder(128);
                // values must hold at least columns.length entries. Any extra values are ignored.
                String[] values = logEntryAccesor.getEntryValues(ri);
                //add column value for each column
                for (int i = 0; i < columns.length; i++) {
                    insertFieldIntoLine(line, values[i]);
                    
                    // Example with columns Level and Time and values INFO and 12: without extra
                    // lines the row is "INFO | 12" plus a newline. With extra lines E, every
                    // column gets a trailing delimiter and the row is "INFO | 12 | E" plus a
                    // newline.
                    if (emitExtraLines == false) {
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
                    insertFieldIntoLine(line, logEntryAccesor.getExtraLines(ri));
                    line.append("\n");
                }
                writer.write(line.toString());
            }
        } catch (Exception e) {
            final String msg = "Error while exporting log file to TXT format: "
                    + e.getMessage();
            logger.error(msg, e);
            throw new LogExportException(msg, e);
        }
    }
    
    /**
     * by default, nothing need to be changed.
     * 
     * Subclass may need to change the way of insert the values.
     * @param line
     * @param val
     */
    protected void insertFieldIntoLine(StringBuilder line, String val){
        // StringBuilder.append writes a null field as the text "null". The CSV subclass overrides
        // this to write an empty quoted field instead.
        line.append(val);
    }
    
    /**
     * Placed between fields only, never after the last field of a line.
     */
    protected String getDelimiter() {
        return " | ";
    }
}
