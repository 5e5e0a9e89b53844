/*
 * Loads an XML Schema into a small in-memory model of Elem and Type objects. A schema file without
 * an .xsd extension is first translated to XSD with the RELAX NG translation library, into a
 * temporary directory that is deleted afterwards. The superclass parses the file into a DOM, and
 * traverse walks the children of xs:schema through the recursive parse dispatcher. parse creates
 * Elems for declarations and attaches types, attributes, enumerations and facets to the Elem or
 * Type being built. Top-level results accumulate in symbols and attrs, and resolveReferences then
 * links ref names to those declarations by name. parseXml must run before getRootElements, and the
 * lists are never cleared, so each call appends to what earlier calls collected.
 */
package com.vmware.vide.vxmleditor;

import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.InputFormat;
import com.thaiopensource.relaxng.output.LocalOutputDirectory;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.OutputFormat;
import com.thaiopensource.relaxng.translate.Formats;
import com.thaiopensource.util.UriOrFile;
import com.thaiopensource.xml.sax.ErrorHandlerImpl;
import com.vmware.vide.utils.xml.XMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Schema extends XMLParser {
	/**
	 * The directory of the XSD actually parsed; parseXml resets it and xs:include locations are
	 * resolved against it.
	 */
	private String schemafilePathLocation;

/**
 * Models an element, group, attribute or top-level simpleType declaration; ref is filled later by
 * resolveReferences from refName.
 */
public class Elem {
    public String name;
    public String min;
    public String max;
    public String refName;
    public Elem ref;
    public String use;
    public Type   typeDef;
    public String comment;
    public String contextInfomationDescription;
    public String tagType;
    public HashMap<String, String> properties;

    public Elem() {
        properties = new HashMap<String, String>();
    }

    /**
     * Only a literal minOccurs of "0" counts; an absent minOccurs returns false.
     */
    public boolean isOptional() {
         if (min != null && !min.isEmpty()) {
             if (min.equals("0")) return true;
             else return false;
         }
         return false;
    }
    
    public String getName() {
       String tag = name;
       // A ref-only declaration such as <xs:element ref="a"/> yields "a"; the result is never
       // null.
       if (tag == null || tag.isEmpty()) tag = refName;
       if (tag == null) tag = "";
       return tag;
    }
  
    public String getTagType() {
       String tag = tagType;
       // tagType is set only to "group" by xs:group, so other declarations fall back to refName or
       // "".
       if (tag == null || tag.isEmpty()) tag = refName;
       if (tag == null) tag = "";
       return tag;
    }

    
    
    public String getDescription() {
        String tooltip = contextInfomationDescription;
        if(tooltip==null){
           tooltip = "";
        }
        return  tooltip; 
     }

    public String getComment() {
    	String c = comment;
    	// The declaration's own comment wins, then the referenced one's; the result can still be
    	// null.
    	if ((c == null || c.isEmpty()) && ref != null) {
    		c = ref.comment;
    	}
   	
    	return c;
    }
    
    public Type getType() {
        if (typeDef != null) return typeDef;
        // A ref declaration has no inline type, so it borrows the referenced declaration's type.
        if (ref != null) return ref.typeDef;
        return null;
    }

    public boolean isString() {
        Type base = getType();
        // This is an identity comparison: only the shared built-in instance assigned for
        // type="xs:string" matches.
        if (base == myStringType) return true;
        return false;
    }

    public boolean isBoolean() {
        Type base = getType();
        if (base == myBooleanType) return true;
        return false;
    }

    public boolean isArray() {
        // Any non-empty maxOccurs marks an array, whatever its value.
        if (max != null && !max.isEmpty()) return true;
        return false;
    }

    public boolean isBasicType() {
       if (isString() || isBoolean())
           return true;
       else
           return false;
    }
    
    public boolean isEnum() {
        Type t = getType();
        // isEnum is set on a Type when an xs:enumeration is parsed under it.
        if (t != null && t.isEnum)
            return true;
       else
            return false;
    }

    public boolean isRequired() {
        // Only use="required" counts; an absent use returns false.
        if(use != null && use.equals("required"))
            return true;
        else
            return false;
    }

}

/**
 * type holds the XSD tag that created this Type, e.g. "xs:complexType"; elems and attrs are its
 * nested declarations.
 */
public class Type {
    public String type;
    public String name;
    public String content;
    public boolean isString, isBoolean, isEnum;
    public ArrayList<Elem> attrs;
    public ArrayList<Elem> elems;
    public ArrayList<String> values; // enumerated values for a field
    public HashMap<String, String> properties; // facet values such as pattern and length

    public Type() {
        attrs = new ArrayList<Elem>();
        elems = new ArrayList<Elem>();
        values = new ArrayList<String>();
        properties = new HashMap<String, String>();
    }
    
    public boolean isSimple() {
        // This requires type to be non-null; typeNode always sets it, and the constructor sets it
        // for the built-ins.
        if (type.equals("xs:simpleType") ||
            type.equals("xs:simpleContent"))
            return true;
        return false;
    }

    public boolean isComplex() {
        if (type.equals("xs:complexType"))
            return true;
        return false;
    }

    public boolean isMixedModel() {
    	// content becomes "elementOnly" in typeNode when the attribute is absent; the built-in
    	// types leave it null.
    	if (content.equals("mixed"))
            return true;
        return false;
    }



}

    /**
     * Top-level declarations in document order, including those from included schemas, which are
     * appended to the same lists.
     */
    public ArrayList<Elem> symbols;
    public ArrayList<Elem> attrs;
    /**
     * Holds the last XML comment seen; the next elementNode consumes it, so it attaches to exactly
     * one element.
     */
    public String xmlComment;

    /**
     * Shared singletons that every xs:string or xs:boolean declaration points to, which is what
     * lets isString and isBoolean compare by identity.
     */
    public Type myStringType, myBooleanType;
    
    Document myDoc;
    public Schema() {
        symbols = new ArrayList<Elem>();
        attrs = new ArrayList<Elem>();
        
        myStringType = new Type();
        myStringType.isString = true;
        myBooleanType = new Type();
        myBooleanType.isBoolean = true;
        // the built-in types are simple types (Type.isSimple reads this)
        myStringType.type = myBooleanType.type = "xs:simpleType";
    }


   /**
    * Builds an Elem from the node's attributes, then parses each element child with this Elem as
    * parent, so nested types land in el.typeDef. Type names other than xs:string and xs:boolean
    * leave typeDef null.
    */
   public Elem elementNode(Node node, boolean isgroup) {
        Elem el = new Elem();
        if (xmlComment != null && !xmlComment.isEmpty()) {
            el.comment = xmlComment;
            // Cleared so that the same comment is not attached to a later element as well.
            xmlComment = null;
        }

        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            Node attr;
            attr = attrs.getNamedItem("name");
            if (attr != null) el.name = attr.getNodeValue();
            
            if(isgroup)el.tagType = "group";
            attr = attrs.getNamedItem("ref");
            if (attr != null) el.refName = attr.getNodeValue();
            attr = attrs.getNamedItem("minOccurs");
            if (attr != null) el.min = attr.getNodeValue();
            attr = attrs.getNamedItem("maxOccurs");
            if (attr != null) el.max = attr.getNodeValue();
            attr = attrs.getNamedItem("description");
            if (attr != null) el.contextInfomationDescription = attr.getNodeValue();
            
            attr = attrs.getNamedItem("type");
            if (attr != null) {
                String tname = attr.getNodeValue();
                if (tname.equals("xs:string")) el.typeDef = myStringType;
                else if (tname.equals("xs:boolean")) el.typeDef = myBooleanType;
            }
        }

        // traverse child nodes
        NodeList nodes = node.getChildNodes();
        for (int j = 0; j < nodes.getLength(); j++) {
            Node child = nodes.item(j);
            // Only element children are passed on, so text and comments inside the declaration
            // body are never recorded.
            if (child.getNodeType() == Node.ELEMENT_NODE)    
                parse(el, null, child);
        }

        return el;
    }

   /**
    * Works like elementNode but reads use instead of occurrence bounds and leaves the pending
    * xmlComment untouched.
    */
   public Elem attributeNode(Node node) {
        Elem attribute = new Elem();
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            Node attr;
            attr = attrs.getNamedItem("name");
            if (attr != null) attribute.name = attr.getNodeValue();
            attr = attrs.getNamedItem("description");
            if (attr != null) attribute.contextInfomationDescription = attr.getNodeValue();
            attr = attrs.getNamedItem("ref");
            if (attr != null) attribute.refName = attr.getNodeValue();
            
            attr = attrs.getNamedItem("use");
            if (attr != null) attribute.use = attr.getNodeValue();
            
            attr = attrs.getNamedItem("type");
            if (attr != null) {
                String tname = attr.getNodeValue();
                if (tname.equals("xs:string")) attribute.typeDef = myStringType;
                else if (tname.equals("xs:boolean")) attribute.typeDef = myBooleanType;
            }
        }
       // traverse child nodes
       NodeList nodes = node.getChildNodes();
       for (int j = 0; j < nodes.getLength(); j++) {
           Node child = nodes.item(j);
           if (child.getNodeType() == Node.ELEMENT_NODE)    
               parse(attribute, null, child);
       }
       return attribute;
    }
    

    public Type typeNode(Elem parent, Node node, String type) {
        Type typ = new Type();
        typ.type = type; 
        NamedNodeMap attrs = node.getAttributes();
        if(attrs != null) {
        	Node attr = attrs.getNamedItem("name");
            if(attr!=null) 
                typ.name =attr.getNodeValue();
            // content defaults to "elementOnly" only when the node has an attribute map.
            attr = attrs.getNamedItem("content");
            if(attr!=null)
                typ.content = attr.getNodeValue();
            else
                typ.content ="elementOnly";
        }
        return typ;
    }

    /**
     * Reads schemaLocation, resolves it against the current schema directory and traverses the
     * included document, which adds its top-level declarations to symbols and attrs.
     */
    public void parseIncludedSchema(Node child){
        
        String includeFileName =null;
         //parse attributes
            NamedNodeMap attrs = child.getAttributes();
            if (attrs != null) {
                Node attr;
                attr = attrs.getNamedItem("schemaLocation");
                if (attr != null) includeFileName = attr.getNodeValue();
            }
            Document incDocObject = parseIncludeDoc(schemafilePathLocation + "/" + includeFileName);
            if (incDocObject ==null) return  ;
            // traverse also reruns resolveReferences over everything collected so far, so
            // references into the included schema can resolve.
            traverse(incDocObject);
}

    public Document parseIncludeDoc(String includeFilePath) {
     Document includeDoc = null;
     try {
          includeDoc = super.parseXml(includeFilePath);
        } catch (SAXException e) {
            e.printStackTrace();
        }
     if (includeDoc == null) return null;
     return includeDoc;
}


    /**
     * Dispatches on the node's tag. It returns a new Elem only for xs:element, xs:group and a
     * top-level xs:simpleType, and the caller decides where to store it. Every other tag updates
     * the parent, parentType or the schema's lists, and then returns null.
     */
    public Elem parse(Elem parent, Type parentType, Node child) {
        String tag = child.getNodeName();
        
        //parse for included schema
        if (tag == "xs:include") {
            parseIncludedSchema(child);
        } 
        // create a new symbol for an element node
        else if (tag == "xs:element") {
            return elementNode(child, false);
        }else if (tag == "xs:group") {
            return elementNode(child, true);
        }

        // create a type for complex type, choice, simple content and extension nodes
        else if (tag == "xs:complexType" ||
                 tag == "xs:choice" ||
                 tag == "xs:simpleContent" ||
                 tag == "xs:extension") {
            if (parent == null) {
                // A top-level (named) type is no declaration: it is parsed on a holder that is
                // not stored, so it does not become a root symbol.
                parse(new Elem(), null, child);
                return null;
            }
            // The first type-producing child creates typeDef; a later xs:choice or xs:extension
            // reuses it and merges its children, while xs:complexType or xs:simpleContent replaces
            // it. Example: complexType > simpleContent > extension leaves one Type with type
            // "xs:simpleContent".
            if (parent.typeDef == null) {
                parent.typeDef = typeNode(parent, child, tag);
            } else if (tag == "xs:complexType") {
                parent.typeDef = typeNode(parent, child, tag);
            }else if (tag == "xs:simpleContent") {
                parent.typeDef = typeNode(parent, child, tag);
            }

            NodeList nodes = child.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                // Children are parsed with parent.typeDef as parentType, so attributes,
                // enumerations and facets attach to the type.
                Elem el = parse(parent, parent.typeDef, n);
                if(el != null) {
                    parent.typeDef.elems.add(el);
                }
            }
            return null;
        }

        else if (tag == "xs:attribute") {
            Elem attr = attributeNode(child);
            // With no enclosing type the attribute is top-level and goes into the schema-wide
            // attrs list.
            if (parentType == null) attrs.add(attr);
            else parentType.attrs.add(attr);
        }

        else if (tag == "xs:simpleType") {
            if (parent != null) {
                // Example: element > simpleType > restriction > enumeration. This creates the
                // Type, and restriction parses its children against parent.typeDef, so the
                // enumeration values land here.
                parent.typeDef = typeNode(parent, child, tag);
                NodeList nodes = child.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    parse(parent, parentType, n);
                }
                return null;
             } else {
                 // A top-level simpleType becomes a root symbol in its own right.
                 return elementNode(child, false);
             }    
        }

        // create a new symbol for an enumeration node
        else if (tag == "xs:enumeration") {
        	//parse for the attribute and store in value
        	NamedNodeMap attrs = child.getAttributes();
        	if (attrs != null) {
                Node attr;
                attr = attrs.getNamedItem("value");
                if (attr != null) {
                    if (parentType == null) {
                        // An enumeration with no enclosing type is only reported, and its value is
                        // dropped.
                        System.out.println("Null parent type for enumeration " + attr.getNodeValue());
                    }else{
                        parentType.isEnum = true;
                        // Values are kept in document order, duplicates included.
                        parentType.values.add(attr.getNodeValue());
                    }
                }	
            }
        }
        
        //parse child for restriction node
        else if (tag == "xs:restriction" ||
                 tag == "xs:all"||
                 tag == "xs:sequence"||
                 tag == "xs:union") {
            // These containers add no node of their own: their children are parsed straight
            // against the parent's current typeDef.
            NodeList nodes = child.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
               Node n = nodes.item(i);
               Elem el = parse(parent, parent.typeDef, n);
               if(el != null) {
                   parent.typeDef.elems.add(el);
               }
            }
            return null;
        }
            

        else if (tag == "xs:pattern" ||
        		 tag == "xs:maxLength"  ||
                 tag == "xs:length"  ||
        		 tag == "xs:minLength" ) {
            // add to parent
            NamedNodeMap attrs = child.getAttributes();
            if (attrs != null) {
                Node attr;
                attr = attrs.getNamedItem("value");
                if (attr != null) {
                    // Without a type the facet goes onto the Elem itself; a repeated facet
                    // overwrites the earlier value in the map.
                    if (parentType == null) {
                        parent.properties.put(tag, attr.getNodeValue());
                    } else {
                        parentType.properties.put(tag, attr.getNodeValue());
                    }
                }
            }
        }
    
        else if (tag == "#text")
        	return null;
        else if (tag == "#comment") {
            String text = child.getNodeValue();
            if (text == null) return null;
            // The comment is stored for the next element; a second comment before any element
            // replaces the first.
            xmlComment = text;
        } else {
            // Any other tag, such as xs:annotation, is only reported and then skipped.
            System.out.println("Unrecognized tag: " + tag);
        }
  
        return null;
    }

    /**
     * Resolves one level only. A ref declaration copies the comment and description of its target;
     * otherwise only the direct elems and attrs of its own type are linked, and deeper types are
     * not visited.
     */
    public void resolveReferences(Elem e) {
        if (e.refName != null) {
            e.ref = getElementNamed(e.refName);
            if (e.ref == null)
                System.out.println("Unknown reference '" + e.refName + "' in element '" + e.name + "'");
            else {
                e.comment = e.ref.comment;
                e.contextInfomationDescription = e.ref.contextInfomationDescription;
            }
        } 
        else if (e.typeDef != null) {
            Type typ = e.typeDef;
            for (Elem el :  typ.elems) {
               if(el.refName !=null) {
                   el.ref = getElementNamed(el.refName);
                   // An unresolved element reference is reported; an unresolved attribute
                   // reference below is ignored without a message.
                   if(el.ref == null)  
                       System.out.println("Unknown reference '" + el.refName + "' in element '" + el.name + "'");
                   else {
                       el.comment = el.ref.comment;
                       el.contextInfomationDescription = el.ref.contextInfomationDescription;
                   }
               }
            }

            for (Elem at : typ.attrs) {
                if (at.refName != null) {
                    at.ref = getElementNamed(at.refName);
                    if (at.ref != null) {
                        at.comment = at.ref.comment;
                        at.contextInfomationDescription = at.ref.contextInfomationDescription;
                    }
                }  
            }
        }
    }
    
    
    /**
     * Only children of the xs:schema root are parsed. References are then resolved over the whole
     * accumulated symbols and attrs lists, not only the declarations added by this call.
     */
    public void traverse(Document doc) {
        for (int i = 0; i < doc.getChildNodes().getLength(); i++) {
            Node node = doc.getChildNodes().item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String tag = node.getNodeName();
                if (tag.compareTo("xs:schema") == 0) {
                    for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Node child = node.getChildNodes().item(j);
                            Elem el = parse(null, null, child);
                            if(el != null) {
                                symbols.add(el);
                            }
                        }
                    }
                }
            }
        }
        for (Elem e : symbols)
            resolveReferences(e);
        for (Elem e : attrs)
            resolveReferences(e);
    }

    /**
     * This is a linear search on declared names, returning the first match and checking elements
     * before attributes.
     */
    public Elem getElementNamed(String name) {
        for (Elem e : symbols) {
            if (e.name.equals(name))
                return e;
        }
        for (Elem attrElem : attrs){
        	if (attrElem.name.equals(name)){
        		return attrElem;
        	}
        }
        return null;
    }

	public Document parseXml(File file) throws SAXException {
		schemafilePathLocation = null;
		if (file == null) {
			return null;
		}
		File translated = null;
		try {
			// translate to xsd if the schema is not of xsd type
			if (!isXdsSchemaType(file)) {
				//remember the translated file for cleanup later
				file = translated = translateToXsd(file);
				if (file == null) {
					return null;
				}
			}
	
			// set root location of this schema
			schemafilePathLocation = file.getParent();
			// super class parses the xsd
			myDoc = super.parseXml(file);
			if (myDoc == null) {
				return null;
			}
			// traverse and fill up the list
			traverse(myDoc);
		} finally {
				//cleanup the temporary translation if done
				if (translated != null) {
					// Here file is the translated output, so the whole temporary directory
					// containing it is removed.
					cleanupTranslation(file);
				}
				
		}

		return myDoc;
	}

	/**
	 * Parses the schema file
	 * 
	 * @param filename
	 * @return the parsed document
	 * @throws SAXException
	 */
	public Document parseXml(String filename) throws SAXException {
		File file = new File(filename);
		return parseXml(file);
	}

	public Elem[] getRootElements() {
		// The array is a snapshot; later additions to symbols do not appear in it.
		return symbols.toArray(new Elem[symbols.size()]);
	}
	
	private boolean isXdsSchemaType(File file) {
		String extension = (new Path(file.getName())).getFileExtension();
		// The comparison ignores case: "a.XSD" is accepted, while "a.rng" or a name without an
		// extension is not.
		if ("xsd".equalsIgnoreCase(extension)) {
			return true;
		}
		return false;
	}

	/**
	 * The input format is chosen from the file extension, and the XSD output goes into a fresh
	 * temporary directory; every failure path returns null after removing that directory.
	 */
	private File translateToXsd(File file) throws SAXException {
		String outputType = "xsd";
		if (!file.exists()) {
			System.err.println("Schema file not found "
					+ file.getAbsolutePath());
			return null;
		}
		File output = getXsdOutputFile(file);
		if (output == null) {
			System.err.println("Failed to create output file for "
					+ file.getAbsolutePath());
			return null;
		}

		String inputType = getSchemaFileType(file);
		InputFormat inputFormat = Formats.createInputFormat(inputType);
		if (inputFormat == null) {
			System.err.println("Unrecognized input type: " + inputType);
			cleanupTranslation(output);
			return null;
		}

		OutputFormat outputFormat = Formats.createOutputFormat(outputType);
		if (outputFormat == null) {
			System.err.println("Unrecognized output type: " + outputType);
			cleanupTranslation(output);
			return null;
		}

		ErrorHandlerImpl eh = new ErrorHandlerImpl();
		SchemaCollection sc = null;
		try {

			// The schema is loaded from its canonical path as a URI with no extra options.
			sc = inputFormat.load(
					UriOrFile.toUri(file.getCanonicalPath()), new String[0],
					outputType, eh, null);
			OutputDirectory od = new LocalOutputDirectory(sc.getMainUri(),
					output, outputType, "UTF-8", 80, 3);
			outputFormat.output(sc, od, new String[0], inputType.toLowerCase(),
					eh);
		} catch (Exception ex) {
			// On any failure the output directory is deleted; a SAXException is rethrown, while
			// any other exception is printed and yields null.
			cleanupTranslation(output);
			if (ex instanceof SAXException) {
				throw (SAXException) ex;
			}
			System.err.println(ex.getMessage());
			return null;
		}
		return output;
	}

	private File getXsdOutputFile(File file) {
		Path path = new Path(file.getName());
		File result = null;
		try {
			// createTempFile reserves a unique name, which is then deleted and recreated as a
			// directory. The result is named after the input with its extension replaced, e.g.
			// "config.rng" becomes <tmp>/config.xsd, and the file itself is not created here.
			File tempDir = File.createTempFile("translatedXsd", "");
			// generate temporary file name then delete it
			tempDir.delete();
			// create a directory with the name generated above
			tempDir.mkdir();
			result = new File(tempDir.getAbsoluteFile() + File.separator
					+ path.removeFileExtension() + ".xsd");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// return new file with .xsd extension
		return result;
	}

	private String getSchemaFileType(File file) {
		return (new Path(file.getName())).getFileExtension();
	}

	private void cleanupTranslation(File file) {
		File parent = file.getParentFile();
		// The entire parent directory is deleted, so the file must sit alone in its own temporary
		// directory.
		deleteFiles(parent);
	}

	private void deleteFiles(File file) {
		// Nested directories are emptied depth-first before they are deleted.
		for (File f : file.listFiles()) {
			if (f.isDirectory()) {
				deleteFiles(f);
				f.delete();
			} else {
				f.delete();
			}
		}
		file.delete();
	}
}
