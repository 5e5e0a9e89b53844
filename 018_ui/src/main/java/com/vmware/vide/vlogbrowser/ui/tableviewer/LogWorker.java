/*
 * Adds the UI side to BaseLogWorker. Each parser Job it is given is recorded, with the current
 * editor, in one shared ParserJobListener, whose state this worker reads to detect cancellation.
 * File copy and read failures are shown as dialogs on the UI thread. Call setParent and setEditor
 * before jobs run: the error handlers dereference parent, and prepareToRun records editor.
 */
package com.vmware.vide.vlogbrowser.ui.tableviewer;

import com.vmware.vide.vlogbrowser.core.fileops.BaseLogWorker;
import com.vmware.vide.vlogbrowser.core.parser.LogParser;
import com.vmware.vide.vlogbrowser.ui.dialogs.LogDialog;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class LogWorker extends BaseLogWorker {
  private ParserJobListener myJobListener = new ParserJobListener();
  private Composite parent;
  private IEditorPart editor;

  public LogWorker(LogParser parser) {
    super(parser);
  }

  @Override
  public boolean areAllJobsCanceled() {
    ParserJobListener.ParserJobState jobState = myJobListener.getJobState();

    if (jobState == ParserJobListener.ParserJobState.CANCELLED) {
      return true;
    }

    return false;
  }

  @Override
  public void prepareToRun(Job job) {
    // The job is recorded before the listener is attached, so that done() counts it as
    // outstanding.
    myJobListener.addEditorJob(editor, job);
    job.addJobChangeListener(myJobListener);
  }

  @Override
  public void handleCopyFileException(final Exception e) {
    // There is no widget left to show the dialog from once the parent is disposed.
    if (parent.isDisposed()) {
      return;
    }

    final Display myDisplay = parent.getDisplay();
    // syncExec runs the dialog on the UI thread and makes the calling job thread wait until the
    // runnable returns.
    myDisplay.syncExec(new Runnable() {
      @Override
      public void run() {
        LogDialog d =
            new LogDialog(myDisplay.getActiveShell(),
              "File copy error", null,
              "The file could not be copied from the source to the staging area.", 1,
              new String[] {IDialogConstants.OK_LABEL}, 0);
        d.setMessage(e.getMessage());
        d.open();
      }
    });
  }

  @Override
  public void handleReadFileException(final Exception e) {
    if (parent.isDisposed()) {
      return;
    }

    final Display myDisplay = parent.getDisplay();
    myDisplay.syncExec(new Runnable() {
      @Override
      public void run() {
        LogDialog d =
            new LogDialog(myDisplay.getActiveShell(),
              "File read error", null, "The file could not be read.", 1,
              new String[] {IDialogConstants.OK_LABEL}, 0);
        e.printStackTrace();
        d.setMessage(e.getMessage());
        d.open();
      }
    });
  }

  
  
  
  public void setParent(Composite parent) {
    this.parent = parent;
  }

  public ParserJobListener getParserJobListener() {
    return myJobListener;
  }

  public void setEditor(IEditorPart editor) {
      this.editor = editor;
  }
}
