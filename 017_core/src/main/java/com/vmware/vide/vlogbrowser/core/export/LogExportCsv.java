/*
 * Text exporter variant that uses commas and quotes every field, header included: a"b becomes
 * "a""b", and null becomes "".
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
