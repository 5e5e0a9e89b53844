/*
 * Builds an ordered list of workflow states from an XML file at a URL. loadPages records every
 * state definition in states, and records the ones the flow element references, with their
 * placement and parameters, in allStates. createPages then orders allStates into flow and drops
 * states whose creation returns null. loadPages must run before createPages. Repeated loads add to
 * states, and also add to allStates unless the flow element has a full attribute.
 */
package com.vmware.vide.utils.ui;

import com.vmware.vide.utils.xml.XMLParser;
import com.vmware.vide.utils.xml.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class WorkFlowManager {
	/**
	 * Every state defined by the loaded files, in document order.
	 */
	public ArrayList<WorkFlowState> states = new ArrayList<WorkFlowState>();
	/**
	 * Ordered result built by createPages.
	 */
	public ArrayList<WorkFlowState> flow = new ArrayList<WorkFlowState>();
	
	/**
	 * States referenced by flow elements, in reference order; these are the input to createPages.
	 */
	protected ArrayList<WorkFlowState> allStates = new ArrayList<WorkFlowState>();

	/**
	 * Errors in the URL, the parser setup, the parse or the reading are printed, and the load
	 * stops.
	 */
	public void loadPages(String fname) {
		try {
			URL url = new URL(fname);

			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			// Keep external entities and DTDs out of the parse
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			dbf.setIgnoringComments(true);
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream stream = url.openConnection().getInputStream();
			try {
				doc = db.parse(stream);
			} finally {
				stream.close();
			}

			// The root must have a flow child, or no state is read at all.
			Node root = doc.getDocumentElement();
			if (root == null)
				return;
			
			Node flowRoot = XMLUtil.getChildNamed("flow", root);
			
			if (flowRoot == null)
				return;
			
			// A state definition needs both an id child and a class child and is skipped if either
			// is missing; provider, activator and parameter children are optional.
			ArrayList<Node> pages = XMLUtil.getAllChildrenNamed("state",root);
			
			String className;
			for (Node p : pages) {
				Node id = XMLUtil.getChildNamed("id", p);
				if (id == null)
					continue;
				String idValue = XMLParser.getTextNodeValue(id);
				
				Node cls = XMLUtil.getChildNamed("class", p);
				if (cls == null)
					continue;
				
				className = XMLParser.getTextNodeValue(cls);
				WorkFlowState wfs = new WorkFlowState(className);
				wfs.name = idValue;
				states.add(wfs);
				
				cls = XMLUtil.getChildNamed("provider", p);
				if (cls != null) {
					className = XMLParser.getTextNodeValue(cls);
					wfs.setProvider(className);
				}

				cls = XMLUtil.getChildNamed("activator", p);
				if (cls != null) {
					className = XMLParser.getTextNodeValue(cls);
					wfs.setActivator(className);
				}
				ArrayList<Node> parameterNodes = XMLUtil.getAllChildrenNamed("parameter", p);
				if (parameterNodes != null) {
					ArrayList<String> parameters = new ArrayList<String>();
					for (Node parameterValues : parameterNodes) {
						parameters.add(XMLParser.getTextNodeValue(parameterValues)); 
	                }
					wfs.setConstructorParameters(parameters);
				}
			}
			
			NamedNodeMap attrs = flowRoot.getAttributes();
			if (attrs != null) {
				// Any full attribute, whatever its value, clears the states referenced by earlier
				// loads.
				Node cleanNode = attrs.getNamedItem("full");
				if (cleanNode != null)
					allStates.clear();
			}
			
			pages = XMLUtil.getAllChildrenNamed("state",flowRoot);
			for (Node p : pages) {
				attrs = p.getAttributes();
				if (attrs == null)
					continue;

				Node idNode = attrs.getNamedItem("id");
				if (idNode == null)
					continue;
				String id = idNode.getTextContent();
				
				for (WorkFlowState st : states) {
					// A flow entry adds every defined state whose id matches; an id that names no
					// defined state adds nothing.
					if (st.name.equals(id)) {
						allStates.add(st);
						
						// position: before, after, or in place of the anchor state
						Node anchor = attrs.getNamedItem("before");
						if (anchor != null) {
							st.position = WorkFlowState.POS_BEFORE;
							st.positionAnchor = anchor.getTextContent();
						}
						
						anchor = attrs.getNamedItem("after");
						if (anchor != null) {
							st.position = WorkFlowState.POS_AFTER;
							st.positionAnchor = anchor.getTextContent();
						}

						// When several anchor attributes are given, the last one checked wins:
						// replace over after, and after over before.
						anchor = attrs.getNamedItem("replace");
						if (anchor != null) {
							st.position = WorkFlowState.POS_AT;
							st.positionAnchor = anchor.getTextContent();
						}
						
						ArrayList<Node> params = XMLUtil.getAllChildrenNamed("param", p);
						for (Node n : params) {
							String paramName = XMLUtil.getChildValue("name", n);
							String paramVal = XMLUtil.getChildValue("value", n);
							// Parameters with an empty name or value are skipped.
							if (paramName.isEmpty() || paramVal.isEmpty())
								continue;
							
							st.stateParams.put(paramName, paramVal);
						}
					}
				}
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public WorkFlowManager() {
	}
	
	/**
	 * Each anchored state is placed relative to a state already in flow, so its anchor must be an
	 * unanchored state or an anchored state listed earlier. A state whose anchor is not found is
	 * left out. Example: flow A,B,C with X after B gives A,B,X,C, and X replacing B gives A,X,C.
	 */
	public void createPages() {
		int index = 0;
		
		// states without a position anchor come first, in their given order
		for (WorkFlowState st : allStates) {
			if (st.position == WorkFlowState.POS_ANY) {
				flow.add(st);
			}
		}
		
		for (WorkFlowState st : allStates) {
			if (st.position == WorkFlowState.POS_ANY) {
				continue;
			}
			index = 0;
			for (WorkFlowState anchorState : flow) {
				if (!anchorState.name.equals(st.positionAnchor)) {
					index++;
					continue;
				}
				
				if (st.position == WorkFlowState.POS_AT) {
					flow.set(index, st);
					break;
				}

				if (st.position == WorkFlowState.POS_AFTER) {
					// Inserting after moves the position past the anchor. For before, index is the
					// anchor's own slot, so the anchor shifts right.
					index++;
				}
				
				// index reaches the size only when inserting after the last state.
				if (index >= flow.size())
				    flow.add(st);
				else
				    flow.add(index, st);
				
				break;
			}			
		}
		
		// Removes states whose create() returns null. index advances only when a state is kept, so no
		// entry is skipped after a removal.
		index = 0;
		while (index < flow.size()) {
			WorkFlowState st = flow.get(index);
			// create() is called once for each state reached here, and its result decides whether
			// the state stays.
			if (st.create() == null)
				flow.remove(index);
			else
				index++;
		}
	}

}
