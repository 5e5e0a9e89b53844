/*
 * Implements ILogger with bodies that do nothing, so any code that needs a logger can be given one
 * that drops every message and ignores every call that would configure output, level or
 * destination.
 */
package com.vmware.vide.rse.ui.views;

import org.eclipse.sequoyah.vnc.utilities.logger.ILogger;

public class NullLogger implements ILogger  {

    @Override
   public void log(Object message) {
        
    }

    @Override
    public void log(Object message, Object cause) {
        
    } 
    
    @Override
    public  void log(Object message1, Object message2, Object message3) {
    }

    @Override
    public void debug(Object message) {
    }

    @Override
    public void info(Object message) {
    }

    @Override
    public void warn(Object message) {
    }

    @Override
    public void error(Object message) {
    	
    }

    @Override
    public void error(Object message, Object cause) {
    	
    }

    @Override
    public void fatal(Object message) {
    }

    @Override
    public void setLogToConsole() {
        
    }

    @Override
    public void setLogToFile(String logSpec) {
        
    }

    @Override
    public void setLogToFile(String logSpec, String property) {
        
    }

    @Override
    public void setLogToHTMLFile(String logSpec) {
        
    }

    @Override
    public void setLevel(Object property) {
        
    }

    @Override
    public void configureLogger(Object logSpec) {
        
    }

	@Override
	public  Object getCurrentLevel() {
		// No level is ever stored, so the level is always reported as null and callers reading it
		// must allow for that.
		return null;
	}

}
