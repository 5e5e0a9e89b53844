/*
 * Writes entries as a UTF-8 XML document: a logItems root holds one logItem element per entry,
 * with one child element per column. Each child is named after its column, made tag-safe, and its
 * text is the escaped value. start writes the declaration and the opening root, export appends
 * items, and end closes the root, checks for write errors and closes the stream, so each output
 * needs a new start. Failures are logged and rethrown as LogExportException.
 */
package com.vmware.vide.vlogbrowser.core.export;

import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogExportXML implements ILogExport {
   private static final Logger logger = LoggerFactory.getLogger(LogExportXML.class);

   private static final String INDENTION = "  ";
   private static final String INDENTION2 = INDENTION + INDENTION;

   private PrintStream printer = null;
   private IProgressMonitor monitor = null;
   private boolean emitExtraLines = false;

   @Override
   public void start(OutputStream outputStream, IProgressMonitor monitor, boolean emitExtraLines)
         throws LogExportException {
      try {
         // Autoflush is off, and the encoding is fixed to UTF-8 to match the declaration written
         // below.
         printer = new PrintStream(outputStream, false, "UTF-8");
         if (monitor == null) {
            monitor = new NullProgressMonitor();
         }
         this.monitor = monitor;
         this.emitExtraLines = emitExtraLines;
         printer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
         printer.println("<logItems>");
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to XML format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }
   }

   @Override
   public void end() throws LogExportException {
      try {
         printer.println("</logItems>");
         printer.flush();
         // PrintStream swallows IOExceptions and only sets an error flag, so this check is the
         // only way to learn that a write failed.
         boolean failed = printer.checkError();
         // Closed before throwing, so the stream is released even on error.
         printer.close();
         if (failed) {
            // Caught by the handler below and rethrown with the XML error prefix.
            throw new LogExportException("Write error in the XML output stream");
         }
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to XML format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }

   }

   @Override
   public void export(ILogEntryAccessor logAccess) throws LogExportException {
      try {
         String[] columns = logAccess.getColumns();
         int entryCount = logAccess.getEntryCount();

         monitor.beginTask("Exporting current log entries as XML", entryCount);

         // Cancellation is checked before each entry.
         for (int entry = 0; entry < entryCount; entry++) {
            if (monitor.isCanceled()) {
               monitor.done();
               throw new LogExportException("Export operation cancelled");
            }
            monitor.worked(1);
            // Items are indented by two spaces and their fields by four.
            printer.println(INDENTION + "<logItem>");
            String[] values = logAccess.getEntryValues(entry);

            for (int i = 0; i < columns.length; i++) {
               String column = columns[i];
               String field = values[i];
               emitElement(column, field);
            }

            if (emitExtraLines) {
               String extraLines = logAccess.getExtraLines(entry);
               emitElement(EXTRA_LINES_NAME, extraLines);
            }
            printer.println(INDENTION + "</logItem>");
         }
      } catch (Exception e) {
         String errorMessage = "Error while exporting log file to XML format: " + e.getMessage();
         logger.error(errorMessage, e);
         throw new LogExportException(errorMessage, e);
      }
   }

   /**
    * Example: column "Log Level" with value a<b gives <Log_Level>a&lt;b</Log_Level>.
    */
   private void emitElement(String column, String field) {
      column = replaceInvalidCharacters(column);

      // Null and empty values both become a self-closing element such as <Msg/>, so the two look
      // the same in the output.
      if (field == null || field.isEmpty()) {
         printer.println(INDENTION2 + "<" + column + "/>");
      } else {
         String xmlEncodedField = escapeXml(field);
         printer.println(INDENTION2 + "<" + column + ">" + xmlEncodedField + "</" + column + ">");
      }
   }

   /**
    * Only &, < and > are escaped, which is enough for element text. Quotes pass through, so
    * a<b&"c" becomes a&lt;b&amp;"c".
    */
   private static String escapeXml(String field) {
      // Delegates to the limited escaper below.
      return aaronsLimitedeEscapeXml(field);
   }

   /**
    * The builder starts at the input length and grows when escapes lengthen the text.
    */
   private static String aaronsLimitedeEscapeXml(String field) {
      StringBuilder sb = new StringBuilder(field.length());
      int length = field.length();
      for (int i = 0; i < length; i++) {
         char c = field.charAt(i);
         switch (c) {
         case '&':
            sb.append("&amp;");
            break;
         case '<':
            sb.append("&lt;");
            break;
         case '>':
            sb.append("&gt;");
            break;
         default:
            sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Escapes quotes, apostrophes, ampersands and angle brackets, writes newline, carriage return
    * and tab as numeric references, and drops NUL characters; for example, a"b followed by a
    * newline becomes a&quot;b&#xA;.
    */
   public static String googleXmlEscape(String s) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
         char ch = s.charAt(i);
         switch (ch) {
         case '"':
            sb.append("&quot;");
            break;
         case '\'':
            sb.append("&apos;");
            break;
         case '&':
            sb.append("&amp;");
            break;
         case '<':
            sb.append("&lt;");
            break;
         case '>':
            sb.append("&gt;");
            break;
         case '\n':
            sb.append("&#xA;");
            break;
         case '\r':
            sb.append("&#xD;");
            break;
         case '\t':
            sb.append("&#x9;");
            break;
         case '\0':
            break;
         default:
            sb.append(ch);
         }
      }
      return sb.toString();
   }

   /**
    * XML element names cannot start with a digit and may only contain word
    * characters, so replace a leading digit and every non-word character with
    * an underscore.
    */
   private String replaceInvalidCharacters(String tagName) {
      // Only one leading digit is replaced: "2nd-col" becomes "_nd-col" and then "_nd_col".
      // Distinct columns such as "a b" and "a-b" both map to the tag a_b.
      tagName = tagName.replaceFirst("^\\d", "_");
      tagName = tagName.replaceAll("\\W", "_");
      return tagName;
   }

}
