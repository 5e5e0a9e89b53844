/*
 * Eclipse job that fetches one URL through NetworkHelper and passes the response text to the
 * subclass's onResult. run records the start and finish times and whether both the fetch and
 * onResult completed. On any throwable it stores the error text in message and returns a cancel
 * status. getLogMessage turns these fields into a readable report; before any run, both times are
 * zero and print as the epoch.
 */
package com.vmware.vide.dashboard;

import com.vmware.vide.utils.net.NetworkHelper;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class HTTPUpdateJob extends Job {
   private String url;
   
   private String title;
   private String description;
   private String message;
   
   private long start;
   private long finish;
   
   private boolean successful;
   
   /**
    * The message argument becomes the job name. The message field stays null until setMessage or a
    * failed run sets it, and the title is stored but not included in the log.
    */
   public HTTPUpdateJob(String url, String title, String description, String message) {
      super(message);
      this.url = url;
      this.title = title;
      this.description = description;
   }

   /**
    * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
    */
   @Override
   public IStatus run(IProgressMonitor monitor) {
      start = System.currentTimeMillis();
      try {
         String result = NetworkHelper.getFromURL(url);
         onResult(result);
         successful = true;
      } catch (Throwable e) {
         successful = false;
         message = e.toString();
         // Failures return the cancel status rather than an error status, so success or failure is
         // read through isSuccessful and getMessage.
         return Status.CANCEL_STATUS;
      } finally {
         finish = System.currentTimeMillis();
      }
      
      return Status.OK_STATUS;
   }
   
   public abstract void onResult(String result);

   /**
    * @return the title
    */
   public String getTitle() {
      return title;
   }

   /**
    * @return the description
    */
   public String getDescription() {
      return description;
   }
   
   /**
    * @return whether the job was successful or not
    */
   public boolean isSuccessful() {
      return successful;
   }
   
   /**
    * @param message String describing the status of the HTTPUpdateJob
    */
   public void setMessage(String message) {
      this.message = message;
   }
   
   /**
    * @return message String describing the status of the HTTPUpdateJob
    */
   public String getMessage() {
      return message;
   }
   
   /**
    * @return a String describing the HTTPUpdateJob
    */
   public String getLogMessage() {
      StringBuffer buffer = new StringBuffer();
      
      buffer.append("Task: ");
      buffer.append(super.getName());
      buffer.append("\n");
      
      buffer.append("Description: ");
      buffer.append(description);
      buffer.append("\n");
      
      buffer.append("Start Time: ");
      buffer.append(new Date(start).toString());
      buffer.append("\n");
      
      buffer.append("Finish Time: ");
      buffer.append(new Date(finish).toString());
      buffer.append("\n");
      
      if (message != null) {
         // Splits on newlines and drops any whitespace before each one. For example, 'Saved  \n3
         // items' prints 'Completion Message: Saved' followed by a tab-indented '3 items' line;
         // trailing empty lines vanish.
         String[] messages = message.split("\\s*\n");
         if (messages != null) {
            if (successful) {
               buffer.append("Completion Message: ");
            } else {               
               buffer.append("Error Message: ");
            }
            buffer.append(messages[0]);
            buffer.append("\n");
            
            for (int i = 1; i < messages.length; i++) {
               buffer.append("\t");
               buffer.append(messages[i]);
               buffer.append("\n");
            }
         }
            
         buffer.append("\n");
      }
      
      return buffer.toString();
   }
}
