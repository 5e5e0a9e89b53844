/*
 * Duplicates every write, flush and close to two streams, primary first. Each finally block makes
 * the secondary call run even when the primary throws, and if the secondary also throws, its
 * exception replaces the primary's.
 */
package com.vmware.vide.logging.output;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decorator for {@link OutputStream} to support having two {@link OutputStream}
 * instances which can each receive the same message.
 *  
 */
public class TeeOutputStream extends OutputStream {
   private OutputStream primary;
   private OutputStream secondary;

   public TeeOutputStream(OutputStream primary, OutputStream secondary) {
      this.primary = primary;
      this.secondary = secondary;
   }

   @Override
   public void close() throws IOException {
      try {
         primary.close();
      } finally {
         secondary.close();
      }
   }

   @Override
   public void flush() throws IOException {
      try {
         primary.flush();
      } finally {
         secondary.flush();
      }
   }

   @Override
   public void write(byte[] b) throws IOException {
      // This overload is forwarded as write(byte[]) on both streams rather than going through
      // OutputStream's default, which calls write(b, 0, b.length).
      try {
         primary.write(b);
      } finally {
         secondary.write(b);
      }
   }

   @Override
   public void write(byte[] b, int offset, int length) throws IOException {
      try {
         primary.write(b, offset, length);
      } finally {
         secondary.write(b, offset, length);
      }
   }

   @Override
   public void write(int b) throws IOException {
      try {
         primary.write(b);
      } finally {
         secondary.write(b);
      }
   }
}
