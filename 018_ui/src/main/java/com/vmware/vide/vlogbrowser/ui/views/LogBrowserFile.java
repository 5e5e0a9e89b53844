package com.vmware.vide.vlogbrowser.ui.views;

import com.vmware.vide.vlogbrowser.core.chart.ILogFile;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

/**
 * The log entries of an open log browser editor, as a source for the activity graph. Two of these
 * are equal when they wrap the same editor.
 */
public class LogBrowserFile implements ILogFile {
   private final LogBrowserEditor editor;

   public LogBrowserFile(LogBrowserEditor editor) {
      this.editor = editor;
   }

   public LogBrowserEditor getEditor() {
      return editor;
   }

   @Override
   public String getName() {
      return editor.getTitle();
   }

   /**
    * Null while the editor has no table (its .logx has errors).
    */
   @Override
   public IFilteredList<LogItem> getFilterList() {
      LogTableViewer viewer = editor.getLogTableViewer();
      return viewer == null ? null : viewer.getFilterList();
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof LogBrowserFile && ((LogBrowserFile) obj).editor == editor;
   }

   @Override
   public int hashCode() {
      return System.identityHashCode(editor);
   }
}
