/*
 * Answers every external entity request with an empty input source and prints a notice each time.
 * The parser never reads referenced files, but XMLEditor can still read the DOCTYPE system ID.
 */
package com.vmware.vide.vxmleditor.editors;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class myEntityResolver implements EntityResolver {

	private String fPath;

	public myEntityResolver() {
	}

	public myEntityResolver(String schemaFile) {
		this.fPath = schemaFile;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// External entities are never loaded; an empty source is returned instead
		System.out.println("Schema file not found... Ignoring..");
		return new InputSource(new StringReader(""));
	}
}
