/*
 * Shows the log text of one host's diagnostic manager live in an Eclipse view, with a combo to
 * pick which log to follow. start records the host and launches a LogCollector thread, which loads
 * the log list into the combo and then polls the chosen log in batches, appending new lines to the
 * text viewer on the UI thread. The combo listener and the toolbar actions talk to that thread
 * only through shared fields (currentIndex, isSwitched, isScrollLocked, host), which the polling
 * loop rereads on each pass. The mark action runs a shell command on the host to write a message
 * into its syslogs.
 */
package com.vmware.vide.rse.ui.views;

import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vim25.DiagnosticManagerLogDescriptor;
import com.vmware.vim25.DiagnosticManagerLogHeader;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.mo.DiagnosticManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.console.ConsolePluginImages;
import org.eclipse.ui.part.ViewPart;

/**
 * The syslog monitor view
 * 
 */
public class SyslogMonitorView extends ViewPart {

   private Combo                    logCombo;
   private TextViewer               logViewer;

   private IHost                    host;

   /**
    * Maps each combo item index to the log key that the diagnostic manager expects, so the
    * selected index can be turned into a key for reading.
    */
   private final Map<Integer, String>      logkeyMap         = new HashMap<Integer, String>();
   private int                      currentIndex;
   /**
    * Set by the combo listener and cleared on the UI thread by the collector once it has reset the
    * viewer for the newly chosen log.
    */
   private boolean                  isSwitched;
   private boolean                  isScrollLocked;

   private LogCollector             logCollector;

   private Action                   lockScroll;
   private Action                   clearLog;
   private Action                   markLog;

   @Override
   public void createPartControl(Composite parent) {
      
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout());
      
      logCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
      logCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      logCombo.addSelectionListener(new SelectionAdapter(){
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Only a real change of index counts, so picking the entry already shown does not
            // clear the viewer or restart reading.
            if (e.widget instanceof Combo && currentIndex != logCombo.getSelectionIndex()) {
               currentIndex = logCombo.getSelectionIndex();
               isSwitched = true;
            }
         }
      });
      
      logViewer = new TextViewer(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
      logViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
      logViewer.setDocument(new Document());
      
      createToolBarActions();
   }
   
   private void createToolBarActions() {
      
      markLog = new MarkLogAction(); 
      // The actions stay disabled until initLogInfo finds at least one log on the host.
      markLog.setEnabled(false);
      
      clearLog = new ClearLogAction(); 
      clearLog.setEnabled(false);

      lockScroll = new LockScrollAction();
      lockScroll.setEnabled(false);
      
      IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
      manager.add(markLog);
      manager.add(clearLog);
      manager.add(lockScroll);
   }
   
   @Override
   public void setFocus() {
      if (logViewer != null) {
         logViewer.getControl().setFocus();   
      }
   }
   
   @Override
   public void dispose() {
      if (logCollector != null) {
         // Stopping the thread here keeps it from reaching for widgets after the view is gone.
         logCollector.stopLogCollector();
      }
      super.dispose();
   }
   public void start(IHost host) {
      this.host = host;
      setPartName(host.getAliasName());
      // A running collector is reused, and it picks up the new host through the shared field,
      // while a finished or missing one is replaced, because a Thread cannot be started twice.
      if (logCollector == null || !logCollector.isAlive()) {
         logCollector = new LogCollector();
         logCollector.start();
      }
   }
   
   /** Shows an error dialog on the UI thread, with the text followed by the host's alias. */
   private void showHostError(final String text) {
      // syncExec blocks the calling thread until the modal dialog is closed, so a background
      // caller waits for the user.
      Display.getDefault().syncExec(new Runnable() {
         
         @Override
         public void run() {
            MessageDialog.openError(getSite().getShell(), "Error", 
                  new StringBuilder(text).append(host.getAliasName()).toString());
         }
      });
   }
   
   private class LogCollector extends Thread {
      
      private boolean isActive;
      /**
       * Largest number of lines asked for per read; a shorter batch is taken to mean the reader
       * has caught up with the end of the log.
       */
      private final static int ONETIME_READ = 500;
      
      @Override
      public void run() {
         
         DiagnosticManager manager = null;

         // If the log list cannot be loaded, the error is shown and the thread ends before polling
         // starts.
         try{
            ServiceInstance si = RSEHelper.getServiceInstance(host);
            manager = si.getDiagnosticManager(); 
            initLogInfo(manager);
         } catch (Exception e) {
            e.printStackTrace();
            showHostError("Error when getting log informaiton from ");
            return;
         }
         isActive = true;
         // Log lines are counted from 1, and start is the next line to ask for.
         int start = 1;
         String logkey = logkeyMap.get(new Integer(currentIndex));

         while (isActive) {

            if (isSwitched) {
               Display.getDefault().syncExec(new Runnable() {
                  
                  @Override
                  public void run() {
                     logViewer.setDocument(new Document());
                     isSwitched = false;
                  }
               });
               start = 1;
               logkey = logkeyMap.get(new Integer(currentIndex));
            }
            try{

               // Asks the diagnostic manager for up to ONETIME_READ lines of the current log,
               // starting at line start.
               DiagnosticManagerLogHeader header = manager.browseDiagnosticLog(null, logkey,
                     start,
                     ONETIME_READ);
               
               String[] lines = header.getLineText();
               
               if (lines != null && lines.length > 0) {

                  // Capacity is only a guess of about 100 characters per line, so the buffer grows
                  // as needed.
                  final StringBuffer buffer = new StringBuffer(lines.length * 100);
                  for (String line : lines) {
                     buffer.append(new StringBuilder(String.valueOf(line)).append("\n").toString());
                  }
                  Display.getDefault().syncExec(new Runnable() {
                     
                     @Override
                     public void run() {
                        
                        // The view may be closed while this runnable waits in the queue, so a
                        // disposed control is left untouched.
                        if (logViewer.getControl() == null || logViewer.getControl().isDisposed()) {
                           return;
                        }
                        
                        logViewer.getTextWidget().append(buffer.toString());
                        if (!isScrollLocked) {
                           int lines = logViewer.getDocument().getNumberOfLines();
                           // Moving the top index to the last line keeps the newest text in view
                           // unless scroll lock is on.
                           logViewer.setTopIndex(lines - 1);   
                        }

                     }
                  });
               } else if (start - 1 > header.getLineEnd()){
                  if (host.getSystemType().getId().equals("vide.rse.systemtype.esx")) {
                     Display.getDefault().syncExec(new Runnable() {
                        
                        @Override
                        public void run() {
                           
                           if (logViewer.getControl() == null || logViewer.getControl().isDisposed()) {
                              return;
                           }
                           logViewer.setDocument(new Document());
                        }
                     });
                  }
                  start = 1;
                  // Skips the start update and the pause so the log is reread at once from the
                  // top.
                  continue;
               }
               
               start = header.getLineEnd() + 1;
               
               // A full batch means more lines may be waiting, so the next read comes at once;
               // otherwise the thread pauses one second.
               if (lines == null || lines.length < ONETIME_READ) {
                  Thread.sleep(1000);
               }
            } catch (InterruptedException e) {
               // Thread.interrupted clears the flag; after stopLogCollector has set isActive to
               // false, the interrupted sleep ends and the loop exits on its next check.
               Thread.interrupted();
            } catch (InvalidArgument e) {
               if (host.getSystemType().getId().equals("vide.rse.systemtype.vc")) {
                  try {
                     initLogInfo(manager);
                     Display.getDefault().syncExec(new Runnable() {
                        
                        @Override
                        public void run() {
                           if (logViewer.getControl() == null || logViewer.getControl().isDisposed()) {
                              return;
                           }
                           logViewer.setDocument(new Document());
                        }
                     });
                     start = 1;
                     logkey = logkeyMap.get(new Integer(currentIndex));
                  } catch (Exception e1) {
                     e1.printStackTrace();
                     Display.getDefault().syncExec(new Runnable() {
                        
                        @Override
                        public void run() {
                           MessageDialog.openError(getSite().getShell(), "Error", 
                                 new StringBuilder("Error when getting log informaiton from ")
                                 .append(host.getAliasName()).toString());
                        }
                     });
                     isActive = false;
                  } 
               } else {
                  e.printStackTrace();
                  Display.getDefault().syncExec(new Runnable() {
                     
                     @Override
                     public void run() {
                        MessageDialog.openError(getSite().getShell(), "Error", 
                              new StringBuilder("Error when collecting log data from ")
                              .append(host.getAliasName()).toString());
                     }
                  });
                  isActive = false;
               }
            } catch (Exception e) {
               e.printStackTrace();
               Display.getDefault().syncExec(new Runnable() {
                  
                  @Override
                  public void run() {
                     MessageDialog.openError(getSite().getShell(), "Error", 
                           new StringBuilder("Error when collecting log data from ")
                           .append(host.getAliasName()).toString());
                  }
               });
               isActive = false;
            }
         }

      }

      public void stopLogCollector() {
         // The flag is cleared before interrupting, so a sleep cut short by the interrupt finds
         // the loop already told to stop.
         isActive = false;
         this.interrupt();
      }
      
      private void initLogInfo(DiagnosticManager manager) throws Exception {
         // With no descriptors, an exception is thrown, which run reports as an error.
         final DiagnosticManagerLogDescriptor[] logs = manager.queryDescriptions(null);

         if (logs != null && logs.length > 0) {

            // Worked out on this thread before the syncExec, so the UI thread only reads the
            // result.
            final boolean hasMarkLog = RSEHelper.isESX50OrHigher(host);
            Display.getDefault().syncExec(new Runnable() {
               
               @Override
               public void run() {
                  if (logCombo.isDisposed()) {
                     return;
                  }
                  
                  if (host.getSystemType().getId().equals("vide.rse.systemtype.esx")) {
                     markLog.setEnabled(hasMarkLog);
                  }
                  clearLog.setEnabled(true);
                  lockScroll.setEnabled(true);

                  // Both the combo and the map are emptied together so each item index keeps
                  // matching its key.
                  logCombo.removeAll();
                  logkeyMap.clear();
                  for(DiagnosticManagerLogDescriptor log : logs){
                     String entry = MessageFormat.format("{0} [ {1} ]",
                           log.getInfo().getLabel(), log.getFileName());
                     logCombo.add(entry);
                     // The key is stored under the entry's combo index, the item just added.
                     logkeyMap.put(
                           new Integer(logCombo.getItemCount() - 1),
                           log.getKey());
                     // An entry whose key contains "vmkernel" is chosen as the combo text; if
                     // several match, the last one wins.
                     if (log.getKey().contains("vmkernel")) {
                        logCombo.setText(entry);
                     }
                  }
                  
                  // When nothing matched, the first entry is selected, and currentIndex then takes
                  // whatever index the combo reports.
                  if(logCombo.getText().isEmpty()){
                     logCombo.select(0);
                  }
                  
                  currentIndex = logCombo.getSelectionIndex();
               }
            });
         } else {
            throw new Exception(new StringBuilder("No log entry is found on ")
                  .append(host.getAliasName()).toString());
         }
      }
   }
   
   private class MarkLogAction extends Action{
      
      public MarkLogAction() {
         super("Mark Log", 
               VIDERSEPlugin.getDefault().getImageDescriptor("action_marklog"));
         setToolTipText("Add your message to all syslogs");
      }
      
      @Override
      public void run(){
         InputDialog dialog = new InputDialog(getViewSite().getShell(), 
               "Add your message", "Add your own log message to all syslogs", null, 
               new IInputValidator() {
                  @Override
                  public String isValid(String newText) {
                     
                     // Returning a non-null message, even an empty one, makes the dialog keep OK
                     // disabled, so a blank mark cannot be sent.
                     if(newText == null || newText.isEmpty()){
                        return "";
                     }
                     return null;
                  }   
         });
         if(dialog.open() == Window.OK){
            final String message = dialog.getValue().trim();
            
            // The remote command runs on its own thread so the UI is not blocked while connecting
            // and waiting for output.
            new Thread(new Runnable() {
               
               @Override
               public void run() {
                  try {
                     IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
                     // The file subsystem is connected first when needed, before the remote
                     // command is started.
                     if(!fss.isConnected()){
                        fss.connect(new NullProgressMonitor(), false);
                     }
                     // escape characters that are special inside a double-quoted shell argument
                     String quoted = message.replaceAll("([\\\\\"$`])", "\\\\$1");
                     // Example: the input a"b$c becomes a\"b\$c inside the quoted argument, so it
                     // reaches the command as literal text.
                     RemoteProcess proc = new RemoteProcess(host, new StringBuilder(
                           "esxcli system syslog mark -s \"")
                     .append(quoted).append("\"").toString());
                  
                     // Standard output is read to its end and then standard error; every line is
                     // thrown away, and the loop only waits until both streams are finished.
                     InputStream is = new SequenceInputStream(proc.getInputStream(), proc.getErrorStream());
                     final BufferedReader br = new BufferedReader(new InputStreamReader(is));
                     proc.run();
                     
                     while(br.readLine() != null){
                        
                     }
                  } catch (Exception e) {
                     // Failures print a stack trace and show an error dialog.
                     e.printStackTrace();
                     showHostError("Error when adding the message to the logs of ");
                  }
                  
               }
            }).start();
         }
      }
   }
   
   private class ClearLogAction extends Action{
      
      public ClearLogAction() {
         super("Clear Log", 
               ConsolePluginImages.getImageDescriptor("IMG_ELCL_CLEAR"));
         setToolTipText("Clear log display");
      }
      
      @Override
      public void run(){
         // Clearing swaps in an empty document; the collector keeps its position, so only lines
         // read later appear.
         if (logViewer != null && !logViewer.getControl().isDisposed()) {
            if (logViewer.getControl() != null && !logViewer.getControl().isDisposed()) {
               logViewer.setDocument(new Document());   
            }
         }
      }
   }
   
   private class LockScrollAction extends Action{

      public LockScrollAction() {
         super("Lock Scroll", Action.AS_CHECK_BOX);
         setImageDescriptor(
               ConsolePluginImages.getImageDescriptor("IMG_ELCL_LOCK"));
         setToolTipText("Lock scroll bar");
      }
      
      @Override
      public void run(){
         // The collector's append code reads this flag on each batch to decide whether to scroll
         // to the bottom.
         isScrollLocked = isChecked();
      }
   }
}
