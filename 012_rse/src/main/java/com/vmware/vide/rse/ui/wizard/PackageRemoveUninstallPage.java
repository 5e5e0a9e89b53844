/*
 * Runs the package removal and shows its output. Pressing Uninstall reads packages, options and
 * host from the PackageRemoveWizard and runs RemoveJob in the wizard container on a forked,
 * cancelable thread. The job builds an "esxcli software vib remove" command, runs it as a remote
 * process and streams each line of output into the text area on the UI thread. Afterwards the page
 * decides from the exit code, the options and the output text whether to re-enable the button and
 * whether a reboot is needed. The page counts as complete once a run has ended in any way.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.ui.dialogs.PackageManagerDialog;
import com.vmware.vide.rse.util.RSEHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PackageRemoveUninstallPage extends WizardPage {
	
	private Text displayText;
   /**
    * Set only in the button's finally block, so the wizard cannot finish before one attempt has
    * been made.
    */
   private boolean jobComplete = false;
   /**
    * Derived from the output text once the job returns; read through rebootNeeded.
    */
   private boolean needToReboot = false;

	protected PackageRemoveUninstallPage(String pageName) 
   {
		super(pageName);
		setTitle("Uninstall Packages");
		setDescription("Uninstall VIB packages from the host");
	}

	@Override
	public void createControl(Composite parent) 
	{
		Composite c0 = new Composite(parent, SWT.NONE);
		c0.setLayout(new GridLayout());
		initializeDialogUnits(c0);

		Composite c1 = new Composite(c0, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		c1.setLayout(gl);
		c1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		initializeDialogUnits(c1);
		 
		final Label label = new Label(c1, SWT.NONE);
		label.setText("Click on \"Uninstall\" button to start uninstallation");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Button button = new Button(c1, SWT.PUSH);
		button.setText("&Uninstall");
		GridData gd = new GridData(SWT.END, SWT.NONE, false, false);  
		gd.widthHint = convertHorizontalDLUsToPixels(61);
		button.setLayoutData(gd);     
		button.addSelectionListener(new SelectionAdapter()
		{
		   @Override
		   public void widgetSelected(SelectionEvent e)
		   {
		      // Disabled for the length of the run so a second removal cannot be started while one
		      // is in progress.
		      button.setEnabled(false);
		      label.setEnabled(false);
		      if (getWizard() instanceof PackageRemoveWizard)
					{
						PackageRemoveWizard myWizard = (PackageRemoveWizard)getWizard();
						List<PackageManagerDialog.VibPackage> packages = myWizard.getPackages();
						String options = myWizard.getOptions();
						IHost host = myWizard.getHost();

						// Clears the previous attempt's output so the reboot check below only sees
						// this run.
						displayText.setText("");
						try 
						{
						   RemoveJob remoteJob = new RemoveJob(host, packages, options);
	                // The first true forks the job off the UI thread and the second lets the user
	                // cancel it; the call returns only once the job has ended.
	                getContainer().run(true, true, remoteJob);
	                // Reboot detection is only a text search of the command output for this
	                // phrase.
	                needToReboot = displayText.getText().contains("needs to be rebooted");
	                // A successful run that was not a dry run leaves the button disabled; a
	                // failure or a dry run re-enables it so the user can run again.
	                if (canDisableUninstall(remoteJob))
	                   label.setText("The uninstall operation has succeeded");
	                else //uninstall failed, let the user retry
	                  button.setEnabled(true);	                                         
	                label.setEnabled(true);
						} 
						catch (InvocationTargetException e1)
						{
							e1.printStackTrace();
						} 
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
						finally
						{
						   // Runs on success, failure and interruption alike, so Finish becomes
						   // possible even after a failed attempt.
						   jobComplete = true;
		               getWizard().getContainer().updateButtons();
						}
					}
		   }
		});	
	   
		displayText = new Text(c0, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		displayText.setLayoutData(gd);
		
		setControl(c0);
	}
	
	/**
	 * True only when the exit code is 0 and the options contain "dry-run" nowhere, e.g. " --force"
	 * with exit 0 gives true, while " --dry-run" with exit 0 gives false.
	 */
	private boolean canDisableUninstall(RemoveJob remoteJob)
	{
	   if (remoteJob.getResults() == RemoveJob.SUCCESS && !remoteJob.getOptions().contains(PackageRemoveMainPage.DRY_RUN_OPTION))
	      return true;
      
	   return false;
	}

   @Override
   public boolean isPageComplete()
   {
      return jobComplete;
   }
   
   /**
	 * This job actually runs the esxcli commands
	 */
	private class RemoveJob implements IRunnableWithProgress 
	{
		/**
		 * Exit code that counts as a successful removal.
		 */
		static final int SUCCESS = 0;
		private final List<PackageManagerDialog.VibPackage> packages;
		private final String options;
		private final IHost host;
		/**
		 * Starts at -1 so a run that never got an exit code from the remote process is never taken
		 * as SUCCESS.
		 */
		private int results = -1;

		/**
		 * Remove VIB packages
		 * @param host 
		 * @param packages a packages {@link List} 
		 * @param options options appended to the esxcli command
		 */
		public RemoveJob(IHost host, List<PackageManagerDialog.VibPackage> packages, String options) 
		{
			this.packages = packages;
			this.options = options;
			this.host = host;
		}
		
		@Override
		public void run(IProgressMonitor monitor) 
		throws InvocationTargetException,
		InterruptedException 
		{
			monitor.beginTask("Uninstalling Packages", IProgressMonitor.UNKNOWN);

			BufferedReader br = null;
			RemoteProcess proc = null;
			try 
			{
				// Connects the host's file subsystem first if it is not already connected, before
				// the remote command is started.
				IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
				if (!fss.isConnected())
				{
					fss.connect(monitor, false);
				}

				// Options are appended as given; they already start with a space, e.g. " --force".
				StringBuffer command = new StringBuffer("esxcli software vib remove");	
				command.append(options);
				
				for (PackageManagerDialog.VibPackage p : packages)
				{
					command.append(" --vibname ");
					// Each package adds its own --vibname argument, e.g. packages a and b give
					// remove --force --vibname "a" --vibname "b".
					command.append("\""); //wrapping multi-word vib names in quotations
					command.append(p.getFullName());
					command.append("\"");
				}
				
				proc = new RemoteProcess(host, command.toString());
				// Stdout is read to its end before stderr is read, so error lines appear after all
				// normal output.
				InputStream is = new SequenceInputStream(proc.getInputStream(), proc.getErrorStream());
				br = new BufferedReader(new InputStreamReader(is));

				proc.run();

				String line = null;
				// Reading blocks until the remote streams close; each line is copied into a final
				// local because the UI update runs later.
				while ((line = br.readLine()) != null)
				{
				   final String aLine = line + "\n";
					// The job runs off the UI thread, so widget updates must be posted to the
					// display thread.
					Display.getDefault().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
						   displayText.append(aLine);
						}
					});
				}

			} 
			catch (Exception e) 
			{
			   // The message is worked out on this thread and only shown as the page error on the
			   // UI thread.
			   final String error = RSEHelper.getErrorMessage(e);
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run() 
					{
				      setErrorMessage(error);
					}
				});
			}
			finally
			{
				if (proc != null)
				{
					try
					{
						// An exception while reading the exit code is only printed, leaving
						// results at -1, which counts as failure.
						results = proc.exitValue();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// The reader is closed even after an exception; a failure to close is ignored.
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
					}
				monitor.done();	
			}			
		}
		int getResults()
		{
			return results;
		}
		String getOptions()
		{
		   return options;
		}
	}
	
  /**
   * True only after an uninstall run has finished and its output asked for a reboot.
   */
  public boolean rebootNeeded() 
  {
     if (jobComplete && needToReboot)
        return true;
     
     return false;
  }
}
