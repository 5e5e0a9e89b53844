/*
 * Offers tag and attribute completions drawn from a schema. computeCompletionProposals loads the
 * Schema from XsdFileName on first use, then takes the text before the caret and isolates the word
 * being typed. createTagStack then lists the tags still open, after removeCommentedCode. A word
 * starting with '<' gets the innermost open tag's child elements; otherwise it gets that tag's
 * attributes. With no known enclosing type, the schema's symbols are offered. Because the schema
 * is loaded only while XMLschema is null, a later setSchemafile takes effect only once
 * initializeSchemaObject runs again.
 */
package com.vmware.vide.vxmleditor.editors;

import com.vmware.vide.vxmleditor.Schema;

import java.util.Stack;
import java.util.Vector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.xml.sax.SAXException;

public class TagContentAssistProcessor implements
IContentAssistProcessor {

	Schema XMLschema;
	private Object XsdFileName;
	/**
	 * Comment delimiters whose contents are cut out before open tags are counted.
	 */
	private String commentStartTag = "<!--";
	private String commentEndTag = "-->";
	// Cater to words within tags.
	public static final char[] ALL = new char[] { 'a', 'b', 'c', 'd', 'e',
		'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
		'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', ' ' };

	public TagContentAssistProcessor(String XSDFile) {
		this.XsdFileName = XSDFile;
	}

	public void setSchemafile(Object schemaFileName) {
		this.XsdFileName = schemaFileName;

	}

	/** initalizeSchemaObject()
	 * Parse the schema and create a schema object
	 */
	public void initializeSchemaObject() {
		// A new Schema replaces any earlier one. If parsing throws, XMLschema stays non-null, so
		// later requests do not retry the load.
		XMLschema = new Schema();
		try {
			XMLschema.parseXml(XsdFileName);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/** getArrayofStrings
	 * Given the list of all vxml tags get the tags 
	 * which are matching the auto completion criteria
	 * Returns a block of proposals
	 */
	public ICompletionProposal[] getArrayofStrings(Schema.Elem[] XSDvalues,
			int replacementOffset, int replacementLength,
			String tagvalue,
			boolean isElement) {

		Vector<ICompletionProposal> values = new Vector<ICompletionProposal>();
		for(int i=0;i<XSDvalues.length;i++){
			// Prefix match ignoring case; an empty tagvalue matches every non-null entry.
			if((XSDvalues[i] != null) && (XSDvalues[i].getName().toLowerCase().startsWith(tagvalue.toLowerCase()))){
				if(isElement) {
					// A "group" entry is never offered itself; the elements of its type are
					// expanded recursively with the same prefix. A group name with no known type
					// adds nothing.
					if((XSDvalues[i].getTagType().equalsIgnoreCase("group"))){
						Schema.Type typ = getTypeOf(XSDvalues[i].getName());
						if(typ != null) {
							Schema.Elem[] groupElements = new Schema.Elem[typ.elems.size()];
							groupElements = typ.elems.toArray(groupElements);
							ICompletionProposal[] compArray = getArrayofStrings(groupElements, 
									replacementOffset,replacementLength,
									tagvalue,
									isElement);
							for(int j=0;j<compArray.length;j++){
								values.add(compArray[j]);
							}
						}
					}
					else {
						// The proposal inserts an open and close pair, with the caret just after
						// the opening tag: "prompt" gives "<prompt></prompt>" with the cursor at
						// 8.
						values.add(new CompletionProposal(
								"<"+XSDvalues[i].getName()+"></"+XSDvalues[i].getName()+">",
								replacementOffset,
								replacementLength,XSDvalues[i].getName().length() + 2,
								null,
								"<"+XSDvalues[i].getName()+">",
								null,
								XSDvalues[i].getDescription()));}
				}
				else {
					// The proposal inserts an attribute with the caret inside the quotes: "id"
					// gives id="" with the cursor at 4.
					values.add(new CompletionProposal(
							XSDvalues[i].getName()+"=\"\"",
							replacementOffset,
							replacementLength,
							XSDvalues[i].getName().length() + 2,
							null,
							XSDvalues[i].getName(),
							null,
							XSDvalues[i].getDescription()));
				}
			}
		}
		ICompletionProposal proposals[]= new ICompletionProposal[values.size()];
		return values.toArray(proposals);
	}	
	



	public boolean isElement(String text, int offset){
		if(text.length()==0)
			return false;
		if(text.charAt(0)=='<')
			return true;
		return false;
	}

	//Schema Object helper functions
	/** getTypeOf
	 * Using the set of symbols get the types for the passes symbol
	 */
	public Schema.Type getTypeOf(String s) {
		if (s != null) {
			for (int i = 0; i < XMLschema.symbols.size(); i++) {
				// The first symbol whose name matches, ignoring case, decides the type.
				if (XMLschema.symbols.get(i).getName().equalsIgnoreCase(s)) {
					return XMLschema.symbols.get(i).getType();
				}
			}
			return null;
		} else
			return null;
	}


	
	/** getexactTagReference
	 * Picks out the exact tag 
	 */
	public String getexactTagReference(String tag){
		// Keeps only the text after the last '>', e.g. "<a><b" becomes "<b".
		int endtagIndex = tag.indexOf('>'); 
		
		while(endtagIndex > -1) { 
		
			tag = tag.substring(endtagIndex+1, tag.length()); 
			
			endtagIndex = tag.indexOf('>'); 
		}
		return tag;
	}

	
	  /** computeCompletionProposals
	   * Compute the proposals using all the above methods
	   */
	  public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		try {

		    if (XMLschema == null)
			    initializeSchemaObject();
			//Get the text and start the Auto Completer				  		
		    Stack<String> tagStack;
		    String text = viewer.getDocument().get(0, offset);
		    String tagValue="";
		    boolean isElement=false;
		    // The word starts after the last space, or at 0 when there is none.
		    int replacementOffset =text.lastIndexOf(' ')+1;
		    tagValue = text.substring(text.lastIndexOf(' ')+1 ,offset);
		    if(tagValue.length()>0) {
		    		//Look for new line characters
		    		int indexofNewline = tagValue.lastIndexOf('\n');
		    		// A line break inside the word restarts it after the newline; that newline is
		    		// also the last one in text, so both offsets agree.
		    		if(indexofNewline>-1){
		    			tagValue = tagValue.substring(indexofNewline+1, tagValue.length());
		    			replacementOffset = text.lastIndexOf('\n') + 1;
		    		}
		    		
		    		//Check if already a completion proposal has been selected.
		    		int endtagIndex = tagValue.indexOf('>'); 
		    		// Skips past tags typed without spaces: "<form><fi" leaves "<fi", and
		    		// replacementOffset moves forward 6.
		    		while(endtagIndex > -1) { 
		    			replacementOffset += endtagIndex+1;
		    			tagValue = tagValue.substring(endtagIndex+1, tagValue.length()); 
		    			endtagIndex = tagValue.indexOf('>'); 
		    			}
		    		// Only a word starting with '<' asks for element proposals; anything else asks
		    		// for attributes.
		    		isElement =  (isElement(tagValue, offset)); 
		    		}

		    
		    if(isElement) {
		    	// Cuts off the half-typed tag so createTagStack does not count it as open.
		    	text = text.substring(0,text.lastIndexOf('<'));                        
		    }
		    tagStack = createTagStack(text);		    		    
		    ICompletionProposal[] values = null;
		    Schema.Type typ = null;
			  /*Get the last tag that needs to be considered*/
		    if (tagStack.size() != 0)
			    typ = getTypeOf(tagStack.peek());
		    // The innermost open tag, looked up in the schema, decides what may follow.
		    if (typ != null) {
			    Schema.Elem[] elements = new Schema.Elem[typ.elems.size()];
			    if(isElement) {
				    // The prefix drops the '<', but the replacement covers the whole word, since
				    // element proposals supply their own '<'.
				    values = (getArrayofStrings( typ.elems.toArray(elements),
						replacementOffset,tagValue.length(),
						tagValue.substring(1, tagValue.length()),isElement));
				    
			    } else { 
				    // Any null array slots are skipped by getArrayofStrings.
				    values = (getArrayofStrings( typ.attrs.toArray(elements),
						replacementOffset,tagValue.length(),tagValue.toString(),isElement));
				    
			    }
			    
		    } else { //User could be writing a root tag
			    // Offers all schema symbols. An empty word is treated as an element request, so
			    // full tag pairs are proposed; a non-empty word loses its first character before
			    // matching.
			    Schema.Elem[] rootSymbols = new Schema.Elem[this.XMLschema.symbols.size()];
			    values = (getArrayofStrings(
					XMLschema.symbols.toArray(rootSymbols),
					replacementOffset,tagValue.length(),
					tagValue.length() > 0 ? tagValue.substring(1 ,tagValue.length()) : tagValue,
					isElement || tagValue.length() == 0));
		    }
		    
		    return values;
		} catch (BadLocationException e) {
		    e.printStackTrace();
		}
		return null;
		}
	
	/** removeCommented Code
	 * Remove any code which is commented
	 */
	public String removeCommentedCode(String text) {
		// Cuts each comment with its delimiters, e.g. "a<!--x-->b" becomes "ab".
		int commentStartIndex = text.indexOf(commentStartTag);
		while(commentStartIndex > -1) {
			int commentendIndex = text.indexOf(commentEndTag,commentStartIndex); 
			if(commentendIndex < 0) {
				// An unclosed comment runs to the end of the text
				text = text.substring(0, commentStartIndex);
				break;
			}
			text = text.substring(0, commentStartIndex) + text.substring(commentendIndex + commentEndTag.length(), text.length());
			commentStartIndex = text.indexOf(commentStartTag);
		}
		return text;
	}
	
	
	/** createTagStack
	 * parse the text and create a stack using the open and close tags
	 */
	private Stack<String> createTagStack(String text) {
		// Check for commented code
		text = removeCommentedCode(text);
		int startTag = text.indexOf('<'); 
		Stack<String> stack = new Stack<String>();


		while(startTag>-1) {
			boolean validTagEnd = false;
			// The tag text runs to the next '>', or to the end of the text when there is none.
			int endofTagIndex =	text.indexOf('>', startTag+1);  
			String tag="";
			if(endofTagIndex>0)
				tag = text.substring(startTag+1, endofTagIndex);	   
			else
				tag = text.substring(startTag+1, text.length());
			
			// Any '/' marks a closing or self-closing tag, which is never pushed.
			if (tag.contains("/"))	
				validTagEnd = true;
			//Keep only the tag name when attributes follow it.
		    /*Eg: <vxml version="2.1"> gives vxml*/
			int spaceIndex= tag.indexOf(' ');
			// Keeps only the name, and moves endofTagIndex to the space so the next '<' search
			// starts there.
			if(spaceIndex > 0){
				endofTagIndex = (startTag+1 + spaceIndex);
				tag = text.substring(startTag+1, endofTagIndex);	
			}
			//Trim the tag
			tag = tag.trim();
			// A closing tag pops the top name without checking it. Tags with '?', '!' or '/', and
			// empty ones, are not pushed. For "<vxml><form><block/>" the stack holds vxml and
			// form.
			if (stack.size() != 0) {
				if (tag.startsWith("/")) {
					stack.pop();
				} else if (!(tag.contains("/") || tag.contains("?") || tag
						.contains("!"))
						&& !(tag.length() == 0)
						&& !validTagEnd) 
					stack.push(tag.substring(0,tag.length()));
			} else if (!(tag.contains("/") || tag.contains("?") || tag
					.contains("!"))
					&& !(tag.length() == 0)
					&& !validTagEnd) 
				stack.push(tag.substring(0,tag.length()));
			// With no '>' and no space, endofTagIndex is -1, which ends the loop.
			if(endofTagIndex > 0){
				startTag = text.indexOf('<', endofTagIndex);
			}
			else{
				startTag = endofTagIndex;
			}
		}
		return stack;
		}

	/**
	 * Every lowercase letter and the space trigger proposals automatically.
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
	    return ALL;
	}

	public char[] getContextInformationAutoActivationCharacters() {
	    return null;
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer,
		int documentOffset) {
	    return null;
	}

	public String getErrorMessage() {
	    return "Error";
	}

	public IContextInformationValidator getContextInformationValidator() {
	    return null;
	}

}
