/*
 * Builds the outline tree for a document by walking its partitions in order. When the viewer input
 * changes, the document comes from the provider, and each "__xml_tag" and "__xml_text" region is
 * read. An opening tag adds a new Element under the current one, and a closing tag moves back to
 * the parent. The resulting roots are stored for getElements, while getChildren, getParent and
 * hasChildren follow the Element links. Until inputChanged has parsed a document, getElements
 * returns null.
 */
package com.vmware.vide.vxmleditor.editors;

import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.texteditor.IDocumentProvider;

class ContentOutlineScanner implements ITreeContentProvider {
	private Element[] rootElements;
	private IDocumentProvider documentProvider;
	/**
	 * One outline node: its tag text, a display value, a parent link, its child Elements, and the
	 * document range it came from.
	 */
	public class Element {
		private String name;
		private Element parent;


		private Vector children = new Vector();
		/**
		 * Set from the tag region: offset is one past the region start (just after '<'), and
		 * length is the full region length.
		 */
		private int offset;
		private int length;
        private String value;
		public Element(String name) {
			this.name = name;
		}

		public void setName(String name) {
			this.name = name;

		}
		public void setValue(String value) {
			this.value = value;

		}
		 

		public String getValue() {
			return value;
		}
		

		
		public String getName() {
			return name;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public int getOffset() {
			return offset;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public int getLength() {
			return length;
		}

		public Vector getChildren() {
			return children;
		}
		
		/**
		 * Gives "name : value" when a value was found (e.g. "form : main"), otherwise just the
		 * name.
		 */
		public String toString() {
			if(!value.isEmpty())
				return name + " : "+value;
			else
				return name;
		}

		public Element getParent() {
			return parent;
		}
		public void setParent(Element parent) {
			this.parent = parent;

		}
	}
	public ContentOutlineScanner(IDocumentProvider docProvider) {
		documentProvider = docProvider;
	}
	
	public Element[] getrootElements() {
		return rootElements;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if ((newInput != null) && (documentProvider != null)) {
			IDocument document = documentProvider.getDocument(newInput);
			if (document != null) {
				parse(document);
			}
		}
	}
	private void parse(IDocument document) {
		
		// Partitions the whole document; the type strings tested below must match what this
		// document's partitioner assigns.
		ITypedRegion[] region = document.getDocumentPartitioner().
				computePartitioning(0 ,document.getLength());
		Element currentElement = null;
		Vector rootElements=new Vector();
		for(int i=0; i<region.length; i++){

			if(region[i].getType().equals("__xml_tag")) {
				try {
					// Drops the leading '<' but keeps the trailing '>', so a region "<block>" of
					// length 7 gives "block>".
					String tag=document.get(region[i].getOffset()+1, region[i].getLength()-1);
					// A '/' right after '<' marks a closing tag, handled in the else branch.
					if(tag.charAt(0)!='/') {
						 boolean selfClosing = false;
						// A self-closing element is still added as a child, but it does not become
						// the current element, so later tags stay at the same level.
						if(tag.contains("/>")) //This is a self closing tag. Ex: <foo/>
							selfClosing = true;
						StringTokenizer tokenizer = new StringTokenizer(tag,">");
						// The name is everything before the first '>', attributes included; e.g.
						// "field name=\"x\">" gives "field name=\"x\"".
						String tagName=tokenizer.nextToken();
						String value = "";
						while(tokenizer.hasMoreTokens()) {
							value = tokenizer.nextToken();
							// Any later '>'-separated piece that mentions TAG, USE or NAME (in any
							// case) is cut to the text between its first and last double quote.
							if(value.toUpperCase().contains("TAG") || value.toUpperCase().contains("USE") || value.toUpperCase().contains("NAME")){
								value = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
								break;
							}
						}
						// make new element
						Element newElement = new Element(tagName); 
						newElement.setValue(value.trim());  
						newElement.setLength(region[i].getLength()); 
						newElement.setOffset(region[i].getOffset()+1);
						// With no current element, the new one becomes a root and the current
						// element, whether or not it is self-closing.
						if (currentElement == null) { 

							currentElement = newElement; 
							rootElements.add(currentElement); 
						} 
						else { 
							currentElement.getChildren().add(newElement); 
							newElement.setParent(currentElement); 

							if (!selfClosing) { 
								currentElement = newElement; 

							} 
						} 
					}
					else { 
						if (currentElement != null) { 

							// Moving to the parent of a root leaves no current element, so the
							// next opening tag starts a new root.
							currentElement = currentElement.getParent(); 
						}

					}
				} catch (BadLocationException e) {
				}
			}
			else if(region[i].getType().equals("__xml_text")){
				try {
					// Raw text between tags replaces the current element's value, overwriting any
					// value taken from the tag itself.
					String tagValue = document.get(region[i].getOffset(), region[i].getLength());
					if (currentElement != null)
						currentElement.setValue(tagValue);

				} catch (BadLocationException e) {
					e.printStackTrace();
				} 
			}
		}
		// Copies the Vector into a typed array for getElements.
		Object[] tempArray = rootElements.toArray();
		Element[] result = new Element[tempArray.length];
		for(int i=0;i<tempArray.length;i++)
			result[i] = (Element) tempArray[i];
		this.rootElements = result;
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Element) { 
			Element element = (Element) parentElement; 
			return element.getChildren().toArray();
		}
		return null;
	}
	public Object getParent(Object element) {
		if (element instanceof Element) { 
			Element tempElement = (Element) element; 
			return tempElement.getParent(); 

		} 
		return null;
	}
	public boolean hasChildren(Object element) {
		if (element instanceof Element) { 
			Element tempElement = (Element) element; 
			// Lets the tree show an expand arrow only for elements that have children.
			return !tempElement.getChildren().isEmpty(); 

		} 
		return false;
	}
	/**
	 * Ignores the input and returns the roots from the last parse.
	 */
	public Element[] getElements(Object inputElement) {
		return rootElements;
	}
}
