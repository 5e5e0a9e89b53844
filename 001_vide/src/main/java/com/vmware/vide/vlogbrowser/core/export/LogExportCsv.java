/*
 * Turns the text exporter into CSV with a comma delimiter. Every field is quoted and inner quotes
 * are doubled, so a"b becomes "a""b".
 */
package com.vmware.vide.vlogbrowser.core.export;

public class LogExportCsv extends LogExportTxt {
    
   @Override
   protected String getDelimiter() {
      return ",";
   }
   
   @Override
   protected void insertFieldIntoLine(StringBuilder line, String field) {
      line.append("\"");
      line.append(field == null ? "" : field.replace("\"", "\"\""));
      line.append("\"");
   }
}
