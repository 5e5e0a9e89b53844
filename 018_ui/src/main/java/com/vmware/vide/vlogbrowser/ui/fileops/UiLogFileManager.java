package com.vmware.vide.vlogbrowser.ui.fileops;

import com.vmware.vide.vlogbrowser.core.fileops.LogFileManager;
import com.vmware.vide.vlogbrowser.core.parser.ConfigParser;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;

/**
 * Adds log files to the log browser configuration and refreshes the
 * configuration text shown in the editor.
 */
public class UiLogFileManager extends LogFileManager {
	
	public UiLogFileManager(ConfigParser origCfgParser) throws Exception {
		super(origCfgParser);
	}
	
	/**
	 * A local host adds the given paths. Any other host adds one remote element for that host and
	 * ignores fullLogFilePaths. Either way the editor text is then replaced.
	 */
	public void addLogFiles(String srcHostChoice, String fullLogFilePaths, LogBrowserEditor editorPage) throws Exception {
		if (isLocalHost(srcHostChoice)) {
			cfgParser.addLocalSrcLogElements(fullLogFilePaths);
		} else {
			cfgParser.addRemoteSrcLogElement(srcHostChoice);
		}
		editorPage.overwriteTextInEditor(cfgParser.getXmlFromDocument());
	}
	
}
