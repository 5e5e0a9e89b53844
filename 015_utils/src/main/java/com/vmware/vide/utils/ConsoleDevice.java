package com.vmware.vide.utils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class wraps System.Console and falls back to reading System.in
 * when no console is available.
 */
public class ConsoleDevice {

   /**
    * Exactly one of console and reader is non-null; the choice is made once, in the constructor.
    */
   private Console console;
   private BufferedReader reader;
   
   /**
    * Constructs console device according to screen & keyboard.
    */
   public ConsoleDevice() {
      // System.console() is null when input or output is redirected, so piped input is read
      // through the fallback reader instead.
      if(System.console() != null) {  // Running on a screen & keyboard.
         console = System.console();
         reader = null;
      } else {  // Running on a stream pipe.
         console = null;
         reader = new BufferedReader(new InputStreamReader(System.in));
      }
   }
   
   /**
    * Reads a line of strings.
    * @return a line of strings.
    * @throws IOException
    */
   public String readLine() throws IOException {
      String line = null;
      if(console != null) {
         // Both branches return null at end of input.
         line = console.readLine();
      } else {
         line = reader.readLine();
      }
      return line;
   }
   
   /**
    * Reads a line of strings without echoing when a console is available.
    * @return A line of strings.
    * @throws IOException 
    */
   public String readPassword() throws IOException {
      String password = null;
      if(console != null) {
         char[] value = console.readPassword();
         if(value != null) {
            password = new String(value);
         }
      } else {
         // Without a console there is no echo control, so the password is read as an ordinary
         // line.
         password = reader.readLine();
      }
      return password;
   }
   
   /**
    * Closes the reader. This function should be at the end of the program to free accessed
    * resources.
    * @throws IOException
    */
   public void close() throws IOException {
      // Only the fallback reader is closed; the Console is left as it is.
      if(reader != null) {
         reader.close();
      }
   }
}
