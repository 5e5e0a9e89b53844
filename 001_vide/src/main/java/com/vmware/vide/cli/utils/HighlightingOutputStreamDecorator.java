package com.vmware.vide.cli.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStreamDecorator to highlight keyword values if needed.
 */
public class HighlightingOutputStreamDecorator extends OutputStream {

   private final OutputStream theDelegate;
   private final String[] keywords;
   private boolean isClosed = false;

   /**
    * Only the initial capacity; the buffer grows for longer lines.
    */
   private final int DEFAULT_BUFFER_LENGTH = 2048;
   /** Contains the text to be highlighted for each line */
   private final StringBuilder buffer = new StringBuilder(DEFAULT_BUFFER_LENGTH);
   /** Raw bytes of the current line, decoded as a whole before highlighting */
   private final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream(DEFAULT_BUFFER_LENGTH);

   /**
    * Constructor, takes the stream to be flushed as delegate parameter
    * @param delegate the other streams.
    * @param keywords the keywords to be highlighted.
    * @throws IllegalArgumentException if the delegate is null.
    */
   public HighlightingOutputStreamDecorator(final OutputStream delegate, final String[] keywords)
         throws IllegalArgumentException {
      super();
      if (delegate == null) {
         throw new IllegalArgumentException("Delegate may not be null");
      }

      this.theDelegate = delegate;
      this.keywords = keywords;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void write(int b) throws IOException {
      if (this.isClosed) {
         // Any write after close() fails.
         throw new IOException("OutputStream is closed");
      }

      synchronized (this) {
         char c = (char) b;
         this.pendingBytes.write(b);
         // Buffering a whole line means a keyword split across several write() calls is still
         // matched.
         if ((c == '\n') || (c == '\r')) {
            // Write each line as whole to highlight the matching keywords in the
            // full text
            writeBuffer();
         }

      }
   }

   /**
    * writes the internal buffer to the delegate stream; callers synchronize on this instance.
    * @throws IOException on exceptions of the delegate stream itself.
    */
   private void writeBuffer() throws IOException {
      // Update the output with matching tokens highlighted
      if (this.pendingBytes.size() > 0) {
         this.buffer.append(this.pendingBytes.toString());
         this.pendingBytes.reset();
      }
      if ((this.buffer == null) || (this.buffer.length() == 0)) {
         return;
      }

      final String stringToPrint = this.buffer.toString();

      // The buffer is cleared before the delegate write, so if that write throws, the line is
      // dropped and not retried.
      this.buffer.delete(0, this.buffer.length()); // cleanup buffer

      final String highlightedText = ConsoleUtils.getEscapeCharHighlightedText(stringToPrint, this.keywords);
      // getBytes() encodes with the platform default charset.
      this.theDelegate.write(highlightedText.getBytes());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void flush() throws IOException {
      synchronized (this) {
         // Write the buffer if any to the output stream.
         writeBuffer();
      }
      // Flushes the delegate outside the lock, after any partial line has been written.
      this.theDelegate.flush();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void close() throws IOException {
      synchronized (this) {
         // Marked closed first so later writes fail. The pending partial line is still written
         // before the delegate closes.
         this.isClosed = true;
         // Pump out the buffer
         writeBuffer();
      }
      this.theDelegate.close();
   }

}
