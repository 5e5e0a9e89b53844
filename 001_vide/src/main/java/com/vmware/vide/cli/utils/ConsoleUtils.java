package com.vmware.vide.cli.utils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;

/**
 * Utilities for console input/output with ANSI escape character support. 
 */
public class ConsoleUtils {

   /** Escape character string for highlighting */
   public static final String START_HIGHLIGHT_STRING = "\033[7m";
   /** Escape character string for stop highlighting */
   public static final String STOP_HIGHLIGHT_STRING = "\033[m";

   /** Reader kept across calls so that input buffered ahead is not lost between reads */
   private static BufferedReader sharedReader;
   /** Stream the shared reader was created for */
   private static InputStream sharedSource;

   private static synchronized BufferedReader stdinReader(InputStream in) throws IOException {
      if (sharedReader == null || sharedSource != in) {
         sharedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
         sharedSource = in;
      }
      return sharedReader;
   }

   /** Reads single-line console input (terminated by return "\r" or newline "\n")
    * @param promptText question or statement read from the existing console
    * @return the user input as a string
    * @throws IOException
    */
   public static String readString(String promptText) throws IOException {
      String password = null;
      // System.console() is null when input or output is redirected; the stream-based path then
      // takes over.
      Console cons = System.console();

      if (cons != null) {
         cons.writer().append(promptText).flush();
         // Only the console path trims surrounding whitespace; the stream fallback returns the
         // line as typed.
         String line = cons.readLine();
         password = (line == null) ? null : line.trim();
      } else {
         password = readStringFromStream(System.out, System.in, promptText);
      }

      return password;
   }

   /**
    * reads a password from the commandline - prompt a text and suppress output while receiving the password      
    * @param promptText shown text for the password prompt
    * @return the typed password (typically masked since this cannot 'read' the shell commands
    * @throws IOException 
    */
   public static String readPassword(String promptText) throws IOException {
      String password = null;
      Console cons = System.console();

      if (cons != null) {
         // Console.readPassword() disables echoing
         char passwordArray[] = cons.readPassword("[%s]", promptText);
         password = new String(passwordArray);
         // Overwrites the returned array after copying it; the String copy still holds the text.
         Arrays.fill(passwordArray, ' ');
      } else {
         // Using masking console
         EraserThread et = new EraserThread(System.out, promptText);
         Thread mask = new Thread(et);
         mask.start();
         // Blocks until a line terminator; returns null at end of input.
         password = stdinReader(System.in).readLine();

         // stop masking after the user passed the password
         et.stopMasking();
      }
      return password;
   }

   /** internal work method for reading strings from the given input stream, used when
    * no console is available.
    * @param promptText the Text to be shown in the console before reading the values of the input
    * @return the string read from the consoles input
    * @throws IOException on errors reading the sysin streams
    */
   private static String readStringFromStream(PrintStream out, InputStream in, String promptText) throws IOException {

      String value = "";
      out.print(promptText);
      // Input is decoded as UTF-8 whatever the platform charset is.
      Reader reader = stdinReader(in);
      int inValue = -1;

      while ((inValue = reader.read()) != -1) {
         char c = (char) inValue;

         // Reading stops at the first CR or LF. At end of stream, whatever was collected is
         // returned, possibly an empty string.
         if (c == '\r' || c == '\n') {
            // The reader is shared, so the '\n' of a "\r\n" pair must not end the next read.
            if (c == '\r' && reader.ready()) {
               reader.mark(1);
               if (reader.read() != '\n') {
                  reader.reset();
               }
            }
            break;
         } else {
            value += c;
            // The stream path echoes each character itself, since no terminal echo is assumed
            // here.
            out.print(c); // echo character ...
         }

      }

      out.print("\n");
      return value;
   }

   /**
    * Return a string with the matching keywords highlighted(using escape character ANSI highlighting on both ends).
    * @param text The input text that needs to be updated with highlighted matching keywords.
    * @param keywords The list of keywords that need to be highlighted.
    * @return Updated text with matching keywords highlighted
    */
   public static String getEscapeCharHighlightedText(final String text, final String[] keywords){
      // If there are no keywords return the text as is.
      if ((keywords == null) || (keywords.length == 0)) {
         // A null or empty keyword list returns the text unchanged, even if the text is null.
         return text;
      }
      String highlightedText = text;
      for (String keyword : keywords) {
         if(highlightedText.contains(keyword)) {
            // Literal, case-sensitive replacement of every occurrence, applied one keyword at a
            // time in array order.
            highlightedText = highlightedText.replace(keyword, START_HIGHLIGHT_STRING + keyword + STOP_HIGHLIGHT_STRING);
         }
      }

      return highlightedText;

   }

   /**
    * This is a utility class to provide masking the console input
    */
   private static class EraserThread implements Runnable {

      private final PrintStream out;
      // Set before the thread starts so an early stopMasking() is not overwritten
      private volatile boolean threadRunning = true;

      /**
       * @param outputStream the stream used for the prompt and the masking output
       * @param prompt the promt to be output to the stream
       */
      public EraserThread(PrintStream outputStream, String prompt) {
         this.out = outputStream;
         this.out.print(prompt + " ");
      }

      /**
       * @see java.lang.Runnable#run()
       */
      public void run() {
         // stopMasking() runs on another thread; the field is volatile so this loop sees the
         // change.
         while (threadRunning) {
            this.out.print("\b*");
            try {
               // The 1 ms sleep sets how often the masking redraws and keeps the loop from
               // spinning freely.
               Thread.sleep(1);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }

      /**
       * Stops the masking.
       */
      public void stopMasking() {
         this.threadRunning = false;
      }
   }
}
