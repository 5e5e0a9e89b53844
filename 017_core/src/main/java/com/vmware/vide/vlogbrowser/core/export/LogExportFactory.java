/*
 * Lazily created singleton that maps each export format to a fresh exporter instance, so callers
 * never share writer state between exports.
 */
package com.vmware.vide.vlogbrowser.core.export;

public class LogExportFactory {

   private static LogExportFactory instance;

   private LogExportFactory() {
   }

   public synchronized static LogExportFactory getInstance() {
      if (instance == null) {
         instance = new LogExportFactory();
      }
      return instance;
   }

   /**
    * Create a log export service
    *
    * @param type
    * @return
    */
   public ILogExport createService(EnumLogExport type) {
      // A null type throws NullPointerException here; each of the four constants has its own case.
      switch (type) {
      case XML:
         return new LogExportXML();
      case TXT:
         return new LogExportTxt();
      case JSON:
         return new LogExportJson();
      case CSV:
         return new LogExportCsv();
      default:
         return null;
      }
   }
}
