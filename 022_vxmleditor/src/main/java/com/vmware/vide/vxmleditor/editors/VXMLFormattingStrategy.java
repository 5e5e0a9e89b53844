/*
 * Formats one tag's text, assuming its first and last characters are brackets, by trimming
 * whitespace inside them: "< form >" becomes "<form>" and "</ form >" becomes "</form>".
 */
package com.vmware.vide.vxmleditor.editors;

import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;

public class VXMLFormattingStrategy extends ContextBasedFormattingStrategy {

	public String format(String content, boolean isLineStart,String indentation, int[] positions) {
		
		String contentTagValue = content.substring(1,content.length()-1);
		contentTagValue = "<"+contentTagValue.trim()+">";
		// Closing tags get a second trim, so the space after "/" is removed too.
		if(contentTagValue.startsWith("</")){
			contentTagValue = contentTagValue.substring(2,contentTagValue.length()-1);
			contentTagValue = "</"+contentTagValue.trim()+">";
		}
		return contentTagValue.trim();
	}

}
