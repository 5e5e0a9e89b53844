/*
 * Lazily created singleton that maps an export format to a new exporter. Each createService call
 * returns an unshared object, so the caller owns its start, export and end sequence.
 */
package com.vmware.vide.vlogbrowser.core.export;

public class LogExportFactory {
    private static LogExportFactory instance;
    
    private LogExportFactory(){}
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized LogExportFactory getInstance(){
        if(instance == null){
            instance = new LogExportFactory();
        }
        return instance;
    }
    
    public ILogExport createService(EnumLogExport type){
        ILogExport exporter = null; 
        // A null type throws NullPointerException here, because switching on a null enum does.
        switch(type){
            case XML:
                exporter = new LogExportXML();
                break;
            case TXT:
                exporter = new LogExportTxt();
                break;
            case JSON:
                exporter = new LogExportJson();
                break;
            case CSV:
                exporter = new LogExportCsv();
                break;
            default:
                break;
        }
        return exporter;
    }
}
