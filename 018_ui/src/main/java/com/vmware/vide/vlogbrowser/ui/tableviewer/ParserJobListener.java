/*
 * Tracks a batch of parser jobs and relays their progress to registered IParserJobListener
 * instances. addEditorJob records each job together with its editor. Scheduled and running events
 * update the state and are forwarded at once. done removes the finished job, and only when none
 * remain does it set DONE or CANCELLED from that job's result and hand the collected editors to
 * every listener before clearing them.
 */
package com.vmware.vide.vlogbrowser.ui.tableviewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class ParserJobListener extends JobChangeAdapter {

  /**
   * The batch's coarse state; LogWorker polls it for CANCELLED.
   */
  public enum ParserJobState
  {
    INITIAL,
    SCHEDULED,
    RUNNING,
    DONE,
    CANCELLED
  }

   private ParserJobState jobState = ParserJobState.INITIAL;
   public transient List<IParserJobListener> listParserJobListener = new LinkedList<IParserJobListener>();
   private List<Job> listCurrentJobs = Collections.synchronizedList(new ArrayList<Job>());
   private List<Object> listEditors = Collections.synchronizedList(new ArrayList<Object>());

   @Override
   public void scheduled(IJobChangeEvent event) {
      jobState = ParserJobState.SCHEDULED;
      for (IParserJobListener listener : listParserJobListener) {
         listener.parserScheduled();
      }
   }

   @Override
   public void running(IJobChangeEvent event) {
      jobState = ParserJobState.RUNNING;
      for (IParserJobListener listener : listParserJobListener) {
         listener.parserRunning();
      }
   }

   @Override
   public void done(IJobChangeEvent event) {

      Job job = event.getJob();

      boolean lastJob;
      // Removing the job and testing for emptiness under the list's own lock means that, of two
      // jobs finishing together, only one sees itself as last.
      synchronized (listCurrentJobs) {
         listCurrentJobs.remove(job);
         lastJob = listCurrentJobs.isEmpty();
      }

      if (lastJob) {
         // The result is compared by identity with the shared status constants. Any other result,
         // such as an error, leaves the state as it was.
         if (event.getResult() == Status.CANCEL_STATUS) {
            jobState = ParserJobState.CANCELLED;
         } else if (event.getResult() == Status.OK_STATUS) {
            jobState = ParserJobState.DONE;
         }

         for (IParserJobListener listener : listParserJobListener) {
            listener.parserDone(listEditors);
         }
         // The editors are cleared after the listeners have run, so the next batch starts empty; a
         // listener that keeps the list must copy it.
         listEditors.removeAll(listEditors);
      } else {
         return;
      }
   }

   public ParserJobState getJobState() {
      return jobState;
   }

   public synchronized void addListener(IParserJobListener listener) {
      listParserJobListener.add(listener);
   }

   public synchronized void removeListener(IParserJobListener listener) {
      listParserJobListener.remove(listener);
   }

   public void addEditorJob(Object editor, Job job) {
      listCurrentJobs.add(job);
      listEditors.add(editor);
   }
}
