/*
 * Hosts a chart controller for the log files open in log browser editors, and enables the "Add
 * Chart..." toolbar action only while no open log editor is still parsing. The view listens for
 * part events on the workbench page. For each editor's table viewer it adds itself as a parser-job
 * listener and adds the controller as a filter listener, so opening an editor attaches these and
 * closing one detaches them and drops that editor's subplots. When parsing finishes, the matching
 * subplot is redrawn on the UI thread. A chart click brings the owning editor to the top and moves
 * its table to the closest date.
 */
package com.vmware.vide.vlogbrowser.ui.views;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.vlogbrowser.core.chart.ILogFile;
import com.vmware.vide.vlogbrowser.core.chart.ILogItemListener;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;
import com.vmware.vide.vlogbrowser.ui.chart.LogChartController;
import com.vmware.vide.vlogbrowser.ui.chart.LogDatasetManager;
import com.vmware.vide.vlogbrowser.ui.chart.LogSubplot;
import com.vmware.vide.vlogbrowser.ui.dialogs.SelectLogsForChartDialog;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.IParserJobListener;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;
import com.vmware.vide.vlogbrowser.ui.tableviewer.ParserJobListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.jfree.data.time.DateRange;

/**
 * The LogActivityGraph displays charts for the log files currently opened
 * in log browser editors.
 *
 */
