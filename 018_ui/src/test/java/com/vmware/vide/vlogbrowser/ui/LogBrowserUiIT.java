/*
 * Drives the log browser's Eclipse UI end to end from a JUnit thread. setUp writes a 40-line log
 * and two sibling logs to a temp folder, then tests a_ to j_ run in name order against one editor,
 * whose editor, viewer and .logx file sit in static fields set by the first test. Every widget
 * access goes through call or run onto the SWT UI thread with syncExec. Actions that open modal
 * dialogs are posted with asyncExec, and the resulting shell is then found by title or content
 * with waitForShell. Widgets are located by walking the control tree and matching a "name" data
 * key, a tooltip or a button label, and each test relies on filter, highlight and file state left
 * by the earlier ones.
 */
package com.vmware.vide.vlogbrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.export.EnumLogExport;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.script.recorder.ScriptRecorderManager;
import com.vmware.vide.vlogbrowser.ui.chart.LogSubplot;
import com.vmware.vide.vlogbrowser.ui.dialogs.FilterDialogRow;
import com.vmware.vide.vlogbrowser.ui.dialogs.highlight.HighlightElement;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;
import com.vmware.vide.vlogbrowser.ui.views.LogActivityGraph;
import com.vmware.vide.vlogbrowser.ui.wizards.LogBrowserNewWizard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The log browser jobs in the workbench, on a log made here: 40 entries one second apart, every
 * fourth an ERROR and the one after it a WARN about the disk.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogBrowserUiIT {

   /**
    * Prefix of command ids; each test appends a short suffix such as "filter" or "refresh" and
    * passes the result to command or open.
    */
   private static final String CMD = "com.vmware.vide.vlogbrowser.commands.";
   /**
    * SWT display of the running workbench; call posts every widget access to it.
    */
   private static Display display;
   /**
    * Temp folder holding the generated logs, exports, script, templates and bundle; created once
    * in setUp and reused by every test.
    */
   private static File dir;
   /**
    * Editor opened by the a_ test; later tests expect it to stay open until i_, which expects it
    * to close when its .logx is deleted.
    */
   private static LogBrowserEditor editor;
   /**
    * Table viewer of that editor; b_ replaces it after each rebuild because the editor then holds
    * a new viewer object, and field and sel read whichever one is current.
    */
   private static LogTableViewer viewer;
   /**
    * Workspace .logx file behind the editor; fileText reads its saved contents from disk.
    */
   private static IFile logx;

   /**
    * Runs once before the first test, while only the workbench window is open.
    */
   @BeforeClass
   public static void setUp() throws Exception {
      dir = Files.createTempDirectory("lbui").toFile();
      StringBuilder log = new StringBuilder();
      for (int i = 0; i < 40; i++) {
         // Picks by i modulo 4: remainder 0 gives ERROR, 1 gives WARN, 2 and 3 give INFO, so the
         // 40 lines hold 10 ERROR, 10 WARN and 20 INFO entries, the counts c_ relies on when it
         // filters.
         String text = i % 4 == 0 ? "ERROR timeout contacting backend" : i % 4 == 1 ? "WARN disk usage high" : "INFO ok";
         // Seconds run 00 to 39 with two digits and each line ends with "#i", so line i=21 is
         // stamped 10:00:21 and carries "#21"; %n gives the platform line separator.
         log.append(String.format("2024-03-01 10:00:%02d %s #%d%n", i, text, i));
      }
      Files.write(new File(dir, "app.log").toPath(), log.toString().getBytes());
      // A subfolder with two one-line logs that d_ adds to the editor, bringing the unfiltered
      // total from 40 to 42.
      new File(dir, "more").mkdir();
      Files.write(new File(dir, "more/more.log").toPath(), "2024-03-01 10:01:00 INFO added\n".getBytes());
      Files.write(new File(dir, "more/other.log").toPath(), "2024-03-01 10:02:00 INFO other\n".getBytes());
      // Stored so that call and the async posts can reach the UI thread.
      display = PlatformUI.getWorkbench().getDisplay();
      // The window size is set through run because SWT widgets may only be touched on the UI
      // thread.
      run(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().setBounds(0, 0, 1280, 1000));
   }

   @Test
   public void a_wizardCreatesLogxAndOpensEditor() throws Exception {
      // newLogx leaves the dialog open on its last page, so only Finish remains; "Local" and the
      // format name must match combo entries exactly.
      WizardDialog wizard = newLogx("Local", "Timestamped text log", "LbTest", dir);
      run(() -> press(wizard.getShell(), "Finish"));
      // Loading continues after Finish returns, so the test polls until the active editor has a
      // viewer listing all 40 lines.
      waitFor(() -> active() != null && active().getLogTableViewer() != null
            && active().getLogTableViewer().getFilterList().size() == 40);
      editor = active();
      viewer = editor.getLogTableViewer();
      // The expected path is project LbTest plus a file name built from host and format with
      // spaces turned into underscores.
      logx = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("LbTest/Local_Timestamped_text_log.logx"));
      assertTrue(logx.exists());
   }

   @Test
   public void b_editorShowsColumnsAndMarksBrokenLogx() throws Exception {
      // The header texts are joined after a leading space and then trimmed, so three columns give
      // exactly "Index Time Message".
      assertEquals("Index Time Message", call(() -> {
         String names = "";
         for (org.eclipse.swt.widgets.TableColumn c : viewer.getJfaceTableViewer().getTable().getColumns()) {
            names += " " + c.getText();
         }
         return names.trim();
      }));
      String xml = new String(Files.readAllBytes(logx.getLocation().toFile().toPath()));
      // Inserting an unclosed element after <LogFormat> makes the XML invalid; the editor must
      // then put exactly one problem marker on the file itself (depth zero).
      run(() -> editor.overwriteTextInEditor(xml.replace("<LogFormat>", "<LogFormat><oops")));
      assertEquals(1, logx.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
      // Writing the original text back must clear that marker, leaving zero.
      run(() -> editor.overwriteTextInEditor(xml));
      assertEquals(0, logx.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
      // another open log whose .logx is broken has no table: it is left out of the other logs
      IFile broken = logx.getProject().getFile("broken.logx");
      broken.create(new ByteArrayInputStream(xml.replace("<LogFormat>", "<LogFormat><oops").getBytes()), true, null);
      // IDE.openEditor needs the UI thread, so it goes through call; the part is kept so it can be
      // closed unsaved.
      IEditorPart other = call(() -> IDE.openEditor(page(), broken));
      assertEquals(0, call(() -> editor.getOtherOpenVLBEditorNames()).length);
      // Only has to finish without an exception while the broken editor is open.
      run(() -> editor.findByDateInOtherEditors(new Date()));
      run(() -> page().closeEditor(other, false));
      broken.delete(true, null);
      // Reactivating makes active() and the handler service target this editor again for the steps
      // that follow.
      run(() -> editor.getSite().getPage().activate(editor));
      // the table built again twice, as after a change on disk: the earlier formats' files are closed
      Method sync = LogBrowserEditor.class.getDeclaredMethod("syncTableViewerPage");
      sync.setAccessible(true);
      for (int i = 0; i < 2; i++) {
         // Reads the message of the first entry through the current viewer's format and log file
         // before each rebuild.
         field(viewer.getFilterList().get(0), 2);
         run(() -> sync.invoke(editor));
         // The rebuild replaces the viewer, so the wait asks the editor for its viewer anew
         // instead of using the static field.
         waitFor(() -> editor.getLogTableViewer() != null && editor.getLogTableViewer().getFilterList().size() == 40);
         viewer = editor.getLogTableViewer();
      }
      field(viewer.getFilterList().get(0), 2);
      // Counts descriptors in /proc/self/fd whose link ends in /app.log; after two rebuilds and a
      // fresh read, exactly one must be open.
      assertEquals(1, openFiles("/app.log"));
   }

   @Test
   public void c_filterFindAndHighlight() throws Exception {
      run(() -> {
         // The quick filter box is found by its "name" data key; a KeyDown with keyCode CR stands
         // for pressing Enter, which applies the filter.
         Text filter = named(editor.getLogTableViewer().getPageComposite(), Text.class, "txtFilter");
         filter.setText("ERROR");
         Event enter = new Event();
         enter.keyCode = SWT.CR;
         filter.notifyListeners(SWT.KeyDown, enter);
      });
      // Only the 10 ERROR lines (i = 0, 4, ..., 36) pass.
      waitFor(() -> viewer.getFilterList().size() == 10);

      // open posts the command and waits for the dialog with this exact title.
      Shell shell = open(CMD + "filter", "Keyword Filtering with a Named Filter");
      // Pressing Filter with no name must not apply anything; the dialog stays up and shows the
      // validation label checked next.
      run(() -> press(shell, "Filter"));
      assertTrue(call(() -> hasLabel(shell, "Please enter a name for the filter.")));
      run(() -> {
         named(shell, Combo.class, "cboName").setText("errs");
         // tipped lists matches in depth-first tree order, so index 1 is the second connector
         // combo, and index 2 below is the third keyword box in that order.
         Combo rowConn = tipped(shell, Combo.class, FilterDialogRow.BOOL_CONN_TOOLTIP_TEXT).get(1);
         rowConn.select(rowConn.indexOf("OR"));
         // Selecting in code fires no event, so Modify is sent by hand for the dialog to take the
         // new connector.
         rowConn.notifyListeners(SWT.Modify, new Event());
         tipped(shell, Text.class, FilterDialogRow.KEYWORD_TOOLTIP_TEXT).get(2).setText("WARN");
         press(shell, "Filter");
      });
      // ERROR or WARN gives 10 + 10 = 20 entries.
      waitFor(() -> viewer.getFilterList().size() == 20);
      // The named filter is saved into the .logx, where its name appears as a CDATA section.
      assertTrue(fileText().contains("<![CDATA[errs]]>"));

      Shell find = open(CMD + "find", "Find by keyword");
      run(() -> {
         // The first Text in the find dialog is the keyword box.
         widgets(find, Text.class).get(0).setText("disk");
         press(find, "Find next...");
         press(find, "Close");
      });
      // Find next moved the table selection to the first entry whose message contains "disk".
      LogItem first = selected();
      assertTrue(field(first, 2).contains("disk"));
      command(CMD + "findnext");
      // findnext is posted asynchronously, so the test polls until the selection is a different
      // object; identity, not equality, is compared.
      waitFor(() -> sel() != first);
      assertTrue(field(selected(), 2).contains("disk"));

      Shell date = open(CMD + "findbydate", "Find by Timestamp or Adjust All Timestamps");
      run(() -> {
         // A value not in the yyyy-MM-dd HH:mm:ss.SSS form must leave the dialog open with the
         // parse-error label.
         widgets(date, Text.class).get(0).setText("yesterday");
         press(date, "Find");
      });
      assertTrue(call(() -> hasLabel(date, "Error parsing date. Use format: yyyy-MM-dd HH:mm:ss.SSS")));
      run(() -> {
         widgets(date, Text.class).get(0).setText("2024-03-01 10:00:21.000");
         press(date, "Find");
      });
      // The line stamped 10:00:21 is line i=21, the 22nd line, and the found entry must carry
      // index number 22.
      assertEquals(22, selected().getLogIndexNum());
      run(() -> {
         widgets(date, Text.class).get(0).setText("2024-03-01 11:00:21.000");
         // Adjust with 11:00:21 while the entry stamped 10:00:21 is selected shifts timestamps by
         // one hour, stored in the .logx as 3600000 ms.
         press(date, "Adjust");
      });
      assertTrue(fileText().contains("<DateDelta>3600000</DateDelta>"));
      run(() -> {
         // Clear Adjustment runs before Close so later tests see the original timestamps.
         press(date, "Clear Adjustment");
         press(date, "Close");
      });

      Shell highlight = open(CMD + "highlight", "Highlight a keyword");
      run(() -> {
         widgets(highlight, Text.class).get(0).setText("disk");
         press(highlight, "Highlight");
         press(highlight, "Close");
      });
      // Once a keyword is highlighted, the toggle button's text reads Unhighlight.
      assertEquals("Unhighlight", call(() -> viewer.getBtnHighlightStr()));
      // The first link opens a blocking dialog, so its Selection event is posted asynchronously
      // and the dialog is then found as the shell with a Remove button.
      display.asyncExec(() -> widgets(viewer.getPageComposite(), Link.class).get(0).notifyListeners(SWT.Selection, new Event()));
      Shell advanced = waitForShell(s -> !widgets(s, Button.class).isEmpty() && hasButton(s, "Remove"));
      run(() -> {
         // Add creates a row; its keyword is set on the row's HighlightElement data directly
         // rather than through a cell editor.
         press(advanced, "Add");
         Table table = widgets(advanced, Table.class).get(0);
         ((HighlightElement) table.getItem(0).getData()).setKeyword("timeout");
         press(advanced, "Highlight");
         press(advanced, "Close");
      });
      // A second link must become visible once the advanced highlight applies.
      assertTrue(call(() -> widgets(viewer.getPageComposite(), Link.class).get(1).getVisible()));
      // The advanced highlight is saved into the .logx as a text attribute.
      assertTrue(fileText().contains("text=\"timeout\""));
   }

   @Test
   public void d_addRefreshInfoCopyExport() throws Exception {
      Shell add = open(CMD + "addlogfiles", "Add Log Files");
      run(() -> {
         // Two paths in one box are separated by a semicolon.
         named(add, Text.class, "txtLogFile").setText(new File(dir, "more/more.log") + ";" + new File(dir, "more/other.log"));
         press(add, "Add");
      });
      // the table is drawn again while the list reloads: no error dialog
      waitFor(() -> viewer.getFilterList().getUnfiltered().size() == 42
            && viewer.getJfaceTableViewer().getTable().getItemCount() == viewer.getFilterList().size());
      // Waits another second so that a late error dialog from the redraw would have time to
      // appear; dialogs() returns "" when only the workbench window is visible.
      Thread.sleep(1000);
      assertEquals("", call(() -> dialogs()));
      // Kept to compare by identity after the refresh.
      LogItem before = viewer.getFilterList().getUnfiltered().get(0);
      command(CMD + "refresh");
      // Refresh rebuilds the items, so the count stays at 42 while the first item becomes a new
      // object.
      waitFor(() -> viewer.getFilterList().getUnfiltered().size() == 42
            && viewer.getFilterList().getUnfiltered().get(0) != before);

      Shell info = open(CMD + "loginfo", "Log File Information");
      String text = call(() -> widgets(info, Text.class).get(0).getText());
      // The text is passed as the assertion message, so it is printed if either file name is
      // missing.
      assertTrue(text, text.contains("app.log") && text.contains("more.log"));
      run(() -> press(info, "OK"));

      LogItem copiedItem = call(() -> viewer.getFilterList().get(0));
      // Selection is set on the JFace viewer so the copy command acts on exactly this entry.
      run(() -> viewer.getJfaceTableViewer().setSelection(new StructuredSelection(copiedItem)));
      command(CMD + "copyclipboard");
      // The copy command runs asynchronously; the half-second pause gives it time before the
      // clipboard is read on the UI thread.
      Thread.sleep(500);
      String copied = call(() -> (String) new Clipboard(display).getContents(TextTransfer.getInstance()));
      assertTrue(copied, copied.contains(field(copiedItem, 2).trim()));

      // Every export format is tried with the filtered events; entry #1 is a WARN line, so it
      // passes the ERROR-or-WARN filter and must appear in each output.
      for (EnumLogExport format : EnumLogExport.values()) {
         File out = new File(dir, "export." + format.getOption());
         export(format, out, false, "Success");
         assertTrue(format + "", new String(Files.readAllBytes(out.toPath())).contains("disk usage high #1"));
      }
      // With all events the output must also hold lines the filter hides, such as INFO ok #2, and
      // the line from the added more.log.
      File all = new File(dir, "all.txt");
      export(EnumLogExport.TXT, all, true, "Success");
      String allText = new String(Files.readAllBytes(all.toPath()));
      assertTrue(allText.contains("INFO ok #2") && allText.contains("INFO added"));
      // a write that fails is no success
      export(EnumLogExport.TXT, new File("/dev/full"), true, "Error");
   }

   /**
    * Drives the export dialog for one format, target file and event scope, then waits for a shell
    * titled with the expected result, "Success" or "Error", and closes it.
    */
   private void export(EnumLogExport format, File out, boolean allEvents, String result) throws Exception {
      Shell shell = open(CMD + "export", "Export log file");
      run(() -> {
         Combo combo = widgets(shell, Combo.class).get(0);
         // The format is chosen by its description text; select fires no event, so Selection is
         // sent by hand.
         combo.select(combo.indexOf(format.getDescription()));
         combo.notifyListeners(SWT.Selection, new Event());
         widgets(shell, Text.class).get(0).setText(out.getPath());
         for (Button b : widgets(shell, Button.class)) {
            if (b.getText().equals("All events") || b.getText().equals("Filtered events")) {
               // Each scope radio is set only when it matches allEvents: true gives All events set
               // and Filtered events cleared, false the reverse.
               b.setSelection(b.getText().equals("All events") == allEvents);
            }
         }
      });
      // Export is pressed asynchronously because the result dialog blocks the UI thread until it
      // is closed.
      display.asyncExec(() -> press(shell, "Export"));
      Shell success = waitForShell(s -> s.getText().equals(result));
      run(() -> success.close());
   }

   @Test
   public void e_detailViewAndActivityGraph() throws Exception {
      // Entry 1 of the filtered list, read on the UI thread.
      LogItem item = call(() -> viewer.getFilterList().get(1));
      run(() -> {
         viewer.getJfaceTableViewer().setSelection(new StructuredSelection(item));
         // DefaultSelection is the event a double-click or Enter on a row sends, and it is what
         // opens the detail view.
         viewer.getJfaceTableViewer().getTable().notifyListeners(SWT.DefaultSelection, new Event());
      });
      String message = field(item, 2).trim();
      // the view shows each field of the entry in a read-only box
      assertTrue(call(() -> {
         // Searches all widgets of the workbench window for a read-only Text holding the message;
         // the view lookup then confirms the detail view is open.
         for (Text t : widgets(workbenchShell(), Text.class)) {
            if (!t.getEditable() && t.getText().trim().equals(message)) {
               return page().findView("com.vmware.vide.vlogbrowser.ui.logEntryDetailView") != null;
            }
         }
         return false;
      }));

      LogActivityGraph graph = call(() -> (LogActivityGraph) page().showView("com.vmware.vide.vlogbrowser.ui.logActivityGraph"));
      // The first toolbar action opens a modal file-selection dialog, so it runs asynchronously.
      display.asyncExec(() -> ((ActionContributionItem) graph.getViewSite().getActionBars().getToolBarManager()
            .getItems()[0]).getAction().run());
      Shell select = waitForShell(s -> s.getText().equals("Add Log File(s) to Graph"));
      run(() -> {
         press(select, "Select All");
         press(select, "OK");
      });
      List<LogSubplot> plots = call(() -> graph.getLogChartContainer().getListSubplot());
      assertEquals(1, plots.size());
      // A click 400 ms after the entry's timestamp falls within the one-second spacing of the log
      // lines, and the editor must select this same entry.
      run(() -> graph.mouseClicked(plots.get(0).getLogFile(), new Date(item.getLogDate().getTime() + 400)));
      assertEquals(item.getLogIndexNum(), selected().getLogIndexNum());
   }

   @Test
   public void f_recordingWritesCliCommands() throws Exception {
      File script = new File(dir, "lb-script.sh");
      assertTrue(script.createNewFile());
      // Recording starts into the empty file just made; the keyword and findnext below are the
      // recorded actions.
      ScriptRecorderManager.getInstance().startRecording(script);
      run(() -> viewer.setFindKeyword("timeout"));
      LogItem before = selected();
      command(CMD + "findnext");
      // Waits for findnext to move the selection before the recording is stopped.
      waitFor(() -> sel() != before);
      // stopRecording returns the path of the written script, which is read back next.
      String path = ScriptRecorderManager.getInstance().stopRecording(null);
      String recorded = new String(Files.readAllBytes(new File(path).toPath()));
      // The recorded text must hold the CLI find command and the keyword.
      assertTrue(recorded, recorded.contains("vmwb-lbcli find ") && recorded.contains("timeout"));
   }

   @Test
   public void g_customTemplateFolderShowsInWizard() throws Exception {
      File templates = new File(dir, "templates");
      templates.mkdir();
      // The template is the test's own .logx with only its Name element changed, so the wizard
      // should list it under the new name.
      String custom = new String(Files.readAllBytes(logx.getLocation().toFile().toPath()))
            .replace("<Name>Timestamped text log</Name>", "<Name>Custom test format</Name>");
      Files.write(new File(templates, "custom.logx").toPath(), custom.getBytes());
      run(() -> {
         PreferenceDialog prefs = PreferencesUtil.createPreferenceDialogOn(workbenchShell(),
               "com.vmware.vide.vlogbrowser.ui.preferences.LogBrowserPreferencePage", null, null);
         // Non-blocking open keeps the UI-thread task from waiting on the dialog, so the folder
         // can be added in the same task.
         prefs.setBlockOnOpen(false);
         prefs.open();
         // A row is added to the page's first table directly, as if the folder had been chosen,
         // and Apply and Close stores it.
         new TableItem(widgets(prefs.getShell(), Table.class).get(0), SWT.NONE).setText(templates.getPath());
         press(prefs.getShell(), "Apply and Close");
      });
      try {
         assertTrue(call(() -> {
            WizardDialog dialog = new WizardDialog(workbenchShell(), new LogBrowserNewWizard());
            dialog.setBlockOnOpen(false);
            dialog.open();
            Combo host = named(dialog.getShell(), Combo.class, "cboSrcHost");
            host.select(host.indexOf("Local"));
            // The format list fills after a host is chosen, hence the Modify event after select.
            host.notifyListeners(SWT.Modify, new Event());
            boolean found = false;
            for (String format : named(dialog.getShell(), Combo.class, "cboLogFormat").getItems()) {
               // Items are compared trimmed; a single match sets found.
               found |= format.trim().equals("Custom test format");
            }
            dialog.close();
            return found;
         }));
      } finally {
         // Clears the custom template folders even when the assertion fails, so later wizards list
         // only built-in formats.
         LogBrowserPlugin.getDefault().getLogBrowserManager().setCustomTemplateDirs(new String[0]);
      }
   }

   @Test
   public void h_missingLogFileWarnsOnce() throws Exception {
      Shell add = open(CMD + "addlogfiles", "Add Log Files");
      run(() -> {
         // A path in the temp folder that was never created.
         named(add, Text.class, "txtLogFile").setText(new File(dir, "gone.log").getPath());
         press(add, "Add");
      });
      Shell warning = waitForShell(s -> s.getText().equals("Warning"));
      assertTrue(call(() -> widgets(warning, Label.class).stream().anyMatch(l -> l.getText().contains("gone.log"))));
      run(() -> press(warning, "OK"));
      // Waits a second; dialogs() then being empty shows that no second warning followed the
      // first.
      Thread.sleep(1000);
      assertEquals("", call(() -> dialogs()));
   }

   @Test
   public void i_deletingLogxClosesEditorAndCache() throws Exception {
      // With (?s) the .* also crosses line ends, so the whole file is replaced by the text between
      // the logx_ID tags.
      String id = fileText().replaceAll("(?s).*<logx_ID>(.*)</logx_ID>.*", "$1");
      File cache = new File(LogBrowserConsts.CACHE_DIR, id);
      // The editor keeps a cache folder named after that id; it must exist before the delete.
      assertTrue(cache.isDirectory());
      run(() -> logx.delete(true, true, null));
      // Done once no editor is left or none matches this editor's input.
      waitFor(() -> page().getEditorReferences().length == 0 || page().findEditor(editor.getEditorInput()) == null);
      // The cache folder must be removed as well.
      waitFor(() -> !cache.exists());
   }

   /**
    * Two log types of an ESX host through a Remote Systems connection named apart from its host,
    * then a log bundle on it: the ESX stand-in answers for the host, the local ssh account serves
    * the files.
    */
   @Test
   public void j_remoteLogsOfAnEsxConnection() throws Exception {
      // Assume skips the test, rather than failing it, when no password is set in the environment.
      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
      Assume.assumeNotNull(password);
      File logs = new File(dir, "esx");
      logs.mkdir();
      Files.write(new File(logs, "hostd.log").toPath(), ("2024-01-05T10:00:01.123Z info hostd[2099] [sub=Vimsvc] Task created\n"
            + "2024-01-05T10:00:02.123Z warning hostd[2099] [sub=Vimsvc] Task failed\n").getBytes());
      Files.write(new File(logs, "vmkernel.log").toPath(), ("2024-01-05T10:00:01.123Z cpu3:2097700)ScsiDevice: device online\n"
            + "2024-01-05T10:00:03.123Z cpu1:2097700)NetPort: link up\n").getBytes());
      // Files are made readable by all users and directories searchable, so the ssh account, which
      // may differ from the user running the test, can read them.
      for (File f : new File[] { dir, logs, new File(logs, "hostd.log"), new File(logs, "vmkernel.log") }) {
         f.setReadable(true, false);
         f.setExecutable(f.isDirectory(), false);
      }
      // The helper class is loaded through the named bundle's class loader and called by
      // reflection.
      Class<?> esx = Platform.getBundle("com.vmware.vide.rse").loadClass("com.vmware.vide.rse.RseTestSupport");
      esx.getMethod("startEsx").invoke(null);
      // The connection is named "esx-ip" while its host name is the resolved IP address of
      // VMWB_TEST_SSH_HOST, localhost by default, so the two names differ.
      IHost host = RSECorePlugin.getTheSystemRegistry().createHost(
            RSECorePlugin.getTheCoreRegistry().getSystemTypeById("vide.rse.systemtype.esx"), "esx-ip",
            InetAddress.getByName(System.getenv().getOrDefault("VMWB_TEST_SSH_HOST", "localhost")).getHostAddress(), "");
      // Credentials go on the first connector service; the user defaults to vmwbtest.
      IConnectorService cs = host.getConnectorServices()[0];
      String user = System.getenv().getOrDefault("VMWB_TEST_SSH_USER", "vmwbtest");
      cs.setUserId(user);
      cs.setPassword(user, password, false, true);
      try {
         for (String type : new String[] { "hostd", "vmkernel" }) {
            WizardDialog wizard = newLogx("esx-ip", type, "LbRemote", logs);
            // the log loads while Finish runs; a failure shows a dialog that would wait for the test
            display.asyncExec(() -> press(wizard.getShell(), "Finish"));
            // Each format is awaited by name as well as by its two lines, so the loop cannot
            // mistake the previous editor for the new one.
            waitFor(() -> active() != null && active().getLogTableViewer() != null
                  && active().getLogTableViewer().getLogFormatName().equals(type)
                  && active().getLogTableViewer().getFilterList().size() == 2);
         }
         // An empty string means no error dialog appeared while either log loaded.
         assertEquals("", call(() -> dialogs()));
         // The active editor is the vmkernel one, whose second line must hold "NetPort: link up"
         // in field 3.
         assertTrue(call(() -> active().getLogTableViewer().getFilterList().get(1)
               .getLogField(3, active().getLogTableViewer().getLogFormat()).toString().contains("NetPort: link up")));

         // without a saved password, Cancel at the prompt gives the log's read error
         for (IConnectorService c : host.getConnectorServices()) {
            // Disconnecting and clearing the stored password on every connector service makes the
            // next read prompt for one.
            c.disconnect(null);
            c.clearPassword(true);
         }
         command(CMD + "refresh");
         // The refresh reaches the host, which asks for a password since none is stored.
         Shell prompt = waitForShell(s -> s.getText().equals("Enter Password"));
         run(() -> press(prompt, "Cancel"));
         Shell error = waitForShell(s -> s.getText().equals("Read Error"));
         run(() -> press(error, "OK"));
         run(() -> page().closeAllEditors(false));
         // The password is stored again for the bundle step that follows.
         cs.setPassword(user, password, false, true);

         // the same logs in a bundle on that host
         File bundled = new File(dir, "b/esx-host1-2024-01-05--10.00/var/log");
         // Mirrors an unpacked bundle: one top folder, then var/log with both logs copied in.
         bundled.mkdirs();
         for (String log : new String[] { "hostd.log", "vmkernel.log" }) {
            Files.copy(new File(logs, log).toPath(), new File(bundled, log).toPath());
         }
         File bundle = new File(dir, "esx-host1.tgz");
         // tar packs the top folder relative to dir/b, and the process must exit with code 0.
         assertEquals(0, new ProcessBuilder("tar", "czf", bundle.getPath(), "-C", new File(dir, "b").getPath(),
               "esx-host1-2024-01-05--10.00").start().waitFor());
         bundle.setReadable(true, false);
         // A file argument makes newLogx fill the bundle path box instead of the folder box.
         WizardDialog wizard = newLogx("esx-ip", "[VMware Log Bundle]", "LbRemote", bundle);
         run(() -> press(wizard.getShell(), "Finish"));
         // The test expects the wizard to write this .logx for the hostd log of the bundle and
         // opens it by that name.
         IFile hostd = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("LbRemote/host1_hostd_vmsp.logx"));
         waitFor(() -> hostd.exists());
         run(() -> IDE.openEditor(page(), hostd));
         waitFor(() -> active() != null && active().getLogTableViewer() != null
               && active().getLogTableViewer().getFilterList().size() == 2);
         assertEquals("", call(() -> dialogs()));
      } finally {
         // Runs even on failure: removes the project with its contents, then the connection, then
         // stops the helper service.
         run(() -> ResourcesPlugin.getWorkspace().getRoot().getProject("LbRemote").delete(true, true, null));
         RSECorePlugin.getTheSystemRegistry().deleteHost(host);
         esx.getMethod("stopEsx").invoke(null);
      }
   }

   // helpers

   /** The new-log wizard, filled in up to its last page, for a host, format, project and folder. */
   private static WizardDialog newLogx(String hostName, String formatName, String project, File folder) throws Exception {
      // Builds and opens the wizard inside one UI-thread task; setBlockOnOpen(false) lets open
      // return with the dialog still showing, so it can be filled and returned.
      return call(() -> {
         LogBrowserNewWizard wizard = new LogBrowserNewWizard();
         wizard.init(PlatformUI.getWorkbench(), new StructuredSelection());
         WizardDialog dialog = new WizardDialog(workbenchShell(), wizard);
         dialog.setBlockOnOpen(false);
         dialog.open();
         Combo host = named(dialog.getShell(), Combo.class, "cboSrcHost");
         host.select(host.indexOf(hostName));
         // Selecting in code fires no event, so Modify is sent for the wizard to load the formats
         // of that host.
         host.notifyListeners(SWT.Modify, new Event());
         Combo format = named(dialog.getShell(), Combo.class, "cboLogFormat");
         // Items are matched after trimming; with several matches the last stays selected, and
         // with none the earlier selection stays.
         for (int i = 0; i < format.getItemCount(); i++) {
            if (format.getItem(i).trim().equals(formatName)) {
               format.select(i);
            }
         }
         format.notifyListeners(SWT.Modify, new Event());
         named(dialog.getShell(), Text.class, "txtProjContainer").setText(project);
         // KeyUp is sent after setText so the page checks the project name as it would on typing.
         named(dialog.getShell(), Text.class, "txtProjContainer").notifyListeners(SWT.KeyUp, new Event());
         press(dialog.getShell(), "Next >");
         // A plain file is taken as a bundle archive and goes in txtTGZFilepath; a folder goes in
         // txtParentDir.
         named(dialog.getShell(), Text.class, folder.isFile() ? "txtTGZFilepath" : "txtParentDir").setText(folder.getPath());
         press(dialog.getShell(), "Next >");
         return dialog;
      });
   }

   /**
    * Like Runnable but allowed to throw checked exceptions, so UI steps can call methods such as
    * invoke or create.
    */
   interface UiRunnable {
      void run() throws Exception;
   }

   /**
    * Runs r on the UI thread, waits for it and discards the result.
    */
   private static void run(UiRunnable r) throws Exception {
      call(() -> {
         r.run();
         return null;
      });
   }

   /**
    * Runs c through syncExec, so the caller waits until it finishes; one-element arrays carry the
    * result and any exception out of the lambda.
    */
   private static <T> T call(Callable<T> c) throws Exception {
      Object[] result = new Object[1];
      Exception[] error = new Exception[1];
      display.syncExec(() -> {
         try {
            result[0] = c.call();
         } catch (Exception e) {
            error[0] = e;
         }
      });
      // The exception caught on the UI thread is rethrown here so the test thread fails with it.
      if (error[0] != null) {
         throw error[0];
      }
      @SuppressWarnings("unchecked")
      T t = (T) result[0];
      return t;
   }

   /**
    * Polls on the UI thread every 100 ms, up to 300 times, so it gives up after about 30 s plus
    * the time the checks take.
    */
   private static void waitFor(BooleanSupplier condition) throws Exception {
      for (int i = 0; i < 300; i++) {
         if (call(() -> condition.getAsBoolean())) {
            return;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("condition not met in 30 s");
   }

   interface ShellTest {
      boolean test(Shell shell);
   }

   /**
    * Returns the first visible shell that passes the test; the array carries the match out of the
    * polling lambda.
    */
   private static Shell waitForShell(ShellTest test) throws Exception {
      Shell[] found = new Shell[1];
      waitFor(() -> {
         for (Shell s : display.getShells()) {
            if (s.isVisible() && test.test(s)) {
               found[0] = s;
               return true;
            }
         }
         return false;
      });
      return found[0];
   }

   /** Runs a command the way a menu item does (later, on the UI thread) and waits for its dialog. */
   private static Shell open(String commandId, String title) throws Exception {
      // The command runs asynchronously, so a modal dialog it opens does not block this thread.
      command(commandId);
      return waitForShell(s -> s.getText().equals(title));
   }

   /**
    * Posts the command to the handler service of the first workbench window and returns at once; a
    * failure is rethrown on the UI thread, not here.
    */
   private static void command(String commandId) {
      display.asyncExec(() -> {
         try {
            PlatformUI.getWorkbench().getWorkbenchWindows()[0].getService(IHandlerService.class)
                  .executeCommand(commandId, null);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   /** The titles of the visible shells other than the workbench window. */
   private static String dialogs() {
      // Each title ends with a semicolon, so two dialogs give "A;B;" and none gives "".
      String titles = "";
      for (Shell s : display.getShells()) {
         if (s.isVisible() && s != workbenchShell()) {
            titles += s.getText() + ";";
         }
      }
      return titles;
   }

   private static Shell workbenchShell() {
      return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
   }

   private static IWorkbenchPage page() {
      return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
   }

   /**
    * Null when no editor is active or the active one is another kind.
    */
   private static LogBrowserEditor active() {
      return page().getActiveEditor() instanceof LogBrowserEditor ? (LogBrowserEditor) page().getActiveEditor() : null;
   }

   /**
    * UI-thread wrapper around sel for use outside call.
    */
   private static LogItem selected() throws Exception {
      return call(() -> sel());
   }

   private static LogItem sel() {
      // First selected item of the current viewer, or null when nothing is selected; must run on
      // the UI thread.
      return (LogItem) ((IStructuredSelection) viewer.getJfaceTableViewer().getSelection()).getFirstElement();
   }

   /**
    * Field text of an entry under the current viewer's log format; the tests read column 2 as the
    * message text.
    */
   private static String field(LogItem item, int column) throws Exception {
      return item.getLogField(column, viewer.getLogFormat()).toString();
   }

   /** Files this process holds open whose path ends with the suffix. */
   private static long openFiles(String suffix) throws Exception {
      // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open, so this
      // only works where that Linux directory exists.
      try (Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
         return fds.filter(fd -> {
            try {
               return Files.readSymbolicLink(fd).toString().endsWith(suffix);
            } catch (IOException e) {
               // A descriptor that is not a link or closes between listing and reading is not
               // counted.
               return false;
            }
         }).count();
      }
   }

   /**
    * Reads the saved .logx from disk, so it shows only what the editor has written out.
    */
   private static String fileText() throws Exception {
      return new String(Files.readAllBytes(logx.getLocation().toFile().toPath()));
   }

   /**
    * Depth-first pre-order walk that includes root itself, so a parent comes before its children,
    * in layout order.
    */
   private static <W extends Control> List<W> widgets(Control root, Class<W> type) {
      List<W> result = new ArrayList<W>();
      if (type.isInstance(root)) {
         result.add(type.cast(root));
      }
      if (root instanceof Composite) {
         for (Control child : ((Composite) root).getChildren()) {
            result.addAll(widgets(child, type));
         }
      }
      return result;
   }

   /**
    * First widget of the type whose "name" data equals name; a missing one fails the test.
    */
   private static <W extends Control> W named(Control root, Class<W> type, String name) {
      for (W w : widgets(root, type)) {
         if (name.equals(w.getData("name"))) {
            return w;
         }
      }
      throw new AssertionError("no " + name);
   }

   /**
    * All widgets of the type with exactly this tooltip, in walk order.
    */
   private static <W extends Control> List<W> tipped(Control root, Class<W> type, String tip) {
      List<W> result = new ArrayList<W>();
      for (W w : widgets(root, type)) {
         if (tip.equals(w.getToolTipText())) {
            result.add(w);
         }
      }
      return result;
   }

   /**
    * Mnemonic ampersands are removed before comparing, so "&Remove" matches "Remove".
    */
   private static boolean hasButton(Shell shell, String label) {
      for (Button b : widgets(shell, Button.class)) {
         if (b.getText().replace("&", "").equals(label)) {
            return true;
         }
      }
      return false;
   }

   private static boolean hasLabel(Shell shell, String text) {
      for (Label l : widgets(shell, Label.class)) {
         if (l.getText().equals(text)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Sends Selection to the first enabled button whose label matches; a disabled match is skipped,
    * and with no match the test fails.
    */
   private static void press(Shell shell, String label) {
      for (Button b : widgets(shell, Button.class)) {
         if (b.getText().replace("&", "").equals(label) && b.isEnabled()) {
            b.notifyListeners(SWT.Selection, new Event());
            return;
         }
      }
      throw new AssertionError("no button " + label);
   }
}
