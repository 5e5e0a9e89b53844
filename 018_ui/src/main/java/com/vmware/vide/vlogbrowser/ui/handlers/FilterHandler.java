/*
 * Runs the full filter dialog for the active log browser editor and applies its result. The dialog
 * is seeded with the viewer's current filter, the named filters and the saved-filters file path.
 * When the quick-filter box holds only a keyword, a temporary filter built from that box is used
 * instead. On OK the quick-filter controls are reset or set to show the chosen filter, and the
 * script recorder is updated. LogFilterRunner then applies the filter under a progress dialog.
 */
package com.vmware.vide.vlogbrowser.ui.handlers;

import com.vmware.vide.utils.xml.JaxbUtils;
import com.vmware.vide.vlogbrowser.core.model.LogFilter;
import com.vmware.vide.vlogbrowser.core.script.api.ILogBrowserScriptRecorder;
import com.vmware.vide.vlogbrowser.core.script.api.LogBrowserScriptRecorderManager;
import com.vmware.vide.vlogbrowser.core.utils.WsUtils;
import com.vmware.vide.vlogbrowser.core.ws.model.FilterResult;
import com.vmware.vide.vlogbrowser.ui.dialogs.FilterDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.runners.LogFilterRunner;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class FilterHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Shell shell = window.getShell();
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof LogBrowserEditor) {
			try {
				LogBrowserEditor vlbEditor = (LogBrowserEditor) editor;
				LogTableViewer myLogTableViewer = vlbEditor.getLogTableViewer();
			
				LogFilter myLogFilter = myLogTableViewer.getMyLogFilter();
				// recorder for the log browser script
				ILogBrowserScriptRecorder recorder = LogBrowserScriptRecorderManager.getInstance()
						.getRecorder();	
				String resName = vlbEditor.getConfigFileName();
				String prjName = vlbEditor.getProjectName();									

				// if there is a keyword/string currently in the textbox, just
				// create a phony
				if (myLogFilter.isJustAKeyword()) {
					myLogFilter = new LogFilter("", 0, 2);
					myLogFilter.setFirstKeyword(myLogTableViewer.getTxtFilterStr());
					// this returns a string, so it needs to be
					// parsed to int first
					int numSurrLines = Integer.parseInt(myLogTableViewer
							.getCboFilterAddLinesStr());
					myLogFilter.setNumSurroundingLines(numSurrLines);
				}
				Map<String, LogFilter> namedLogFilters = myLogTableViewer
						.getNamedLogFilters();
				String savedFiltersFilePath = myLogTableViewer
						.getExternalFiltersFilePath();

				FilterDialog myFilterDialog = new FilterDialog(shell,
						myLogFilter, namedLogFilters, savedFiltersFilePath,
						vlbEditor);
				myFilterDialog.open();
				int dialogResult = myFilterDialog.getReturnCode();

				// The return code is read after open(), and anything but OK leaves the table and
				// the quick-filter controls unchanged.
				if (dialogResult == Window.OK) {
					myLogFilter = myFilterDialog.getMyLogFilter();

					// The branch is chosen by the label text of the last button pushed, so a
					// change to that label in the dialog changes which branch runs here.
					if (myFilterDialog.getLastButtonPushed().equals(
							"Unfilter and Clear Form")) {
						//clear the applied filter record
						recorder.applyFilterByName(prjName, resName, "");
						
						// The reset puts the quick-filter controls back to their idle values: the
						// button reads Filter, the combo shows zero extra lines, and the text box
						// is empty and editable.
						myLogTableViewer.setBtnFilterStr("Filter");
						myLogTableViewer.setCboFilterAddLinesStr("0");
						myLogTableViewer.setTxtFilterStr("");

						// set the Text back to editable
						myLogTableViewer.setTxtFilterEditable(true);
					} else {
						// create various strings to fill in the quick filter
						// stuff
						myLogTableViewer.setBtnFilterStr("Unfilter");

						String aroundString = Integer.toString(myLogFilter
								.getNumSurroundingLines());
						myLogTableViewer.setCboFilterAddLinesStr(aroundString);

						// The filter's name, not its keyword, fills the text box. The box stays
						// read-only while this filter is applied.
						myLogTableViewer.setTxtFilterStr(myLogFilter.getName());
						// set the Text to noneditable
						myLogTableViewer.setTxtFilterEditable(false);
						
						// record the filter so it is saved in the script
						try{
							// The filter is wrapped as a FilterResult and serialized to XML. The
							// recorder stores it under the filter's name, together with the
							// project and config file names.
							FilterResult filterResult = WsUtils.createFilterResult(null, myLogFilter);
							String xml = JaxbUtils.toPrettyXml(FilterResult.class, filterResult, false);
							//add saved filter into configuration
							recorder.saveFilter(prjName, resName, myLogFilter.getName(), xml);
						}catch(Exception e){
							// recording failures are logged but do not stop the filter
							e.printStackTrace();
						}
												
					}
					// The dialog's saved-filters path is written back to the viewer, so the next
					// filter dialog opens with the same file.
					myLogTableViewer.setExternalFiltersFilePath(myFilterDialog.getExternalFiltersFilePath());

					// The runner gets the dialog's filter in both branches, so unfiltering also
					// passes through it.
					LogFilterRunner lfRunner = new LogFilterRunner(myLogTableViewer,
							myLogFilter);
					try {
						// run(false, false, ...) executes the runner on the UI thread with no
						// cancel option, and the call returns once filtering ends.
						new ProgressMonitorDialog(vlbEditor.getSite()
								.getShell()).run(false, false, lfRunner);
					} catch (Exception e1) {
						MessageDialog.openError(vlbEditor.getSite()
								.getShell(), "Error",
								"While trying to set the filter keyword, "
										+ "an error occurred: "
										+ e1.getMessage());
						e1.printStackTrace();
					}// try-catch
				}// if
			}
			catch (Exception e1) {
					// This catch reports any failure from reading the viewer state through
					// updating the controls, using the editor's own shell.
					MessageDialog.openError(editor
							.getSite().getShell(), "Error",
							"While trying to set the filter keyword, "
									+ "an error occurred: "
									+ e1.getMessage());
						e1.printStackTrace();
			}// try-catch
		}
		return null;
	}

}
