/*
 * Shows the packages installed on a remote host in a tree and lets the user install or remove them
 * through wizards. The root element runs a package listing command on the host and adds one
 * package row per output line. A package's children come from a per-package query: its lines
 * become leaf rows, and its vendor line is remembered. After a wizard finishes with OK, the tree
 * is rebuilt from a new root and any reboot request is kept. Pressing Close then offers to reboot
 * the host as a background job.
 */
package com.vmware.vide.rse.ui.dialogs;

import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.ui.wizard.ESXUtil;
import com.vmware.vide.rse.ui.wizard.PackageInstallWizard;
import com.vmware.vide.rse.ui.wizard.PackageRemoveWizard;
import com.vmware.vide.rse.util.MyTreeContentProvider;
import com.vmware.vide.rse.util.MyTreeElement;
import com.vmware.vide.rse.util.RSEHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.IElementCollector;

public class PackageManagerDialog extends TitleAreaDialog {

   private Button addButton;
   private Button removeButton;
   private final IHost host;
   private TreeViewer treeViewer;
   /**
    * Sticky across wizard runs. Once any install or remove wizard that finished with OK asks for a
    * reboot, it stays true until the dialog closes.
    */
   private boolean reboot;

   public PackageManagerDialog(Shell parentShell, IHost host) {
      super(parentShell);
      this.host = host;
      this.setHelpAvailable(false);
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Package Manager");
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      setTitle("Package Manager");
      setMessage("Install or Remove VIB Packages");
      Composite composite = (Composite)super.createDialogArea(parent);

      Composite container = new Composite(composite, SWT.NONE);
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);

      Label label = new Label(container, SWT.NONE);
      GridData data = new GridData();
      data.horizontalSpan = 2;
      label.setLayoutData(data);
      label.setText("Packages installed on host " + host.getAliasName() + ":");

      // createTreeViewer runs before createButtons, yet its selection listener uses removeButton.
      // This works because the listener fires only on a later selection change, after both calls
      // have run.
      createTreeViewer(container);

