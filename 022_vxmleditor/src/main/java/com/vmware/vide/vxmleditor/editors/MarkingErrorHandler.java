package com.vmware.vide.vxmleditor.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Turns SAX parse errors into problem markers on the file; warnings are ignored.
 */
public class MarkingErrorHandler implements ErrorHandler {
	public IResource file;
	private int charstart;
	private int charend;
	public String editorContents;
	public MarkingErrorHandler(IResource resource, String editorcontents) {
		
		this.file=resource;   
		this.editorContents = editorcontents;
		this.charstart=0;
		this.charend=0;
	}
	/** error
	 * Handle non fatal errors */
	public void error(SAXParseException exception) {
		// Failures are printed rather than rethrown, so the parser can carry on after a
		// recoverable error.
		try {
			handleError(exception,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** Handle fatal errors */
    public void fatalError(SAXParseException exception) {
		try {
			handleError(exception,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }
    
    public void warning(SAXParseException exception) {
    }
    
    /** getLineCharOffsets
     * From the line number and the column number get the characters 
     * at that location */
    public void getLineCharOffsets(int linenumber, int columnNumber) {
    	charstart = -1;
    	try{
    		int offset = 0;
    		// After the loop, offset is the newline just before the requested line. For contents
    		// "a\nbc\nd" and line 3, offset is 4.
    		for(int i=0;i<linenumber-1;i++){
    			offset = editorContents.indexOf('\n',offset+1);
    		}
    		int endofLineIndex = editorContents.indexOf('\n',offset+1);
    		if(endofLineIndex<0)
    			endofLineIndex = editorContents.length();
    		String finalLine = editorContents.substring(offset,endofLineIndex);
    		// Starts at 1 to skip that newline; only spaces are skipped, not tabs. In the example
    		// above, charstart is 5 and charend is 6.
    		for(int j=1;j<finalLine.length();j++){
    			if(finalLine.charAt(j) != ' '){
    				charstart = offset+j;
    				break;
    			}
    		}
    		charend = offset + finalLine.length();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /** handleError
     * Handle the actual error and flag */
    protected void handleError(SAXParseException e,boolean isFatal) {
    	
    	int lineNumber= e.getLineNumber();
    	int columnNumber = e.getColumnNumber();
    	
    	Map map = new HashMap();  
    	
    	//Marker line numbers are one-based, like the parser's
    	MarkerUtilities.setLineNumber(map, lineNumber); 
    	
    	getLineCharOffsets(lineNumber,columnNumber); 
    	// A line of spaces only (such as the empty last line an error at the end of the file
    	// points at) has no character range; the marker then keeps just its line number.
    	if(charstart != -1) {
    		MarkerUtilities.setCharStart(map, charstart);
    		MarkerUtilities.setCharEnd(map, charend);
    	}
    	
    	MarkerUtilities.setMessage(map, e.getMessage());  

    	map.put(IMarker.MESSAGE, e.getMessage());  
	    map.put(IMarker.LOCATION, file.getFullPath().toString());
	    // SEVERITY_ERROR is used for both fatal and non-fatal errors.
	    map.put(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);            
	    
	    try{
	    	MarkerUtilities.createMarker(file,map,IMarker.PROBLEM);
	    }catch(CoreException ee){
	    	ee.printStackTrace();
	    }
    }
}
