package com.vmware.vide.vlogbrowser.core.parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Turns a .sol file (a binary store whose log lines are kept as strings) into a plain log: every
 * run of at least MIN_TEXT printable characters becomes one line.
 */
public class SolFileParser {
   private static final int MIN_TEXT = 4;

   public static void decode(File sol, File outLog) throws Exception {
      byte[] bytes = Files.readAllBytes(sol.toPath());
      try (OutputStream out = Files.newOutputStream(outLog.toPath())) {
         ByteArrayOutputStream run = new ByteArrayOutputStream();
         for (int i = 0; i <= bytes.length; i++) {
            int b = (i < bytes.length) ? (bytes[i] & 0xff) : 0;
            // printable ASCII, tab, or a byte of a UTF-8 sequence
            if ((b >= 0x20 && b != 0x7f) || b == '\t') {
               run.write(b);
            } else {
               writeRun(run, out);
            }
         }
      }
   }

   private static void writeRun(ByteArrayOutputStream run, OutputStream out) throws IOException {
      if (run.size() >= MIN_TEXT) {
         run.writeTo(out);
         out.write('\n');
      }
      run.reset();
   }

   private SolFileParser() {
   }
}
