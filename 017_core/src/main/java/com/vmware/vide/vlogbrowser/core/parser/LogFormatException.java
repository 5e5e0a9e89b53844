package com.vmware.vide.vlogbrowser.core.parser;

/**
 * A .logx configuration that cannot be read; getLine and getColumn give the place in the XML when
 * known, else -1.
 */
public class LogFormatException extends Exception {
   private static final long serialVersionUID = 1L;

   private final int line;
   private final int column;

   public LogFormatException(String message) {
      this(message, -1, -1, null);
   }

   public LogFormatException(String message, Throwable cause) {
      this(message, -1, -1, cause);
   }

   public LogFormatException(String message, int line, int column, Throwable cause) {
      super(line < 0 ? message : message + " (line " + line + ", column " + column + ")", cause);
      this.line = line;
      this.column = column;
   }

   public int getLine() {
      return line;
   }

   public int getColumn() {
      return column;
   }
}
