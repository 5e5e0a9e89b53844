package com.vmware.vide.vxmleditor.editors;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reports problems of the schema itself while it is compiled; a fatal one stops the compile.
 */
public class XSDErrorHandler implements ErrorHandler {

	public void warning(SAXParseException exception) {
		System.err.println("Schema warning: " + exception.getMessage());
	}

	public void error(SAXParseException exception) {
		System.err.println("Schema error: " + exception.getMessage());
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}
}
