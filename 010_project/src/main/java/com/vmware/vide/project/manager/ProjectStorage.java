/*
 * Keeps per-project properties, grouped into sections, in a .vmwbproject XML file at the project
 * root. The root element vmwbproperties holds one child element per section id, and each of those
 * holds property elements with key and value attributes. StorageDocument parses the file into
 * StorageSection objects that mirror the properties in maps and keep their DOM nodes. A write
 * therefore updates the map and the DOM together, then serializes the whole document back to the
 * file. As a resource change listener, it reloads the file when a change delta contains it while
 * the project is open.
 */
package com.vmware.vide.project.manager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectStorage implements IResourceChangeListener {
	private static final String STORE_FILE_NAME = ".vmwbproject";
	private volatile IProject project;
	private volatile IFile xmlfile;
	private StorageDocument storagedoc;

	/**
	 * The file is resolved to its raw filesystem location. With a null project or no location, no
	 * StorageDocument exists: reads return empty maps, writes return false, and isStorageValid is
	 * false.
	 */
	public ProjectStorage(IProject project) {
		super();
		this.project = project;

		if (project != null) {
			xmlfile = project.getFile(STORE_FILE_NAME);
			IPath path = xmlfile.getRawLocation();
			if (path != null) {
				// Constructing the document parses the file straight away.
				storagedoc = new StorageDocument(path.toFile());
			}
		}
	}

	/**
	 * A missing file still counts as valid, because loading then creates an empty document holding
	 * only the root element.
	 */
	public boolean isStorageValid() {
		if (storagedoc != null && storagedoc.isStorageDocumentValid()) {
			return true;
		}
		return false;
	}

	public boolean hasproperties() {
		if (storagedoc != null && storagedoc.hasProperties()) {
			return true;
		}
		return false;
	}

	/**
	 * Deltas that do not contain the storage file are ignored; any change to that file reloads it
	 * in full.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (!project.isOpen()) {
			return;
		}
		IResourceDelta eventDelta = event.getDelta();
		if (eventDelta != null) {
			IResourceDelta delta = eventDelta.findMember(xmlfile.getFullPath());
			if (delta != null) {
				storagedoc.refresh();
			}
		}
	}

	public Map<String, String> getAllProperties(IProject project,
			String sectionid) {
		return storagedoc == null ? new HashMap<String, String>() : storagedoc
				.getAllProperties(sectionid);
	}

	public boolean putProperties(IProject project, String sectionid,
			Map<String, String> properties, boolean overwrite) {
		return storagedoc == null ? false : storagedoc.putProperties(sectionid,
				properties, overwrite);
	}

	/**
	 * Mirrors one section element: properties holds the key/value strings and propertynodes the
	 * property element for each key, so edits can be applied to the DOM in place.
	 */
	private class StorageSection {
		private final String TAG_PROPERTY = "property";
		private final String ATTRIBUTE_KEY = "key";
		private final String ATTRIBUTE_VALUE = "value";
		private Node sectionnode;
		private Map<String, String> properties;
		private Map<String, Node> propertynodes;

		public StorageSection(Node node) {
			super();
			this.sectionnode = node;
			this.properties = new HashMap<String, String>();
			this.propertynodes = new HashMap<String, Node>();
		}

		public boolean hasProperties() {
			if (properties.size() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the live map, not a copy; changes made through it reach neither the DOM nor the
		 * file.
		 */
		public Map<String, String> getAllProperties() {
			return properties;
		}

		/**
		 * An unchanged value is skipped for each entry, and so is an existing key when overwrite
		 * is false. Otherwise the map is updated and the value attribute of the key's element is
		 * rewritten. A stored node without attributes is removed, and a new element is appended at
		 * the end of the section. Example: with {a=1}, putting {a=2, b=3} with overwrite false
		 * keeps a=1 and appends a property element for b=3.
		 */
		public boolean putProperties(Document doc,
				Map<String, String> props, boolean overwrite) {
			Iterator<String> it = props.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = props.get(key);
				// add new property or overwrite exist property if allowed
				if ((properties.containsKey(key) && properties.get(key).equals(
						value))
						|| (properties.containsKey(key) && !overwrite)) {
					continue;
				} else {
					properties.put(key, value);
					// update property node
					Node node = propertynodes.get(key);
					// Only element nodes carry an attribute map, so any other node stored for the
					// key is treated as malformed.
					if (node != null && node.getAttributes() != null) {
						Node valuenode = node.getAttributes().getNamedItem(
								ATTRIBUTE_VALUE);
						valuenode.setNodeValue(value);
						continue;
					} else if (node != null) {
						// node with wrong format will be removed.
						sectionnode.removeChild(node);
					}
					Element element = doc.createElement(TAG_PROPERTY);
					sectionnode.appendChild(element);
					element.setAttribute(ATTRIBUTE_KEY, key);
					element.setAttribute(ATTRIBUTE_VALUE, value);
					propertynodes.put(key, element);
				}
			}
			return true;
		}

		/**
		 * Rebinds the section to the given element and rebuilds propertynodes from its property
		 * children. The properties map is not cleared, so keys already held stay even if the new
		 * element lacks them. Entries with a missing or empty key or value are ignored, and for
		 * duplicate keys the later one wins.
		 */
		public void setProperties(Node xmlnode) {
			sectionnode = xmlnode;
			propertynodes.clear();
			NodeList childnodes = xmlnode.getChildNodes();
			if (childnodes == null || childnodes.getLength() == 0) {
				return;
			}
			for (int i = 0; i < childnodes.getLength(); i++) {
				Node childnode = childnodes.item(i);
				if (childnode.getNodeName().equals(TAG_PROPERTY)) {
					NamedNodeMap attributes = childnode.getAttributes();
					if (attributes == null) {
						continue;
					}
					Node namenode = attributes.getNamedItem(ATTRIBUTE_KEY);
					String name = namenode != null ? namenode.getNodeValue()
							: "";
					Node valuenode = attributes.getNamedItem(ATTRIBUTE_VALUE);
					String value = valuenode != null ? valuenode.getNodeValue()
							: "";
					if (!name.isEmpty() && !value.isEmpty()) {
						properties.put(name, value);
						propertynodes.put(name, childnode);
					}
				}
			}
		}

	}

	/**
	 * Owns the parsed DOM and the section map keyed by element name. Reads, writes, loading and
	 * saving synchronize on this object.
	 */
	private class StorageDocument {
		private final String TAG_ROOT = "vmwbproperties";
		File storagefile;
		Document document;
		private Map<String, StorageSection> sections;

		public StorageDocument(File file) {
			super();
			this.storagefile = file;
			this.sections = new HashMap<String, StorageSection>();
			loadFromStorageFile();
		}

		public boolean isStorageDocumentValid() {
			if (document != null) {
				return true;
			} else {
				return false;
			}
		}

		public boolean hasProperties() {
			if (sections.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		public void refresh() {
			loadFromStorageFile();
		}

		public synchronized Map<String, String> getAllProperties(String sectionid) {
			if (sections.containsKey(sectionid)) {
				return sections.get(sectionid).getAllProperties();
			} else {
				return new HashMap<String, String>();
			}
		}

		/**
		 * A cached section whose node belongs to an older DOM, left from before a reload, gets a
		 * fresh element appended to the current root and is rebound to it, keeping its in-memory
		 * properties. A new section gets an element named after the section id, so the id must be
		 * a valid XML element name.
		 */
		public synchronized boolean putProperties(String sectionid,
				Map<String, String> properties, boolean overwrite) {
			try {
				StorageSection section = null;
				if (sections.containsKey(sectionid)) {
					section = sections.get(sectionid);
					if (section.sectionnode.getOwnerDocument() != document) {
						Element node = document.createElement(sectionid);
						getRootNode().appendChild(node);
						section.setProperties(node);
					}
				} else {
					Element node = document.createElement(sectionid);
					getRootNode().appendChild(node);
					section = new StorageSection(node);
					sections.put(sectionid, section);
				}
				if (!section.putProperties(document, properties, overwrite)) {
					return false;
				}
				// write the updated document to the .vmwbproject file
				SaveToStorageFile();
				return true;
			} catch (CoreException e) {
				System.out.println(e.getMessage());
				return false;
			}
		}

		/**
		 * A missing file yields a fresh document holding only the root. Otherwise the file is
		 * parsed and each root child with children becomes a section keyed by its element name.
		 * Existing section objects are reused, so properties absent from the file stay in their
		 * maps. A section with no usable property is not added. After a parse failure the previous
		 * document stays; only when there was none is an empty one created.
		 */
		private synchronized void loadFromStorageFile() {
			if (storagefile == null || !storagefile.exists()) {
				document = createDocument();
				return;
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations to prevent external entity resolution
				dbf.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				dbf.setIgnoringComments(true);

				document = db.parse(storagefile);
				Node rootnode = getRootNode();
				if (rootnode != null) {
					NodeList nodelist = rootnode.getChildNodes();
					for (int i = 0; i < nodelist.getLength(); i++) {
						Node sectionnode = nodelist.item(i);
						// Skips whitespace text nodes and empty section elements, since neither
						// has children.
						if (!sectionnode.hasChildNodes()) {
							continue;
						}
						String sectionid = sectionnode.getNodeName();
						StorageSection section = sections
								.containsKey(sectionid) ? sections
								.get(sectionid) : new StorageSection(
								sectionnode);
						section.setProperties(sectionnode);
						if (section.hasProperties()) {
							sections.put(sectionid, section);
						}
					}
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
			if (document == null) {
				document = createDocument();
			}
		}

		/**
		 * Writes the entire DOM over the storage file with indentation turned on; the
		 * indent-amount property sets a width of two for transformers that support it. Any
		 * transformer failure is rethrown as a RuntimeException.
		 */
		private synchronized boolean SaveToStorageFile() throws CoreException {
			if (document == null) {
				return false;
			}
			try {
				Source source = new DOMSource(document);
				Result result = new StreamResult(storagefile);

				Transformer xformer = TransformerFactory.newInstance()
						.newTransformer();
				xformer.setOutputProperty(OutputKeys.INDENT, "yes");
				xformer.setOutputProperty(
						"{http://xml.apache.org/xslt}indent-amount", "2");
				xformer.transform(source, result);

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return true;
		}

		/**
		 * Returns the first vmwbproperties element anywhere in the document, or null when there is
		 * none.
		 */
		private Node getRootNode() {
			NodeList nodes = document.getElementsByTagName(TAG_ROOT);
			if (nodes.getLength() > 0) {
				return nodes.item(0);
			}
			return null;
		}

		/**
		 * Builds an empty document holding only the root element; on failure it prints the message
		 * and returns null.
		 */
		private Document createDocument() {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.newDocument();
				Element rootnode = doc.createElement(TAG_ROOT);
				doc.appendChild(rootnode);
				return doc;
			} catch (Exception e) {
				System.err.println(e.getMessage());
				return null;
			}
		}
	}
}