public class LogActivityGraph extends ViewPart implements ILogItemListener,
      IParserJobListener, IPartListener {

   /**
    * Toolbar action that collects the open log editors worth charting and hands them to a
    * selection dialog bound to the view's chart controller.
    */
   private class AddChartAction extends Action {

      LogActivityGraph logActivityGraph;

      public AddChartAction(LogActivityGraph logActivityGraph) {
         String text = "Add Chart...";
         this.logActivityGraph = logActivityGraph;
         setToolTipText(text);
         setText(text);
         setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "$nl$/icons/full/obj16/add_obj.gif"));
      }

      @Override
      public void run() {
         List<ILogFile> listLogFile = new ArrayList<ILogFile>();
         List<LogBrowserEditor> listOpenEditors = logActivityGraph.getOpenEditors();
         for (LogBrowserEditor editor : listOpenEditors) {
            // Each run wraps every open editor in a new LogBrowserFile; editors whose filter list
            // is still null are skipped.
            ILogFile logFile = new LogBrowserFile(editor);

            IFilteredList<LogItem> filterList = logFile.getFilterList();
            if (filterList == null) {
               continue;
            }

            int nItems = filterList.getUnfiltered().size();
            DateRange dateRange = LogDatasetManager.getDateRange(logFile);

            // An editor is offered only with at least one unfiltered item and a non-null date
            // range, so the dialog can receive an empty list.
            if (nItems > 0 && dateRange != null) {
               listLogFile.add(logFile);
            }
         }

         SelectLogsForChartDialog selector = new SelectLogsForChartDialog(
               getSite().getShell(), logChartController, listLogFile);
         selector.open();

         // The usage event is logged on every run once open() returns, whether or not any log was
         // chosen.
         HttpLogger.logActivity("vlogbrowser", "OpenGraph");

      }
   }

   /**
    * Created in createPartControl and set to null in dispose; the action and all listener
    * callbacks dereference it, so they rely on running between those two calls.
    */
   private LogChartController logChartController; 

   private AddChartAction addChartAction;

   @Override
   public void createPartControl(Composite parent) {

      logChartController = new LogChartController(parent);
      logChartController.addLogItemListener(this);

      // The action is built after the controller because run() passes the controller to the
      // dialog, and before enableCommands, which dereferences it.
      addChartAction = new AddChartAction(this);
      enableCommands();

      IActionBars bars = getViewSite().getActionBars();
      bars.getToolBarManager().add(addChartAction);

      // Wires up the editors already open; editors opened later are wired in partOpened.
      addListeners();
   }

   private void addListeners() {
      IWorkbenchPage myWorkbenchPage = getSite().getPage();
      myWorkbenchPage.addPartListener(this);

      List<LogBrowserEditor> listEditors = getOpenEditors();
      for (LogBrowserEditor editor : listEditors) {
         LogTableViewer tableViewer = editor.getLogTableViewer();

         // An editor with no table viewer yet gets no listeners here.
         if (tableViewer == null) {
            continue;
         }

         ParserJobListener parserJob = tableViewer.getParserJobListener();
         parserJob.addListener(this);
         tableViewer.addFilterListener(logChartController);
      }
   }

   private void enableCommands() {
      boolean enabled = isCommandsReadyToBeEnabled();         
      addChartAction.setEnabled(enabled);
   }

   @Override
   public void setFocus() {
   }

   /**
    * getEditor(false) returns null for editors that are not yet restored, so those fail the
    * instanceof test and are left out; a new list is built on each call.
    */
   private List<LogBrowserEditor> getOpenEditors() {
      List<LogBrowserEditor> listLogBrowserEditors = new LinkedList<LogBrowserEditor>();

      IWorkbenchPage myWorkbenchPage = getSite().getPage();
      IEditorReference[] myEditorReferences = myWorkbenchPage.getEditorReferences();

      for (IEditorReference editorReference : myEditorReferences) {
         IEditorPart editor = editorReference.getEditor(false);

         if (editor instanceof LogBrowserEditor) {
            LogBrowserEditor logBrowserEditor = (LogBrowserEditor) editor;
            listLogBrowserEditors.add(logBrowserEditor);
         }
      }

      return listLogBrowserEditors;
   }

   public LogChartController getLogChartContainer() {
      return logChartController;
   }

   @Override
   public void mouseClicked(ILogFile logFile, Date selectedDate) {
      if (logFile instanceof LogBrowserFile) {
         LogBrowserFile logBrowserFile = (LogBrowserFile) logFile;

         LogBrowserEditor editor = logBrowserFile.getEditor();

         IEditorSite site = editor.getEditorSite();
         site.getPage().bringToTop(editor);
         LogTableViewer viewer = editor.getLogTableViewer();
         viewer.findClosestDate(selectedDate);
      }
   }

   /**
    * Returns false when no log editor is open, or when any editor's parser is INITIAL, SCHEDULED
    * or RUNNING. For example, with two editors, one in another state and one RUNNING, the result
    * is false. Editors with a null viewer are ignored.
    */
   private boolean isCommandsReadyToBeEnabled() {
      List<LogBrowserEditor> listEditors = getOpenEditors();
      if (listEditors.size() == 0) {
         return false;
      }

      for (LogBrowserEditor editor : listEditors) {
         LogTableViewer viewer = editor.getLogTableViewer();

         if (viewer == null) {
            continue;
         }

         ParserJobListener parserJob = viewer.getParserJobListener();
         ParserJobListener.ParserJobState jobState = parserJob.getJobState();

         if (jobState == ParserJobListener.ParserJobState.INITIAL ||
               jobState == ParserJobListener.ParserJobState.SCHEDULED ||
               jobState == ParserJobListener.ParserJobState.RUNNING) {
            return false;
         }
      }

      return true;
   }

   @Override
   public void dispose() {
      // Listeners go first because removeListeners dereferences logChartController, which is
      // nulled just after.
      removeListeners();

      logChartController = null;
      addChartAction = null;

      super.dispose();
   }

   private void removeListeners() {
      IWorkbenchPage myWorkbenchPage = getSite().getPage();
      myWorkbenchPage.removePartListener(this);

      List<LogBrowserEditor> listEditors = getOpenEditors();
      for (LogBrowserEditor editor : listEditors) {
         LogTableViewer tableViewer = editor.getLogTableViewer();

         if (tableViewer == null) {
            continue;
         }

         ParserJobListener parserJob = tableViewer.getParserJobListener();
         parserJob.removeListener(this);         
         tableViewer.removeFilterListener(logChartController);
      }

      logChartController.removeLogItemListener(this);
   }

   // IPartListener

   @Override
   public void partActivated(IWorkbenchPart part) {
   }

   @Override
   public void partBroughtToTop(IWorkbenchPart part) {
   }

   @Override
   public void partClosed(IWorkbenchPart part) {
      if (part instanceof LogBrowserEditor) {
         LogBrowserEditor editor = (LogBrowserEditor) part;
         // The action state is re-evaluated before the closed editor's listeners are detached.
         enableCommands();
         LogTableViewer tableViewer = editor.getLogTableViewer();

         if (tableViewer == null) {
            return;
         }

         ParserJobListener parserJob = tableViewer.getParserJobListener();
         parserJob.removeListener(this);         
         tableViewer.removeFilterListener(logChartController);

         // Removes the subplots belonging to the closed editor.
         List<LogSubplot> listSubplots = logChartController.getListSubplot();
         // Walks from the end so that, if removePlot shrinks this list, the indices not yet
         // visited do not shift.
         for (int i = listSubplots.size() - 1; i >= 0; i--) {
            LogSubplot subplot = listSubplots.get(i);
            // The cast relies on every subplot's log file being a LogBrowserFile, as
            // AddChartAction creates them.
            LogBrowserFile logFile = (LogBrowserFile)subplot.getLogFile();
            LogBrowserEditor logFileEditor = logFile.getEditor();
            if (editor.equals(logFileEditor)) {
               logChartController.removePlot(subplot);
            }
         }
      }
   }

   @Override
   public void partDeactivated(IWorkbenchPart part) {
   }

   @Override
   public void partOpened(IWorkbenchPart part) {
      if (part instanceof LogBrowserEditor) {
         LogBrowserEditor editor = (LogBrowserEditor) part;
         LogTableViewer tableViewer = editor.getLogTableViewer();

         if (tableViewer == null) {
            return;
         }

         ParserJobListener parserJob = tableViewer.getParserJobListener();
         parserJob.addListener(this);         
         tableViewer.addFilterListener(logChartController);

         enableCommands();
      }
   }

   // IParserJobListener

   @Override
   public void parserScheduled() {
      enableCommands();
   }

   @Override
   public void parserRunning() {
      enableCommands();
   }

   @Override
   public void parserDone(List<Object> listObjects) {
      List<LogSubplot> listSubplot = logChartController.getListSubplot();

      for (Object obj : listObjects) {
         if (!(obj instanceof IEditorPart)) {
            continue;
         }

         IEditorPart editor = (IEditorPart) obj;
         for (final LogSubplot subplot : listSubplot) {
            LogBrowserFile logFile = (LogBrowserFile) subplot.getLogFile();
            if (editor.equals(logFile.getEditor())) {

               // The redraw is queued with asyncExec so it runs on the UI thread even when parser
               // completion is reported from another thread; the subplot is final so the Runnable
               // can capture it.
               Display.getDefault().asyncExec(new Runnable() {
                  @Override
                  public void run() {
                     logChartController.updatePlot(subplot);
                  }
               });

               break;
            }
         }
      }

      // The action is re-evaluated after every completion, since the last finished parser can make
      // it enabled.
      enableCommands();
   }
}
