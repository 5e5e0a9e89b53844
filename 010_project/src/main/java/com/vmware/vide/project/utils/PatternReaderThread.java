/*
 * Thread that reads an input stream line by line and keeps each line the regex accepts, in input
 * order. With part set, a line is kept if the pattern occurs anywhere in it; otherwise the whole
 * line must match. For example, the pattern "err" keeps the line "an error" only in part mode.
 * Read errors are printed and end the loop, and the reader is always closed.
 */
package com.vmware.vide.project.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternReaderThread extends Thread {
   
   private final InputStream inputStream;
   private List<String> matchedLines;
   private Pattern pattern;
   private boolean part;
   
   public PatternReaderThread(InputStream is, Pattern pattern, boolean part) {
      inputStream = is;
      // Synchronized wrapper, because run appends from this thread while other threads may read
      // through getMatchedLines.
      matchedLines = Collections.synchronizedList(new ArrayList<String>());
      this.pattern = pattern;
      this.part = part;
   }
   
   public void run() {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      try {
         while ((line = reader.readLine()) != null) {
            Matcher m = pattern.matcher(line);
            if (part) {
               if (m.find()) {
                  matchedLines.add(line);
               }
            } else {
               if (m.matches()) {
                  matchedLines.add(line);
               }
            }
         }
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
   
   /**
    * Returns the live list, not a copy, and it can keep growing until run finishes, so join the
    * thread first for the full result.
    */
   public List<String> getMatchedLines() {
      return matchedLines;
   }
   
}
