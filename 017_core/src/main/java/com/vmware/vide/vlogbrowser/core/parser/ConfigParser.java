/*
 * Parses an XML configuration from a stream into one DOM document that the parser keeps and edits
 * for its whole life. The constructor turns off external entity loading, parses the stream and can
 * make sure a logx_ID element exists. getLogFormat and getSystemType build model objects from the
 * first LogFormat element, and other getters read single values with XPath. The add, set and
 * update methods change the same document in place, and getXmlFromDocument serializes it with
 * those changes. Log filters are written as Filter elements and read back by the static
 * getLogFilters methods. The add*SrcLogElement methods need getSystemType to have run first,
 * because they read its cached result.
 */
package com.vmware.vide.vlogbrowser.core.parser;

import com.vmware.vide.utils.local.ArchiveUtils;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileUtils;
import com.vmware.vide.vlogbrowser.core.model.FilterItem;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.model.LogSystemType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ConfigParser {

	/**
	 * Null when a constructor without a file is used, so getConfigFilePath and getConfigFileName
	 * need a parser built with a real file.
	 */
	private File configFile;
	private DocumentBuilderFactory docBldrFactory;
	private DocumentBuilder docBldr;
	private Document configDoc;
	/**
	 * Stays null until getSystemType fills it, and is then reused by the add*SrcLogElement
	 * methods.
	 */
	private LogSystemType fSystemType;

	/**
	 * Parses Sources elements in an LV XML config file of the following formats:
	 * hostname;archivefile;parentDirectory
	 * hostname;archivefilePlusParentDir
	 * hostname;parentDirectory
	 * accounting for the possible presence of regular expressions anywhere in the path
	 */
	public static String[] splitSourceID(String srcID) {
		// A null ID gives a null array, which SourceInfo treats as "no parts" and leaves all three
		// fields null.
		if(srcID==null) return null;
		// String.split drops trailing empty strings, so "host;a.zip;" splits into two parts, not
		// three. The trailing-semicolon check below handles that case.
		String[] srcIDparts = srcID.split(";");
		// Exactly three parts are returned unchanged, e.g. "h;/tmp/a.tgz;/var/log" gives [h,
		// /tmp/a.tgz, /var/log].
		if(srcIDparts.length==3) {
			return srcIDparts;
		} else {
			String[] returnValue = new String[3];
			returnValue[0] = srcIDparts[0]; //definitely host portion
			String archiveFilePath = null;
			// With more than three parts the archive is the second-to-last part and the directory
			// is the last, so "h;x;y;z" gives [h, y, z]. With two parts, "h;/var/log" gives [h,
			// null, /var/log].
			if(srcIDparts.length>2) {
				archiveFilePath = srcIDparts[srcIDparts.length-2];
			}
			String parentDir = srcIDparts[srcIDparts.length-1];
			// A trailing ';' means the ID was written as host;archive with no parent directory. So
			// if ArchiveUtils accepts the last part as an archive file name, it is moved to the
			// archive slot and the directory becomes "".
			if(srcID.endsWith(";")) {
				if(ArchiveUtils.isSupportedArchiveFilename(parentDir)) {
					archiveFilePath = parentDir;
					parentDir = "";
				}
			}
			returnValue[1] = archiveFilePath;
			returnValue[2] = parentDir;
			return returnValue;
		}
	}
	
	/**
	 * An inner, non-static class, so it can only be created through a ConfigParser instance. It
	 * holds the three parts of one source ID as splitSourceID returns them.
	 */
	public class SourceInfo {
		private String host = null;
		private String archiveFilepath = null;
		private String parentDir = null;
		public SourceInfo(String srcID) {
			String[] srcIDparts = splitSourceID(srcID);
			if(srcIDparts!=null) {
				host = srcIDparts[0];
				archiveFilepath = srcIDparts[1];
				parentDir = srcIDparts[2];
			}
		}
		public String getHost() {
			return host;
		}
		public String getArchiveFilepath() {
			return archiveFilepath;
		}
		public String getParentDir() {
			return parentDir;
		}
	}

	/**
	 * Delegates with no config file and with the unique-ID check turned on.
	 */
	public ConfigParser(InputStream inputStream) throws Exception {
		this(null, inputStream, true);
	}

	/**
	 * Delegates with no config file; requireID decides whether a missing logx_ID is generated.
	 */
	public ConfigParser(InputStream inputStream, boolean requireID) throws Exception {
		this(null, inputStream, requireID);
	}
	
	/**
	 * Delegates with the unique-ID check turned on.
	 */
	public ConfigParser(File configFile,InputStream inputStream) throws Exception {
		this(configFile,inputStream, true);
	}
	
	/**
	 * @param configFile TODO: determine if this can be null (when opening config in the GUI versus out of the GUI)
	 * @param inputStream the raw XML config file or text read at the specified configFile path
	 * @param uid ensure the config has a unique ID, generating one if it is missing
	 * @see LogFormat
	 */
	public ConfigParser(File configFile,InputStream inputStream,boolean uid) throws Exception {
		this.configFile = configFile;
		docBldrFactory = DocumentBuilderFactory.newInstance();
		// Entity handling must be set on the factory before the builder is created, because the
		// builder takes the factory's settings when it is made.
		disableExternalEntities(docBldrFactory);
		try {
			docBldr = docBldrFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
			LogBrowserPlugin.log(e);
		}
		try {
			// DocumentBuilder.parse throws IllegalArgumentException for a null stream, which the
			// third catch below turns into a LogFormatException.
			configDoc = docBldr.parse(inputStream);
		}
		catch(SAXException e) {
			// Only a SAXParseException carries a position, so only that case passes the line and
			// column on to the LogFormatException.
			if(e instanceof SAXParseException) {
				SAXParseException spe = (SAXParseException)e;
				int line = spe.getLineNumber();
				int column = spe.getColumnNumber();
				throw new LogFormatException("LogFormat configuration could not "
					+ "be parsed. The configuration must be properly formatted XML.",
					line, column, e);
			}
			else {
				throw new LogFormatException("LogFormat configuration could not "
					+ "be parsed. The configuration must be properly formatted XML.", e);
			}
		}
		catch(IOException e) {
			throw new LogFormatException("LogFormat configuration could not "
				+ "be read.", e);
		}
		catch(IllegalArgumentException e) {
			throw new LogFormatException("LogFormat configuration must not be "
					+ "null", e);
		}
		// Any exception while reading /root/logx_ID leads to a newly generated ID being written
		// into the document.
		if(uid) {
			try {
				getUniqueID();
			}
			catch(Exception e) {
				updateUniqueID();
			}
		}
	}

	// Keep the parser from resolving external entities and DTDs
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// If one setFeature call fails, the rest of this block is skipped.
		// setExpandEntityReferences is outside the try, so it is applied in every case.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			LogBrowserPlugin.log(e);
		}
		factory.setExpandEntityReferences(false);
	}

	/**
	 * Only the first LogFormat element is read, even when the count is higher. The steps run in
	 * order: name, fields, columns, SystemType count, then date delta and size limit. Any missing
	 * required part stops the method with a LogFormatException.
	 */
	public LogFormat getLogFormat() throws LogFormatException {
		LogFormat logFormat = null;
		int numLogFormats = 0;
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			// XPath turns a whole-number count into text with no decimal part, e.g. "2", so
			// parseInt accepts it. A count of zero is thrown inside the try, so it reaches the
			// caller wrapped by the catch below.
			numLogFormats = Integer.parseInt(xpath.evaluate("count(/root/LogFormat)",configDoc));
			if(numLogFormats == 0) throw new LogFormatException("No LogFormat nodes found in XML tree.");
		}
		catch(Exception e) {
			throw new LogFormatException("Could not parse XML LogFormat " +
				"configuration file " +
				" successfully to determine number of LogFormat nodes." + e.getMessage());
		}

		try {
			String logFormatName = xpath.evaluate("/root/LogFormat[1]/Name/text()", configDoc);
			logFormat = new LogFormat(logFormatName);
			int formatIndex = 1;
			int numFields = getFields(xpath, formatIndex, logFormatName, logFormat);
			if(numFields == 0) throw new LogFormatException(
					new StringBuilder("There should be at least one Field defined in ").append(logFormatName).toString());
			int numColumns = getColumns(xpath, formatIndex, logFormatName, logFormat);
			if(numColumns == 0) throw new LogFormatException("There should be at least one Column defined in " + logFormatName);
			// The count is taken from SystemType elements, and at least one is required.
			int numFilenames = getKnownSystypes(xpath, formatIndex, logFormatName, logFormat);
			if(numFilenames == 0) throw new LogFormatException("There should be at least one KnownFilename defined in " + logFormatName);
			// A missing or non-numeric DateDelta becomes 0, because getDateDelta swallows parse
			// failures.
			logFormat.setDateDelta(getDateDelta());
			setSizeLimit(logFormat);
		}
		catch(LogFormatException e) {
			e.printStackTrace();
			// rethrow exception
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new LogFormatException("Could not parse LogFormat file.", e);
		}
		return logFormat;
	}
	
	/**
	 * Computed once and cached. It reads the first SystemType under the first LogFormat element.
	 * DOM getAttribute returns "" for a missing attribute, so absent attributes arrive as empty
	 * strings, not null.
	 */
	public LogSystemType getSystemType() {
		if(fSystemType==null) {
			Element format 		= (Element)(configDoc.getElementsByTagName("LogFormat").item(0));
			Element sysTypeElement	= (Element)(format.getElementsByTagName("SystemType").item(0));
			String 	liveLog 		= sysTypeElement.getAttribute("live-log");
			String 	regex 			= sysTypeElement.getAttribute("file");
			String    dir 				= sysTypeElement.getAttribute("location");
			String  system 			= sysTypeElement.getAttribute("system");
			String sysVer 			= sysTypeElement.getAttribute("version");
			String descending 		= sysTypeElement.getAttribute("number-descending");
			String sortStr 			= sysTypeElement.getAttribute("sort");
			// The sort order is Filenum unless the attribute is exactly "filename" or "time". The
			// match is case-sensitive, so "Time" stays Filenum.
			LogSystemType.SortMethod sort 		= LogSystemType.SortMethod.Filenum;
			if(sortStr.equals("filename"))
				sort = LogSystemType.SortMethod.Filename;
			if(sortStr.equals("time"))
				sort = LogSystemType.SortMethod.Time;

			// Descending is on only for "true" or "yes", in any letter case.
			boolean isDescending 	= (descending != null && (descending.equalsIgnoreCase("true") || descending.equalsIgnoreCase("yes")));
			fSystemType = new LogSystemType(system,sysVer,dir,regex,liveLog,isDescending,sort);
		}
		return fSystemType;
	}

	/**
	 * @param logFormatObj LogFormat instance to add fields to
	 * @return numFields 
	 */
	private int getFields(XPath xpath, int logFormatIndex, String logFormatName, LogFormat logFormatObj) throws Exception {
		// XPath positions start at 1, so the loop runs from 1 to numFields inclusive. A missing
		// child element, such as an absent UpperBound, evaluates to "" and not null.
		int numFields = Integer.parseInt(xpath.evaluate(
				new StringBuilder("count(/root/LogFormat[")
					.append(Integer.toString(logFormatIndex))
					.append("]/Fields/Field)").toString(),
				configDoc));
		
		String logFormatNum = Integer.toString(logFormatIndex);
		for(int j = 1; j <= numFields; j++) {
			String fieldNum = Integer.toString(j);

			String name 				= xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Fields/Field["+fieldNum+"]/Name/text()", configDoc);
			String lowerBound 			= xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Fields/Field["+fieldNum+"]/LowerBound/text()", configDoc);
			String upperBound 			= xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Fields/Field["+fieldNum+"]/UpperBound/text()", configDoc);
			String regexMatch 			= xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Fields/Field["+fieldNum+"]/RegexMatch/text()", configDoc);
			String regexCaptureGroup 	= xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Fields/Field["+fieldNum+"]/RegexCaptureGroup/text()", configDoc);
			logFormatObj.addField(name,lowerBound,upperBound,regexMatch,regexCaptureGroup);
		}
		return numFields;
	}
	/**
	 * @param logFormatObj LogFormat instance to add columns to
	 * @return numColumns
	 */
	private int getColumns(XPath xpath, int logFormatIndex, String logFormatName, LogFormat logFormatObj) throws Exception {
		// Each Column is added to the format before its field list is checked, then each named
		// FieldName is attached to it by column name.
		int numColumns = Integer.parseInt(xpath.evaluate("count(/root/LogFormat["+Integer.toString(logFormatIndex)+"]/Columns/Column)", configDoc));
		String logFormatNum = Integer.toString(logFormatIndex);
		for (int j=1; j <= numColumns; j++) {
			String columnNum = Integer.toString(j);
			String columnName = xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Columns/Column["+columnNum+"]/Name/text()", configDoc);
			String isDefault = xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Columns/Column["+columnNum+"]/Default/text()", configDoc);
			String widthWeight = xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Columns/Column["+columnNum+"]/WidthWeight/text()", configDoc);
			String columnType = xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Columns/Column["+columnNum+"]/ColumnType/text()", configDoc);
			String dateFormat = xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Columns/Column["+columnNum+"]/DateFormat/text()", configDoc);
			String fieldGlue = xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Columns/Column["+columnNum+"]/FieldGlue/text()", configDoc);
			logFormatObj.addColumn(columnName,isDefault,widthWeight,columnType,dateFormat,fieldGlue);

			int numFieldsInColumn = Integer.parseInt(xpath.evaluate("count(/root/LogFormat["+Integer.toString(logFormatIndex)+"]/Columns/Column["+Integer.toString(j)+"]/AssignFields/FieldName)", configDoc));
			// Only a column whose ColumnType equals the LOGINDEX name may have no assigned fields.
			// Any other empty column throws, and getLogFormat wraps that into a
			// LogFormatException.
			if(numFieldsInColumn == 0 && !columnType.equals(LogFormat.ColumnType.LOGINDEX.toString())) throw new Exception(" There should be at least one Field assigned to Column " + columnName);

			for (int k=1; k <= numFieldsInColumn; k++) {
				String fieldName = xpath.evaluate("/root/LogFormat["+logFormatNum+"]/Columns/Column["+columnNum+"]/AssignFields/FieldName["+Integer.toString(k)+"]/text()", configDoc);
				logFormatObj.addFieldToColumn(fieldName, columnName);
			}
		}
		return numColumns;
	}
	/**
	 * @return number of SystemType nodes in the given LogFormat
	 */
	private int getKnownSystypes(XPath xpath, int logFormatIndex, String logFormatName, LogFormat logFormatObj) throws Exception {
		// Only counts the SystemType elements. The element contents are read separately by
		// getSystemType.
		int numFilenames = Integer.parseInt(xpath.evaluate("count(/root/LogFormat["+Integer.toString(logFormatIndex)+"]/SystemType)",configDoc));
		
		return numFilenames;
	}

	public String getLogFilePath() throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		String logFilePath = null;
		try {
			logFilePath = xpath.evaluate("/root/InputLogFile/text()", configDoc);
			// A missing element and an empty one are treated the same. Both end in the fixed
			// message below, and the original cause is dropped.
			if(logFilePath == null || logFilePath.length() == 0) throw new Exception();
		}
		catch(Exception e) {
			throw new Exception(" Log file name is missing from the configuration.");
		}
		return logFilePath;
	}
	
	public void setLogFilePath(String logFilePath) {
		XmlDocUtils.replaceXmlElement(configDoc, "InputLogFile", logFilePath);
	}

	public String getXmlFromDocument() {
		return XmlDocUtils.getXmlStringFromDocument(configDoc);
	}

	public String[] getSourceIDs() throws Exception {
		// Asks XmlDocUtils for the "ID" value of every Source under /root/SourceLogFiles. Each
		// value follows the formats that splitSourceID accepts.
		return XmlDocUtils.getElements(configDoc, "/root/SourceLogFiles/Source", "ID");
	}

	public SourceInfo[] getSourceInfos() throws Exception {
		String[] sourceIDs = getSourceIDs();
		SourceInfo[] infos = new SourceInfo[sourceIDs.length];
		// One SourceInfo per ID, in the order getSourceIDs returns them.
		for(int i=0; i<sourceIDs.length; i++) {
			infos[i] = new SourceInfo(sourceIDs[i]);
		}
		return infos;
	}

	public String[] getFileRegExesInSrc(String id) throws Exception {
		// String.valueOf turns a null id into the text "null". xpathLiteral quotes the value so
		// that quotes inside the ID cannot end the predicate early.
		return XmlDocUtils.getElements(configDoc, "/root/SourceLogFiles/Source[ID="+xpathLiteral(String.valueOf(id))+"]/FileRegEx", "");
	}

	// Quotes a value as an XPath string literal, using concat() when it holds both quote kinds
	private static String xpathLiteral(String s) {
		// Example: it's "x" contains both kinds of quote, so it becomes concat('it',"'",'s "x"'),
		// with each single quote given as its own double-quoted piece.
		if(s.indexOf('\'') < 0) return "'" + s + "'";
		if(s.indexOf('"') < 0) return "\"" + s + "\"";
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}

	public String getConfigFilePath() {
		return configFile.getAbsolutePath();
	}

	public String getConfigFileName() {
		return configFile.getName();
	}

	/**
	 * Math.random gives a value in [0,1) written in hex floating form, e.g. 0.5 becomes
	 * "0x1.0p-1". The method returns the stored value as read back from /root/logx_ID.
	 */
	public String updateUniqueID() throws Exception {
		String uid = Double.toHexString(Math.random());
		XmlDocUtils.replaceXmlElement(configDoc, "logx_ID", uid);
		return XmlDocUtils.getElement(configDoc, "/root/logx_ID");
	}
	
	public String getUniqueID() throws Exception {
		return XmlDocUtils.getElement(configDoc, "/root/logx_ID");
	}
	public void updateDateDelta(long dateDelta) throws Exception {
		XmlDocUtils.replaceXmlElement(configDoc, "DateDelta", Long.toString(dateDelta));
	}
	/**
	 * Any failure, including a missing element or non-numeric text, returns 0.
	 */
	public long getDateDelta() {
		try {
			String myStr = XmlDocUtils.getElement(configDoc, "/root/DateDelta");
			return Long.parseLong(myStr);
		}catch(Exception e) {
		}
		return 0;
	}
	public void setSizeLimit(LogFormat fmt) {
		try {
			// Only a non-empty integer value changes the format. Any parse failure is swallowed
			// and leaves the format's size limit as it was.
			String myStr = XmlDocUtils.getElement(configDoc, "/root/LogFormat/SizeLimit");
			if(myStr != null && !myStr.isEmpty()) {
				fmt.setSizeLimitMB(Integer.parseInt(myStr));
			}
		}catch(Exception e) {
		}
	}
	
	public String getLogFormatName() throws Exception {
		return XmlDocUtils.getElement(configDoc, "/root/LogFormat/Name");   
	}
	public String getCategory() throws Exception {
		return XmlDocUtils.getElement(configDoc, "/root/LogFormat/Category");
	}
	public boolean getOkFromSupportBundle() throws Exception {
		String result = XmlDocUtils.getElementIfExist(configDoc, "/root/LogFormat/OkFromSupportBundle");
		// A missing or empty element counts as true. Other text goes through Boolean.parseBoolean,
		// so anything but "true" in any case, such as "yes", gives false.
		if(result==null || result.length()==0) {
			result = "true";
		}
		return Boolean.parseBoolean(result);
	}
	
	/**
	 * Builds the ID in the same form splitSourceID reads: ("h", "/var/log", "/tmp/b.tgz", …) gives
	 * "h;/tmp/b.tgz;/var/log", and an empty archive gives "h;/var/log". An existing Source with
	 * that ID gets the new regexes. Otherwise a new Source is created.
	 */
	public void addSrcLogFileNode(String srcHostname, String parentDir, String archivePath, String[] fileRegExArr) throws Exception {		
		if(archivePath!=null && archivePath.length()>0) {
			archivePath = ";" + archivePath;
		} else {
			archivePath = "";
		}
		final String idStr = srcHostname+	archivePath + 
							 ";" + parentDir;
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		// values are passed as XPath variables so quotes in them cannot break the expression
		xpath.setXPathVariableResolver(name -> idStr);
		Object sourceNodeObj = null;
		try {			
			sourceNodeObj = xpath.evaluate("/root/SourceLogFiles/Source[ID=$id]", configDoc, XPathConstants.NODE);
		}
		catch(Exception e) {
			throw new Exception("There was an XML parsing problem while locating " + idStr);
		}
		Element sourceElmt = null;
		if(sourceNodeObj == null) {
			Element idElmt = configDoc.createElement("ID");
			idElmt.appendChild(configDoc.createTextNode(idStr));
			sourceElmt = configDoc.createElement("Source");
			sourceElmt.appendChild(idElmt);	
		}
		else {
			// The Source node already exists (overwrite case)
			sourceElmt = (Element)sourceNodeObj;
		}
		for(String fileREStr : fileRegExArr) {
			String testStr = null;
			try {
				// $id resolves to the source ID and every other variable, here $re, resolves to
				// the current regex, so the query finds an identical FileRegEx already under the
				// same Source.
				xpath.setXPathVariableResolver(name -> "id".equals(name.getLocalPart()) ? idStr : fileREStr);
				String mySearchStr = "/root/SourceLogFiles/Source[ID=$id and FileRegEx=$re]/FileRegEx[text()=$re]/text()";
				testStr = xpath.evaluate(mySearchStr, configDoc);
			}
			catch(Exception e) {
				throw new Exception("There was an XML parsing problem while locating " + fileREStr);
			}
			// A non-empty match means the regex is already there, so the same regex is never added
			// twice to one Source.
			if(testStr == null || testStr.trim().length() == 0) {
				// only insert the FileRegEx node if it doesn't already exist
				Element fileREElmt = configDoc.createElement("FileRegEx");
				fileREElmt.appendChild(configDoc.createTextNode(fileREStr));
				sourceElmt.appendChild(fileREElmt);
			}
		}
		// Relies on the root element being the document's first child node.
		Node rootNode = configDoc.getFirstChild();
		Element sourceLogFilesElmt = null;
		NodeList nodeList = rootNode.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equals("SourceLogFiles")) {
				sourceLogFilesElmt = (Element)nodeList.item(i);
				break;
			}
		}
		if(sourceLogFilesElmt == null) {
			sourceLogFilesElmt = configDoc.createElement("SourceLogFiles");
			rootNode.appendChild(sourceLogFilesElmt);
		}
		// DOM appendChild first removes a node from its current parent, so an existing Source is
		// moved to the end of SourceLogFiles, not copied.
		sourceLogFilesElmt.appendChild(sourceElmt);
	}
	
	public void addArchiveSrcLogElement(String srcHostChoice, String archivePath) throws Exception {
		// Reads fSystemType directly, so getSystemType must have been called earlier. The Source
		// gets the system type's directory and its single file regex.
		String parentDir = fSystemType.getDir();
		String[] regExArr = {fSystemType.getFileRegex()};
		
		addSrcLogFileNode(srcHostChoice, parentDir, archivePath, regExArr);		
	}
	
	public void addRemoteSrcLogElement(String srcHostChoice) throws Exception {
		String parentDir = fSystemType.getDir();
		String[] regExArr = {fSystemType.getFileRegex()};
		
		// Same as the archive case but with an empty archive path, so the ID takes the
		// host;parentDir form.
		addSrcLogFileNode(srcHostChoice, parentDir, "", regExArr);		
	}

	public void addLocalSrcLogElements(String logFilePaths) throws Exception {
		if(logFilePaths==null || logFilePaths.length()==0) return;
		
		// Splitting a string made only of separators, e.g. ";;;", gives a zero-length array
		// because trailing empty strings are dropped, so the length check below is needed.
		String[] logFileArr = logFilePaths.split(";");
		if(logFileArr.length == 0) return;
		// The parent directory is taken from the first path only, and every file is recorded under
		// that one directory.
		String parentDir = LogFileUtils.getParentDir(logFileArr[0]);
		
		List<String> logFileList = new ArrayList<String>();
		for(String logFilePath : logFileArr) {
			// Example: "/var/log/a.log;/var/log/b.log" gives the regexes "a.log$" and "b.log$",
			// each built from LogFileUtils.getFileName plus a '$' anchor, all filed under host
			// "localhost".
			String logFile = LogFileUtils.getFileName(logFilePath) + "$"; // dummy regular expression to match only the filename
			logFileList.add(logFile);
		}
		addSrcLogFileNode("localhost", parentDir, "", logFileList.toArray(new String[logFileList.size()]));
	}

	public void addLogFilterNode(LogFilter logFilter) throws Exception {
		Element filtersElmt = getFiltersElement();
		if(filtersElmt == null) {
			filtersElmt = configDoc.createElement("Filters");
			Node rootNode = configDoc.getFirstChild();
			rootNode.appendChild(filtersElmt);			
		} 

		// Removing any filter with the same name first means a saved filter replaces the old one
		// rather than being added twice. The new one is always appended at the end.
		deleteLogFilter(logFilter.getName(), filtersElmt);

		buildLogFilterNode(logFilter, filtersElmt);
	}

	/**
	 * Only direct children of the root are searched, and the first Filters element found is
	 * returned, or null if there is none.
	 */
	private Element getFiltersElement() {
		Node rootNode = configDoc.getFirstChild();
		Element filtersElmt = null;
		NodeList nodeList = rootNode.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equals("Filters")) {
				filtersElmt = (Element)nodeList.item(i);
				break;
			}
		}
		return filtersElmt;
	}
	
	/**
	 * A filter matches only when the first child of its Name is a CDATA section with exactly this
	 * text. buildLogFilterNode writes names that way. Only the first matching filter is removed.
	 */
	private void deleteLogFilter(String lfName, Element filtersElmt) {
		Node filter = null;
		boolean found = false;
		NodeList filtersChildren = filtersElmt.getChildNodes();
		for(int i = 0; i < filtersChildren.getLength(); i++) {
			if(filtersChildren.item(i).getNodeName().equals("Filter")) {
				filter = filtersChildren.item(i);
				NodeList filterChildren = filter.getChildNodes();
				for(int j = 0; j < filterChildren.getLength(); j++) {
					Node filterChild = filterChildren.item(j);
					if(filterChild.getNodeName().equals("Name")) {
						Node cdataName = filterChild.getFirstChild();
						if(cdataName != null && cdataName.getNodeType() == Node.CDATA_SECTION_NODE) {
							if(cdataName.getTextContent().equals(lfName)) {
								found = true;
								break;
							}								
						}
					}
				}				
			}
			if(found) break;
		}
		if(found) {
			// delete logfilter
			filtersElmt.removeChild(filter);
		}		
	}
	public void deleteLogFilter(String logFilterName) {
		Element filtersElmt = getFiltersElement();
		// Does nothing when the document has no Filters element.
		if(filtersElmt == null) return;
		
		deleteLogFilter(logFilterName, filtersElmt);
	}

	/**
	 * Writes Filter > Name (CDATA), FilterRows > FilterRow > FilterItems > FilterItem, then
	 * NumSurroundingLines. getLogFilterObj and populateLogFilterRows read back exactly this
	 * layout.
	 */
	private void buildLogFilterNode(LogFilter logFilter, Element filtersElmt) throws Exception {
		Element filterElmt = configDoc.createElement("Filter");
		Element filterNameElmt = configDoc.createElement("Name");
		filterNameElmt.appendChild(configDoc.createCDATASection(logFilter.getName()));
		filterElmt.appendChild(filterNameElmt);
		
		Element filterRowsElmt = configDoc.createElement("FilterRows");
		for(int rowIdx = 0; rowIdx < logFilter.getNumRows(); rowIdx++) {
			Element filterRowElmt = configDoc.createElement("FilterRow");
			Element filterItemsElmt = configDoc.createElement("FilterItems");
			for(int colIdx = 0; colIdx < logFilter.getNumColumns(rowIdx); colIdx++) {
				FilterItem filterItem = logFilter.getFilterItem(rowIdx, colIdx);
				//<BooleanConnector>OR</BooleanConnector>
				Element boolConnElmt = configDoc.createElement("BooleanConnector");
				boolConnElmt.appendChild(configDoc.createTextNode(filterItem.getBoolConnector().toString()));
								
				//<NOT>True</NOT>
				Element notElmt = configDoc.createElement("NOT");
				// The flags are written as "True" or "False" because populateLogFilterItems treats
				// only the exact text "True" as set.
				notElmt.appendChild(configDoc.createTextNode(filterItem.isNegateFlagSet() ? "True" : "False"));
				
                //<Keyword>GET_MAC_ADDR</Keyword>
				Element keywordElmt = configDoc.createElement("Keyword");
				// The keyword goes into a CDATA section, because the reader takes the keyword only
				// from a CDATA first child.
				keywordElmt.appendChild(configDoc.createCDATASection(filterItem.getKeyword()));
				
                //<RegEx>False</RegEx>
				Element regExElmt = configDoc.createElement("RegEx");
				regExElmt.appendChild(configDoc.createTextNode(filterItem.isRegexFlagSet() ? "True" : "False"));
				
				Element filterItemElmt = configDoc.createElement("FilterItem");
				filterItemElmt.appendChild(boolConnElmt);
				filterItemElmt.appendChild(notElmt);
				filterItemElmt.appendChild(keywordElmt);
				filterItemElmt.appendChild(regExElmt);
				
				filterItemsElmt.appendChild(filterItemElmt);
			}
			filterRowElmt.appendChild(filterItemsElmt);
			filterRowsElmt.appendChild(filterRowElmt);
		}
		filterElmt.appendChild(filterRowsElmt);

		Element numSurrLinesElmt = configDoc.createElement("NumSurroundingLines");
		numSurrLinesElmt.appendChild(configDoc.createTextNode(Integer.toString(logFilter.getNumSurroundingLines())));
		filterElmt.appendChild(numSurrLinesElmt);

		filtersElmt.appendChild(filterElmt);		
	}
	
	public Map<String, LogFilter> getLogFilters() throws Exception {
		Map<String, LogFilter> namedLogFilters = new HashMap<String, LogFilter>();
		// Reads from this parser's live document, so filters added or deleted on it and not yet
		// saved are included.
		return getLogFilters(configDoc);		
	}
	
	public static Map<String, LogFilter> getLogFilters(InputStream configInputXmlStream) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// A separate parser with the same entity settings. Comments are dropped, so they do not
		// appear as extra child nodes.
		disableExternalEntities(dbf);
		dbf.setIgnoringComments(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document configDoc = db.parse(configInputXmlStream);
		return getLogFilters(configDoc);		
	}
	
	public static Map<String, LogFilter> getLogFilters(Document configDoc) throws Exception {
		HashMap<String, LogFilter> namedLogFilters = new HashMap<String, LogFilter>();
		Node rootNode = configDoc.getFirstChild();
		Element filtersElmt = null;
		NodeList nodeList = rootNode.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++) {
			if(nodeList.item(i).getNodeName().equals("Filters")) {
				filtersElmt = (Element)nodeList.item(i);
				break;
			}
		}
		// A document without a Filters element gives an empty map, not null.
		if(filtersElmt == null) return namedLogFilters;
		
		NodeList filtersChildren = filtersElmt.getChildNodes();
		for(int i = 0; i < filtersChildren.getLength(); i++) {
			if(filtersChildren.item(i).getNodeName().equals("Filter")) {
				Node filter = filtersChildren.item(i);
				LogFilter logFilter = getLogFilterObj(filter);
				// The map is keyed by filter name, so a later Filter with the same name replaces
				// an earlier one.
				namedLogFilters.put(logFilter.getName(), logFilter);
			}
		}
		return namedLogFilters;
	}
	private static LogFilter getLogFilterObj(Node filter) throws Exception {
		// Children are matched by element name, so whitespace text nodes between elements are
		// skipped.
		LogFilter logFilter = new LogFilter("", 0, 2);
		NodeList filterChildren = filter.getChildNodes();
		for(int j = 0; j < filterChildren.getLength(); j++) {
			Node filterChild = filterChildren.item(j);
			if(filterChild.getNodeName().equals("Name")) {
				Node cdataName = filterChild.getFirstChild();
				if(cdataName != null && cdataName.getNodeType() == Node.CDATA_SECTION_NODE) {
					logFilter.setName(cdataName.getTextContent());
				}				
			} else if(filterChild.getNodeName().equals("FilterRows")) {
				Node filterRows = filterChild;
				populateLogFilterRows(logFilter, filterRows);
			} else if(filterChild.getNodeName().equals("NumSurroundingLines")) {
				Node numSurrLines = filterChild;
				// Non-numeric text throws NumberFormatException, which reaches the caller.
				logFilter.setNumSurroundingLines(Integer.parseInt(numSurrLines.getTextContent()));
			}
		}
		return logFilter;
	}

	private static void populateLogFilterRows(LogFilter logFilter, Node filterRows) throws Exception {
		NodeList filterRowsChildren = filterRows.getChildNodes();
		// The row index counts only FilterRow elements, so whitespace nodes do not create empty
		// rows. Example: text, FilterRow, text, FilterRow gives rows 0 and 1.
		int filterRowIndex = 0;
		for(int frsChildIndex = 0; frsChildIndex < filterRowsChildren .getLength(); frsChildIndex++) {
			Node filterRowsChild = filterRowsChildren.item(frsChildIndex);
			if(filterRowsChild.getNodeName().equals("FilterRow")) {
				Node filterRow = filterRowsChild;
				NodeList filterRowChildren = filterRow.getChildNodes();
				for(int j = 0; j < filterRowChildren.getLength(); j++) {
					if(filterRowChildren.item(j).getNodeName().equals("FilterItems")) {
						Node filterItems = filterRowChildren.item(j);
						NodeList filterItemsChildren = filterItems.getChildNodes();
						// The item index restarts at 0 for each FilterItems element within a row.
						int filterItemIndex = 0;
						for(int fisChildIdx = 0; fisChildIdx < filterItemsChildren.getLength(); fisChildIdx++) {
							if(filterItemsChildren.item(fisChildIdx).getNodeName().equals("FilterItem")) {
								Node filterItem = filterItemsChildren.item(fisChildIdx);
								populateLogFilterItems(logFilter, filterRowIndex, filterItemIndex, filterItem);
								filterItemIndex++;
							}
						}
					}
				}
				filterRowIndex++;
			}
		}
	}

	private static void populateLogFilterItems(LogFilter logFilter,
			int rowIndex, int filterItemIndex, Node filterItem) throws Exception {
		// Elements with other names are ignored. A Keyword without a CDATA first child leaves the
		// item's keyword as new FilterItem() set it.
		NodeList filterItemChildren = filterItem.getChildNodes();
		FilterItem fi = new FilterItem();
		for(int n = 0; n < filterItemChildren.getLength(); n++) {
			Node filterDatum = filterItemChildren.item(n);							
			if(filterDatum.getNodeName().equals("BooleanConnector")) {
				fi.setBoolConnector(filterDatum.getTextContent());
			}
			if(filterDatum.getNodeName().equals("NOT")) {
				fi.setNegateFlag(filterDatum.getTextContent().equals("True"));
			}
			if(filterDatum.getNodeName().equals("RegEx")) {
				fi.setRegexFlag(filterDatum.getTextContent().equals("True"));
			}
			if(filterDatum.getNodeName().equals("Keyword")) {
				Node cdataKeyword = filterDatum.getFirstChild();
				if(cdataKeyword != null && cdataKeyword.getNodeType() == Node.CDATA_SECTION_NODE) {
					fi.setKeyword(cdataKeyword.getTextContent());
				}						
			}
		}
		logFilter.setFilterItem(rowIndex, filterItemIndex, fi);
	}

	/**
	 * Returns the live document, not a copy, so the caller's changes become part of what this
	 * parser later reads and serializes.
	 */
	public Document getConfigDoc() {
		return configDoc;
	}
}
