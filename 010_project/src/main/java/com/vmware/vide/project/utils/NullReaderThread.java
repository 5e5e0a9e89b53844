/*
 * Thread that drains an input stream line by line and discards the text until end of stream, then
 * closes the reader, which also closes the wrapped stream.
 */
package com.vmware.vide.project.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NullReaderThread extends Thread {
   
   private final InputStream inputStream;
   
   public NullReaderThread(InputStream is) {
      inputStream = is;
   }
   
   public void run() {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      try {
         // The loop body is empty because lines are read only to consume them.
         while (reader.readLine() != null) {}
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (reader != null) {
            try {
               reader.close();
            }
            catch (IOException e) {
            }
         }
      }
   }
   
}
