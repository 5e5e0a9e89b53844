/*
 * Streams each staged file through LineReader, asks the LogFormat whether each line starts an
 * entry, and adds a LogItem when the next entry starts or the file ends. Items keep byte offsets
 * and lengths, not text, so entries are later reread by seeking.
 */
package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.vlogbrowser.core.model.LogDate;
import com.vmware.vide.vlogbrowser.core.model.LogItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Splits the staged files of a log into entries, in file list order, and adds a LogItem per entry
 * to a list. The first line of a file always starts an entry; an entry whose date cannot be read
 * gets the date of the entry before it.
 */
public class LogParser {

   private static boolean loggingEvents = false;

   /**
    * Copy-on-write so listeners can be added or removed while parse iterates.
    */
   private final List<IParserFileListener> listeners = new CopyOnWriteArrayList<IParserFileListener>();

   public LogParser() {
   }

   /**
    * True when the time taken by parsing is to be reported.
    */
   public static boolean isLoggingEvents() {
      return loggingEvents;
   }

   public void addListener(IParserFileListener listener) {
      listeners.add(listener);
   }

   public void removeListener(IParserFileListener listener) {
      listeners.remove(listener);
   }

   /**
    * Parses every staged file of the format into the list. Files that were not staged are
    * skipped.
    */
   public void parse(LogFormat logFormat, List<LogItem> items, IProgressMonitor monitor)
         throws IOException {
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      List<RAFile> files = logFormat.getRandAccFileList();
      monitor.beginTask("Parsing log files", files.size());
      // Shared across files: indexes run from 1 over the whole log, and an undated first entry of
      // a file inherits the previous file's last date.
      long indexNum = 0;
      long lastDate = 0;
      try {
         // Cancellation is checked only between files, never within one.
         for (int fileIndex = 0; fileIndex < files.size() && !monitor.isCanceled(); fileIndex++) {
            String path = files.get(fileIndex).getTargetFilePath(true);
            // An unstaged file is skipped but still counts as worked and still notifies listeners.
            if (path != null) {
               monitor.subTask(files.get(fileIndex).toShortDisplayString());
               try (InputStream in = new FileInputStream(path)) {
                  LineReader reader = new LineReader(in);
                  // -1 means no entry is open, which forces a file's first line to start one.
                  long entryStart = -1;
                  int firstLength = 0;
                  long entryEnd = 0;
                  long entryDate = 0;
                  while (reader.next()) {
                     String line = new String(reader.buf, 0, reader.len, StandardCharsets.UTF_8);
                     Long date = logFormat.parseEntryStart(line);
                     if (entryStart == -1 || date != null) {
                        // Example: lines A, B, C at offsets 0, 2, 4 with only B not a start;
                        // reaching C adds offset 0, first length 1, length 3.
                        if (entryStart != -1) {
                           items.add(new LogItem(fileIndex, entryStart, firstLength,
                                 (int) (entryEnd - entryStart), ++indexNum,
                                 new LogDate(entryDate, logFormat.getDateFormat())));
                        }
                        entryStart = reader.lineStart;
                        firstLength = reader.len;
                        entryDate = (date == null) ? lastDate : date.longValue();
                        lastDate = entryDate;
                     }
                     // Stops before the line ending, so lengths never include a trailing newline.
                     entryEnd = reader.lineStart + reader.len;
                  }
                  // Flushes the file's last entry, so no entry spans two files.
                  if (entryStart != -1) {
                     items.add(new LogItem(fileIndex, entryStart, firstLength,
                           (int) (entryEnd - entryStart), ++indexNum,
                           new LogDate(entryDate, logFormat.getDateFormat())));
                  }
               }
            }
            monitor.worked(1);
            for (IParserFileListener listener : listeners) {
               listener.done(new ParserEvent(fileIndex, files.size()));
            }
         }
      } finally {
         monitor.done();
      }
   }

   /**
    * Reads the lines of a stream with their byte offsets; "\n" and "\r\n" end a line.
    */
   private static class LineReader {
      private final InputStream in;
      private final byte[] chunk = new byte[65536];
      private int chunkPos;
      private int chunkLen;
      private long pos;
      /**
       * Holds the current line and doubles when full, so lines have no length cap.
       */
      byte[] buf = new byte[1024];
      int len;
      long lineStart;

      LineReader(InputStream in) {
         this.in = in;
      }

      boolean next() throws IOException {
         // pos counts every byte consumed, line endings too, so lineStart is a byte offset in the
         // file.
         lineStart = pos;
         len = 0;
         boolean any = false;
         while (true) {
            if (chunkPos == chunkLen) {
               chunkLen = in.read(chunk);
               chunkPos = 0;
               // read gives -1 at the end; chunkLen 0 keeps later calls returning false.
               if (chunkLen <= 0) {
                  chunkLen = 0;
                  break;
               }
            }
            // Set once any byte is consumed: an empty line or a last line without a newline still
            // returns true, but a trailing newline adds no empty line.
            any = true;
            byte b = chunk[chunkPos++];
            pos++;
            if (b == '\n') {
               break;
            }
            if (len == buf.length) {
               byte[] bigger = new byte[buf.length * 2];
               System.arraycopy(buf, 0, bigger, 0, len);
               buf = bigger;
            }
            buf[len++] = b;
         }
         // Strips one carriage return before the newline or at the end of the stream.
         if (len > 0 && buf[len - 1] == '\r') {
            len--;
         }
         return any;
      }
   }
}
