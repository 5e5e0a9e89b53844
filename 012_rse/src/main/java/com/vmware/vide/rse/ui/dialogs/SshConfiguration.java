/*
 * Shows the SSH service of a host reached through the RSE resources subsystem in a JFace dialog,
 * and lets the user start, stop or restart it and change its startup policy. createDialogArea
 * builds the widgets and then calls initializeServiceInfo, whose background Job connects, gets the
 * HostServiceSystem and keeps the first service whose key matches TSM-SSH, sshd or SSH. Each
 * command button runs serviceCommands, a second Job that issues the command, refreshes and picks
 * the service again. Both jobs write the shared fields hostSystem, serviceSystem, sshService,
 * errorMessage and initPolicy, then post updateControls to the UI thread. okPressed compares the
 * selected radio with initPolicy and sends a changed policy on its own thread before the dialog
 * closes.
 */
package com.vmware.vide.rse.ui.dialogs;

import com.vmware.vide.rse.subsystems.ResourcesSubSystem;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vim25.HostService;
import com.vmware.vim25.HostServiceInfo;
import com.vmware.vim25.HostServicePolicy;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.HostServiceSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.OptionManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SshConfiguration extends Dialog {
   private IHost host;
   private HostSystem hostSystem;
   private HostServiceSystem serviceSystem;
   /**
    * The matched service, or null until the init job finds one. While it is null the status shows
    * an error, the OK button stays disabled and the command buttons are never enabled.
    */
   private HostService sshService;
   /**
    * Set to "" in configureShell, which JFace runs before createDialogArea, so updateControls can
    * call isEmpty without a null check. The jobs overwrite it with an exception message or a
    * warning.
    */
   private String errorMessage;

   private Label statusLabel;
   private Button autoButton;
   private Button onButton;
   private Button offButton;
   private Button startButton;
   private Button stopButton;
   private Button restartButton;

   /**
    * The three keys are compared case-insensitively. Only a TSM-SSH match triggers
    * disableTSMTimeout before a start or restart.
    */
   private static final String TSM_SSH = "TSM-SSH";
   private static final String SSH = "SSH";
   private static final String SSHD = "sshd";
   private static final int COMMAND_START = 1;
   private static final int COMMAND_STOP = 2;
   private static final int COMMAND_RESTART = 3;

   /**
    * Policy read once by the init job. okPressed sends an update only when the selected radio
    * differs from it, and sends nothing while it is null.
    */
   private HostServicePolicy initPolicy;

   public SshConfiguration(Shell parentShell, IHost host) {
      super(parentShell);
      this.host = host;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("SSH configuration");
      errorMessage = "";
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite composite = (Composite)super.createDialogArea(parent);

      Group group = new Group(composite, SWT.NONE);
      group.setLayout(new GridLayout());
      group.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
      group.setText("Status");
      statusLabel = new Label(group, SWT.NONE);
      // SWT sizes the label from this text at the first layout, and updateControls later calls
      // setText without a relayout, so the trailing spaces add width for the later messages.
      statusLabel.setText("Retrieving SSH service information from the target system. Please wait...    ");

      group = new Group(composite, SWT.NONE);
      group.setLayout(new GridLayout());
      group.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
      group.setText("Startup Policy");
      autoButton = new Button(group, SWT.RADIO);
      autoButton.setText("Start automatically");
      onButton = new Button(group, SWT.RADIO);
      onButton.setText("Start and stop with host");
      offButton = new Button(group, SWT.RADIO);
      offButton.setText("Start and stop manually");

      group = new Group(composite, SWT.NONE);
      group.setLayout(new GridLayout(3, true));
      group.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
      group.setText("Service Commands");
      startButton = new Button(group, SWT.PUSH);
      // Each command button gets its own GridData with a width hint of 80.
      GridData gd = new GridData();
      gd.widthHint = 80;
      startButton.setLayoutData(gd);
      startButton.setText("Start");
      startButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            serviceCommands(COMMAND_START);
         }
      });
      stopButton = new Button(group, SWT.PUSH);
      gd = new GridData();
      gd.widthHint = 80;
      stopButton.setLayoutData(gd);
      stopButton.setText("Stop");
      stopButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            serviceCommands(COMMAND_STOP);
         }
      });
      restartButton = new Button(group, SWT.PUSH);
      gd = new GridData();
      gd.widthHint = 80;
      restartButton.setLayoutData(gd);
      restartButton.setText("Restart");
      restartButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            serviceCommands(COMMAND_RESTART);
         }
      });

      // Runs after the command buttons exist, because disableControls touches them. The OK button
      // is not created until after the dialog area, which is why disableControls checks it for
      // null.
      initializeServiceInfo();
      return composite;
   }

   @Override
   protected void okPressed() {
      // Stays null when no radio is selected, for example when no service was found, and then no
      // update is sent.
      HostServicePolicy currentPolicy = null;

      if (autoButton.getSelection()) {
         currentPolicy = HostServicePolicy.automatic;
      } else if (onButton.getSelection()) {
         currentPolicy = HostServicePolicy.on;
      } else if (offButton.getSelection()) {
         currentPolicy = HostServicePolicy.off;
      }

      if (initPolicy != null &&
          currentPolicy != null &&
          !initPolicy.equals(currentPolicy)) {
         final String newPolicy = currentPolicy.toString();
         // The update runs on a plain thread so the dialog can close without waiting for it. A
         // failure is only printed, never shown to the user.
         new Thread(new Runnable() {
            public void run() {
               try {
                  if (serviceSystem != null &&
                      sshService != null) {
                     serviceSystem.updateServicePolicy(sshService.getKey(), newPolicy);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }).start();
      }
      // Closes the dialog whether or not a policy update was started.
      super.okPressed();
   }

   private void serviceCommands(final int mode) {
      // The cursor set here on the dialog area is cleared by the done listener once the job ends.
      final Control control = getDialogArea();
      control.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
      disableControls();
      class CommandJob extends Job {
         public CommandJob(String m) {
            super(m);
         }

         public IStatus run(IProgressMonitor monitor) {
            // Clears the error from any earlier command so that a success does not show a stale
            // message. A warning set by disableTSMTimeout during this run stays and appears next
            // to the status.
            errorMessage = "";
            try {
               if (mode == COMMAND_START) {
                  // disableTSMTimeout sets the remote shell timeout option to 0 before the service
                  // starts. If it throws, the exception is caught below and the start is skipped.
                  if (sshService.getKey().equalsIgnoreCase(TSM_SSH))
                     disableTSMTimeout();
                  serviceSystem.startService(sshService.getKey());
               } else if (mode == COMMAND_STOP) {
                  serviceSystem.stopService(sshService.getKey());
               } else if (mode == COMMAND_RESTART) {
                  if (sshService.getKey().equalsIgnoreCase(TSM_SSH))
                     disableTSMTimeout();
                  serviceSystem.restartService(sshService.getKey());
               }
               // refresh the services info
               serviceSystem.refreshServices();
               // The service is fetched again because the old HostService object keeps its old
               // running state. If no key matches now, sshService keeps the previous object.
               HostServiceInfo serviceInfo = serviceSystem.getServiceInfo();
               HostService[] services = serviceInfo.getService();
               for (int i=0; i<services.length; i++) {
                  if (services[i].getKey().equalsIgnoreCase(TSM_SSH) ||
                      services[i].getKey().equalsIgnoreCase(SSHD) ||
                      services[i].getKey().equalsIgnoreCase(SSH)) {
                     sshService = services[i];
                     break;
                  }
               }
            } catch (Exception e) {
               errorMessage = e.getLocalizedMessage();
               if (errorMessage == null || errorMessage.isEmpty())
                  errorMessage = e.toString();
               e.printStackTrace();
            }
            // Returns OK even after a failure. The user learns of the error only through
            // errorMessage, which updateControls shows.
            return Status.OK_STATUS;
         }
      };
      Job job = new CommandJob("Service Commands...");
      job.addJobChangeListener(new JobChangeAdapter() {
         public void done(IJobChangeEvent event) {
            // The dialog may have closed while the job ran. done runs off the UI thread, so widget
            // updates go through asyncExec.
            if (!control.isDisposed()) {
               control.getDisplay().asyncExec(new Runnable() {
                  public void run() {
                     control.setCursor(null);
                     updateControls();
                  }
               });
            }
         }
      });
      job.schedule();
   }

   private void initializeServiceInfo() {
      disableControls();
      class InitJob extends Job {
         InitJob(String m) {
            super(m);
         }

         protected IStatus run(IProgressMonitor monitor) {
            try {
               ResourcesSubSystem rss = RSEHelper.getResourcesSubSystem(host);
               // Connects only when the subsystem is not already connected. It passes a fresh
               // monitor because this job's monitor is not passed on.
               if (!rss.isConnected())
                  rss.connect(new NullProgressMonitor(), false);
               hostSystem = rss.getHostSystem();
               serviceSystem = hostSystem.getHostServiceSystem();
               HostServiceInfo serviceInfo = serviceSystem.getServiceInfo();
               HostService[] services = serviceInfo.getService();
               for (int i=0; i<services.length; i++) {
                  if (services[i].getKey().equalsIgnoreCase(TSM_SSH) ||
                      services[i].getKey().equalsIgnoreCase(SSHD) ||
                      services[i].getKey().equalsIgnoreCase(SSH)) {
                     sshService = services[i];
                     // valueOf throws if the policy string is not a constant name, and the catch
                     // below then records the error. In that case sshService is set but initPolicy
                     // stays null, so OK never sends a policy change.
                     initPolicy = HostServicePolicy.valueOf(sshService.getPolicy());
                     break;
                  }
               }
            } catch (Exception e) {
               errorMessage = e.getLocalizedMessage();
               if (errorMessage == null || errorMessage.isEmpty())
                  errorMessage = e.toString();
               e.printStackTrace();
            }
            return Status.OK_STATUS;
         }
      };
      Job job = new InitJob("Initializing SSH Service Info...");
      job.addJobChangeListener(new JobChangeAdapter() {
         public void done(IJobChangeEvent event) {
            // Uses the parent shell's display, which outlives this dialog. The statusLabel check
            // skips the update when the dialog was already closed.
            if (!getParentShell().isDisposed()) {
               getParentShell().getDisplay().asyncExec(new Runnable() {
                  public void run() {
                     if (!statusLabel.isDisposed())
                        updateControls();
                  }
               });
            }
         }
      });
      job.schedule();
   }

   private void updateControls() {
      // Three status cases: no service and no error gives the not-found text; no service with an
      // error shows the error; a found service shows Running or Stopped plus any error in
      // parentheses.
      if (sshService == null) {
         if (errorMessage.isEmpty()) {
            statusLabel.setText(" No SSH service is found. This function supported only with ESXi 4.1 or higher");
         } else
            statusLabel.setText(" " + errorMessage);
      } else {
         StringBuffer buffer = new StringBuffer();
         buffer.append(sshService.isRunning() ? " Running" : " Stopped");
         // The root-login hint is added only for a running service whose key is sshd.
         if (sshService.isRunning() && sshService.getKey().equalsIgnoreCase(SSHD))
            buffer.append("   (Please make sure that root login is enabled)");
         if (!errorMessage.isEmpty())
            buffer.append("   (" + errorMessage + ")");
         statusLabel.setText(buffer.toString());
      }
      if (sshService != null) {
         // The radios follow the service's current policy, not initPolicy. Exactly one is selected
         // and it gets the focus; an unknown policy string makes valueOf throw here on the UI
         // thread.
         HostServicePolicy policy = HostServicePolicy.valueOf(sshService.getPolicy());
         if (policy == HostServicePolicy.automatic) {
            autoButton.setSelection(true);
            autoButton.setFocus();
            onButton.setSelection(false);
            offButton.setSelection(false);
         } else if (policy == HostServicePolicy.on) {
            onButton.setSelection(true);
            onButton.setFocus();
            autoButton.setSelection(false);
            offButton.setSelection(false);
         } else if (policy == HostServicePolicy.off) {
            offButton.setSelection(true);
            offButton.setFocus();
            autoButton.setSelection(false);
            onButton.setSelection(false);
         }

         // Running enables Stop and Restart only, and stopped enables Start only, so no command
         // can be sent for a state the service is already in.
         if (sshService.isRunning()) {
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            restartButton.setEnabled(true);
         } else {
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            restartButton.setEnabled(false);
         }
      }
      // OK is enabled only once a service was found. This also undoes the disabling done by
      // disableControls.
      Button okButton = getButton(Dialog.OK);
      if (sshService == null) {
         okButton.setEnabled(false);
      } else
         getButton(Dialog.OK).setEnabled(true);
   }

   /**
    * Tries UserVars.TSMTimeOut first and falls back to UserVars.ESXiShellTimeOut when the first
    * name is rejected as invalid. If both are rejected it records a warning and returns normally,
    * so the start or restart still runs.
    */
   private void disableTSMTimeout() throws Exception {
      OptionManager optManager = hostSystem.getOptionManager();
      OptionValue[] opts = null;
      try {
         opts = optManager.queryOptions("UserVars.TSMTimeOut");
      } catch (InvalidName e) {
         // ignore the exception
      }
      if (opts == null) {
         try {
            opts = optManager.queryOptions("UserVars.ESXiShellTimeOut");
         } catch (InvalidName e) {
            // ignore the exception
         }
      }
      if (opts == null) {
         errorMessage = "Warning: failed to disable timeout on the remote shell.";
         return;
      }
      // Only the first returned option is read. A positive timeout such as 900 is set to 0 and
      // written back, while a value already at 0 causes no update.
      Long timeout = (Long) opts[0].getValue();
      if (timeout > 0) {
         opts[0].setValue(new Long(0));
         optManager.updateOptions(opts);
      }
   }

   /**
    * Only the command buttons and OK are disabled. The policy radios stay usable while a job runs.
    */
   private void disableControls() {
      startButton.setEnabled(false);
      stopButton.setEnabled(false);
      restartButton.setEnabled(false);
      Button okButton = getButton(Dialog.OK);
      if (okButton != null)
         getButton(Dialog.OK).setEnabled(false);
   }
}
