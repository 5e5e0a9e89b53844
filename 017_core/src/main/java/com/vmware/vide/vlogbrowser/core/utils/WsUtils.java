package com.vmware.vide.vlogbrowser.core.utils;

import com.vmware.vide.utils.xml.XMLUtil;
import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts.BooleanConnector;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.ws.model.FilterConditionResult;
import com.vmware.vide.vlogbrowser.core.ws.model.FilterConditionRowResult;
import com.vmware.vide.vlogbrowser.core.ws.model.FilterResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * Converts filters into web service objects and builds filters from their xml.
 */
public class WsUtils {

	public static FilterResult createFilterResult(String filterName,
			LogFilter filter) {
		FilterResult result = new FilterResult();
		
		// filter name
		if (filterName != null) {
			result.setFilterName(filterName);
		} else {
			result.setFilterName(filter.getName());
		}

		int nRows = filter.getFilterRowCount();
		ArrayList<FilterConditionRowResult> conditions = new ArrayList<FilterConditionRowResult>();
		result.setConditions(conditions);

		//Create each of the rows
		for (int row = 0; row < nRows; row++) {
			int nCols = filter.getFilterColumnCount(row);
			// A row with no columns is left out entirely, so the result can have fewer rows than
			// the filter.
			if (nCols >= 1) {
				FilterConditionRowResult condRow = new FilterConditionRowResult();

				// Create each of the columns
				for (int col = 0; col < nCols; col++) {
					FilterConditionResult cond = new FilterConditionResult();
					try {
						FilterItem item = filter.getFilterItem(row, col);

						// Set the operator
						BooleanConnector op = item.getBoolConnector();
						// Any connector other than AND or OR leaves the operator null, so no
						// operator element is written.
						switch (op) {
						case AND:
							cond.setOperator("AND");
							break;
						case OR:
							cond.setOperator("OR");
							break;
						default:
							break;
						}

						// Set the isNot modifier
						if (item.isNegateFlagSet()) {
							cond.setIsNot(Boolean.TRUE);
						}
						// Set the isRegEx modifier
						if (item.isRegexFlagSet()) {
							cond.setIsRegEx(Boolean.TRUE);
						}
						// Set the pattern value
						cond.setPattern(item.getKeyword());
					} catch (Exception e) {
						e.printStackTrace();
					}
					condRow.addCondition(cond);
				}
				conditions.add(condRow);
			}
		}

		return result;

	}

	public static List<LogFilter> createLogFilters(InputStream filterResultXmlInputStream) throws Exception {
		
		List<LogFilter> returnList = new ArrayList<LogFilter>(1);
		Document doc = null;		
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so no external entities are resolved
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db;
		
			db = dbf.newDocumentBuilder();
		
		dbf.setIgnoringComments(true);
		doc = db.parse(filterResultXmlInputStream);

		// Elements are looked up by name, so the result doesn't rely on the
		// sequential order of the elements in the XML.
		FilterItem currentItem = null;
		int row = 0;
		// A Document has at most one element child, so only a root element named Filter yields a
		// filter and the list holds at most one entry.
		for (int i = 0; i < doc.getChildNodes().getLength(); i++) {
			Node node = doc.getChildNodes().item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String tag = node.getNodeName();

				if (tag.equalsIgnoreCase("Filter")) {
					//Build the filter using the name element
					
					List<Node> nameNodes = XMLUtil.getAllChildrenNamed("Name", node);
					if ((nameNodes == null) || (nameNodes.size() == 0)) {
						throw new IllegalArgumentException ("XML must contain a 'Name' element");
					}
					// Only the first Name element is used; any further ones are ignored.
					String filterName = Utils.stripQuotes(XMLUtil.getTextNodeValue(nameNodes.get(0)));

					LogFilter filter = new LogFilter(filterName, 0, 2);
					returnList.add(filter);

					//Build the filter conditions
					int conditionsProcessed = 0;
					List<Node> rowNodes = XMLUtil.getAllChildrenNamed("conditions", node);
					for (Node rowNode : rowNodes) {
						int col = 0; //Reset the column index value
						List<Node> condNodes = XMLUtil.getAllChildrenNamed("Condition", rowNode);
						for (Node condNode : condNodes) {
							//at most 2 conditions are read per row
							if (col > 1) {
								break;
							}
							currentItem = new FilterItem();
							filter.setFilterItem(row, col, currentItem);
							conditionsProcessed++;
							
							//read the conditions
							for (int childIndex = 0; childIndex < condNode.getChildNodes().getLength(); childIndex++) {
								Node opNode = condNode.getChildNodes().item(childIndex);
								if (XMLUtil.isTextNode(opNode)) {
									String val = XMLUtil.getTextNodeValue(opNode);
									tag = opNode.getNodeName();									
									// Set up the operator
									if (tag.equalsIgnoreCase("operator")) {
										// Any value other than AND or OR, in any letter case,
										// becomes SKIP, and so does missing text.
										BooleanConnector oper = BooleanConnector.SKIP;
										if ((val != null)
												&& val.equalsIgnoreCase("AND")) {
											oper = BooleanConnector.AND;
										} else if ((val != null)
												&& val.equalsIgnoreCase("OR")) {
											oper = BooleanConnector.OR;
										}
										currentItem.setBoolConnector(oper);
									}
									// Set up the isNot
									else if (tag.equalsIgnoreCase("isNot")) {
										// Presence alone sets the flag, so the element's text,
										// even "false", is ignored.
										currentItem.setNegateFlag(true);
									}
									// Set up the isRegEx
									else if (tag.equalsIgnoreCase("isRegEx")) {
										currentItem.setRegexFlag(true);
									}
									// Set up the keyword
									else if (tag.equalsIgnoreCase("pattern")) {
										if (val != null) {
											currentItem.setKeyword(val);
										}
									}

									
								}
							}
							// The column index starts again at 0 for each conditions element, and
							// each of those elements becomes one row.
							col++;
						}
						row++;
					}
					
					// This counts conditions across all rows of the filter, so a single condition
					// anywhere is enough to pass.
					if ( conditionsProcessed == 0 ) {
							throw new Exception ("There are no child 'Condition' elements for filter '" + filterName + "'");
					}
				}
			}
		}

		return returnList;
	}

	
	// No instantiation.
	private WsUtils() {
	}
	
}