      createButtons(container);

      Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
      separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      return composite;
   }

   private void createTreeViewer(Composite composite) {
      // MULTI lets several packages go to the remove wizard in one selection.
      treeViewer = new TreeViewer(composite, SWT.MULTI | SWT.BORDER | SWT.VIRTUAL);
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      data.widthHint = 500;
      data.heightHint = 200;
      treeViewer.getControl().setLayoutData(data);
      treeViewer.setContentProvider(new MyTreeContentProvider());
      treeViewer.setLabelProvider(new LabelProvider());

      treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
         @Override
         public void selectionChanged(SelectionChangedEvent event) {
            // Remove is enabled when at least one selected element is a package; a selection of
            // only info lines, or none, disables it. For example, selecting a package together
            // with one of its info lines enables it.
            if (event.getSelection() instanceof IStructuredSelection) {
               Iterator itor = ((IStructuredSelection)event.getSelection()).iterator();
               while (itor.hasNext()) {
                  if (itor.next() instanceof VibPackage) {
                     removeButton.setEnabled(true);
                     return;
                  }
               }
            }
            removeButton.setEnabled(false);
         }
      });

      // A new root makes the tree list the packages afresh. The add and remove handlers use the
      // same call to refresh after a change.
      treeViewer.setInput(new TreeRoot("VIB Packages"));
   }

   private void createButtons(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(1, true);
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(SWT.NONE, SWT.TOP, false, false));
      addButton = new Button(composite, SWT.PUSH);
      addButton.setText("&Add...");
      GridData data = new GridData();
      // The width comes from the standard dialog button width in dialog units, converted to pixels
      // for the dialog's font.
      data.widthHint = this.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
      addButton.setLayoutData(data);
      addButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // A new wizard is built per click. Only an OK finish refreshes the list and adds the
            // wizard's reboot request to the flag.
            PackageInstallWizard wizard = new PackageInstallWizard();
            wizard.init(host);
            WizardDialog dialog = new WizardDialog(getShell(), wizard);
            dialog.setHelpAvailable(false);
            if (dialog.open() == Window.OK) {
               treeViewer.setInput(new TreeRoot("VIB Packages"));
               reboot = reboot || wizard.rebootNeeded();
            }
         }
      });

      removeButton = new Button(composite, SWT.PUSH);
      removeButton.setText("&Remove...");
      data = new GridData();
      data.widthHint = this.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
      removeButton.setLayoutData(data);
      // Starts disabled because the tree has no selection yet.
      removeButton.setEnabled(false);
      removeButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            PackageRemoveWizard wizard = new PackageRemoveWizard();
            // Receives the whole tree selection, which can mix packages with info lines, since the
            // enable rule needs only one package.
            wizard.init(host, (IStructuredSelection)treeViewer.getSelection());
            WizardDialog dialog = new WizardDialog(getShell(), wizard);
            dialog.setHelpAvailable(false);
            if (dialog.open() == Window.OK) {
               treeViewer.setInput(new TreeRoot("VIB Packages"));
               reboot = reboot || wizard.rebootNeeded();
            }
         }
      });
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      createButton(parent, IDialogConstants.OK_ID, "&Close", true);
   }

   @Override
   public void okPressed() {
      // Asks only when a wizard that finished with OK requested a reboot. The dialog closes
      // whatever the answer is.
      if (reboot) {
         if (MessageDialog.openQuestion(getShell(),
                  host.getAliasName(),
                  "System needs to be rebooted for changes to take effect. Do you want to reboot the ESXi system now?")) {
            Job myJob = new RebootJob("Reboot");
            myJob.schedule();
         }
      }
      super.okPressed();
   }

   /**
    * Runs the reboot in the background with the job's monitor and returns its status as the job
    * result.
    */
   class RebootJob extends Job {
      public RebootJob(String name) {
         super(name);
      }
      @Override
      protected IStatus run(IProgressMonitor monitor) {
         return ESXUtil.reboot(PackageManagerDialog.this.host, monitor);
      }
   }

   /**
    * Root whose children are the installed packages, gathered by running a listing command on the
    * host.
    */
   private class TreeRoot extends MyTreeElement {

      public TreeRoot(String name) {
         super(name, null);
      }

      @Override
      public void fetchDeferredChildren(Object object, IElementCollector collector, IProgressMonitor monitor) {
         BufferedReader reader = null;
         monitor.beginTask("Collect VIB package list...", IProgressMonitor.UNKNOWN);
         try {
            IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
            // Connects the file subsystem first when needed, using a monitor that reports nowhere.
            if (!fss.isConnected()) {
               fss.connect(new NullProgressMonitor(), false);
            }
            RemoteProcess process = new RemoteProcess(host, "esxcli software vib list");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.run();
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
               // The first two output lines are skipped as table headings. Each remaining line is
               // split on whitespace, and its first two columns make the package label; for
               // example, "pkg-a  1.0-1  other" becomes "pkg-a:1.0-1". A line with fewer than two
               // tokens, such as an empty one, adds nothing.
               if (i >= 2) {
                  /* 0 is vib name */
                  /* 1 is version */
                  String[] tokens = line.split("\\s+");
                  if (tokens.length >= 2) {
                     VibPackage entry = new VibPackage(tokens[0] + ":" + tokens[1], null);
                     collector.add(entry, monitor);
                  }
               }
               i++;
            }
         } catch (Exception e) {
            // Any failure ends the listing but keeps the rows already added. The error text is
            // shown in the dialog's message area from the UI thread.
            final String msg = RSEHelper.getErrorMessage(e);
            Display.getDefault().asyncExec(new Runnable() {
               public void run() {
                  setErrorMessage(msg);
               }
            });
         } finally {
            // Close errors are ignored, and the monitor is finished whether or not the listing
            // succeeded.
            if (reader != null) {
               try {
                  reader.close();
               } catch (IOException ioe) {}
            }
            monitor.done();
         }
      }
   }

   /**
    * A package row labelled name:version. Its children are the lines of the package's detail
    * output, and reading them also records the vendor.
    */
   public class VibPackage extends MyTreeElement {
      /**
       * Null until a detail fetch finds a vendor line; getFullName uses it as the prefix.
       */
      private String vendorName;

      public VibPackage(String name, MyTreeElement parent) {
         super(name, parent);
      }

      private static final String VENDOR_KEY = "Vendor: ";
      @Override
      public void fetchDeferredChildren(Object object, IElementCollector collector, IProgressMonitor monitor) {
         BufferedReader reader = null;
         monitor.beginTask("Collect VIB package info...", IProgressMonitor.UNKNOWN);
         try {
            IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
            if (!fss.isConnected()) {
               fss.connect(new NullProgressMonitor(), false);
            }
            // The package argument is the toString value of the object passed in; getFullName
            // passes the package itself.
            RemoteProcess process = new RemoteProcess(host, "esxcli software vib get --vibname " + object.toString());
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.run();
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
               // After two skipped lines, each non-empty line becomes an info child when a
               // collector is given; getFullName passes none because it only wants the vendor.
               // Children keep the untrimmed line, but the vendor test uses the trimmed one, so "
               // Vendor: abc" sets vendorName to "abc".
               if (i >= 2 && !line.isEmpty()) {
                  if (collector != null) {
                     collector.add(new VibData(line, this), monitor);
                  }
                  line = line.trim();
                  if (line.startsWith(VENDOR_KEY)) {
                     vendorName = line.substring(VENDOR_KEY.length());
                  }
               }
               i++;
            }
         } catch (Exception e) {
            // Errors go to the dialog's message area as for the root, and vendorName keeps its
            // previous value.
            final String msg = RSEHelper.getErrorMessage(e);
            Display.getDefault().asyncExec(new Runnable() {
               public void run() {
                  setErrorMessage(msg);
               }
            });
         } finally {
            if (reader != null) {
               try {
                  reader.close();
               } catch (IOException ioe) {}
            }
            monitor.done();
         }
      }

      /** returns vendor:pkgname, or pkgname when the vendor is unknown */
      public String getFullName() {
         // When the vendor is unknown, the detail command runs synchronously on the calling
         // thread. It runs again on every later call while no vendor line has been found. For
         // example, vendor "abc" and a toString value of "pkg:1.0" give "abc:pkg:1.0".
         IProgressMonitor monitor = new NullProgressMonitor();
         if (vendorName == null) {
            fetchDeferredChildren(this, null, monitor);
         }
         if (vendorName == null) {
            return toString();
         }
         StringBuilder sb = new StringBuilder(vendorName);
         sb.append(':');
         sb.append(toString());
         return sb.toString();
      }
   }

   public class VibData extends MyTreeElement {

      public VibData(String name, MyTreeElement parent) {
         super(name, parent);
      }

      @Override
      public boolean isContainer() {
         return false;
      }
   }
}
