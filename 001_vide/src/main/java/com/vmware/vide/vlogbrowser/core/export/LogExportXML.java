/*
 * Writes log entries as a UTF-8 XML document. start prints the declaration and opens a logItems
 * root, each export call adds one logItem element per entry with a child element for each column,
 * and end closes the root. Column names become element names by replacing characters, and values
 * have their markup characters escaped. Output goes through a PrintStream, so write errors surface
 * only when end checks its error flag. Calls must run start, then export, then end.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.io.OutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class LogExportXML implements ILogExport {
        
    private static final Logger logger = LoggerFactory
            .getLogger(LogExportXML.class);
    /**
     * Two spaces indent each logItem, and four spaces indent its children.
     */
    private static final String INDENTION = "  ";
    private static final String INDENTION2 = INDENTION + INDENTION;

    private PrintStream printer = null;
    private IProgressMonitor monitor = null;
    private boolean emitExtraLines = false;

    public LogExportXML() {
    	
    }

    @Override
    public void start(OutputStream out, IProgressMonitor monitor, boolean emitExtraLines)
            throws LogExportException
    {
        try {
            // PrintStream never throws IOException. Write errors only set its error flag, which
            // end() checks.
            this.printer = new PrintStream(out, false, "UTF-8");
            if (monitor == null) {
                monitor = new NullProgressMonitor();
            }
            this.monitor = monitor;
            this.emitExtraLines = emitExtraLines;
            
            // The declared encoding matches the UTF-8 charset given to the PrintStream.
            printer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
            printer.println("<logItems>");

        } catch (Exception e) {
            final String msg = "Error while exporting log file to XML format: "
                    + e.getMessage();
            logger.error(msg, e);
            throw new LogExportException(msg, e);
        }
    }

    @Override
    public void end()
            throws LogExportException {
        try{
            // The closing tag is written before the flush and the error check, so a failure while
            // writing it is still detected.
            printer.println("</logItems>");
            printer.flush();
            boolean failed = printer.checkError();
            // Closing the PrintStream also closes the caller's stream, whereas the text and JSON
            // exporters only flush it.
            printer.close();
            if (failed) {
                // This exception is caught just below and rewrapped, so callers see it behind the
                // XML error prefix.
                throw new LogExportException("Write error in the XML output stream");
            }
        } catch (Exception e) {
            final String msg = "Error while exporting log file to XML format: "
                    + e.getMessage();
            logger.error(msg, e);
            throw new LogExportException(msg, e);
        }
    }
     
    /**
     * accessor.getColumns() gives the columns to be used for the current table.
     * Each entry is written as a logItem element:
     *
     * <xml>
     *    <logItem>
     *          <Level>TRACE</Level>
     *          <Component>SVI</Component>
     *          <Source>Thread-4            TCProtocol:305</Source>
     *          <Time>175</Time>
     *          <Tracepoint>2></Tracepoint>
     *          <LogContent>...</LogContent>
     *          <ExtraLines>--- Extra Lines --- detected</ExtraLines>
     *    </logItem>
     *    ...
     * </xml>
     */
    @Override
    public void export(ILogEntryAccessor accessor) throws LogExportException{
        try{
            String[] columns = accessor.getColumns();
            int count = accessor.getEntryCount();
            // These calls run inside the try, so accessor failures are also wrapped as
            // LogExportException.
            monitor.beginTask("Exporting current log entries as XML", count);
            
            for(int ri = 0; ri < count; ri++){
                // Checked before each entry. Any logItem elements already printed stay in the
                // output.
                if(monitor.isCanceled()){
                    monitor.done();
                    throw new LogExportException("Export operation cancelled");
                }
                monitor.worked(1);
                
                printer.println(INDENTION + "<logItem>");
                String[] values = accessor.getEntryValues(ri);
                
                // Each column becomes one child element, so values needs at least columns.length
                // entries.
                for(int i = 0; i < columns.length; i++){
                    String col = columns[i];
                    String val = values[i];
                    emitElement(col, val);
                }
              
                if (emitExtraLines) {
                     String extraLines = accessor.getExtraLines(ri);
                     emitElement(ILogExport.EXTRA_LINES_NAME, extraLines);
                }         
                printer.println(INDENTION + "</logItem>");
            }
        }catch(Exception e){
            final String msg = "Error while exporting log file to XML format: "
                    + e.getMessage();
            logger.error(msg, e);
            throw new LogExportException(msg, e);
        }
    }

    /**
     * Example: key Time with a null or empty value prints four spaces and then <Time/>. With the
     * value a<b it prints <Time>a&lt;b</Time>.
     */
    private void emitElement(String key, String value) {
        // Only the element name is sanitized, and the same cleaned key is used for both the
        // opening and the closing tag.
        key = replaceInvalidCharacters(key);
        if (value == null || value.isEmpty()) {
            printer.println(INDENTION2 + "<" + key + "/>");
        } else {
            String escapedVal = escapeXml(value);
            printer.println(INDENTION2 + "<" + key + ">" + escapedVal
                      + "</" + key + ">");
        }
    }

    private static String escapeXml(String str){
       return aaronsLimitedeEscapeXml(str);
    }
   
    /**
     * Only <, > and & are replaced. Every other character, including quotes and line breaks, is
     * copied as is.
     */
    private static String aaronsLimitedeEscapeXml(String str){
       // quick and dirty replacement.  Limited behavior,
       // but 'Good Enough' for taking an aribrary string
       // and making it xml appropriate.
       StringBuilder buf = new StringBuilder(str.length());
       int index;
       for(index=0;index<str.length();index++){
           char chr = str.charAt(index);
           switch(chr){
           case '<':
               buf.append("&lt;");
               break;
           case '>':
               buf.append("&gt;");
               break;
           case '&':
               buf.append("&amp;");
               break;
           default:
               buf.append(chr);
               break;
           }
       }
       return buf.toString();
    }
   
    /*
     * Full XML escaping, also for quotes, apostrophes and line breaks;
     * NUL characters are dropped.
     */
    public static String googleXmlEscape(String str){
       StringBuilder sb = new StringBuilder();
       char ch;
       for(int i = 0; i < str.length() ; i++){
          ch = str.charAt(i);
          switch(ch) {
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '&': sb.append("&amp;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&apos;"); break;
          case '\0': break;
          case '\n': sb.append("&#xA;"); break;
          case '\r': sb.append("&#xD;"); break;
          case '\t': sb.append("&#x9;"); break;
          default:
             sb.append(ch);
          }
       }
       return sb.toString();
    }

     private String replaceInvalidCharacters(String name) {
        // A leading digit becomes an underscore, and then every non-word character does too: "1st
        // Col" gives "_st_Col", and "Log-Content" gives "Log_Content".
        name = name.replaceFirst("^\\d", "_");
        name = name.replaceAll("\\W", "_");
        return name;
     }
}
