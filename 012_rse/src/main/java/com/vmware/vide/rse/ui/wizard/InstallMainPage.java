/*
 * First page of an install wizard. The user names a package file, by typing, with a file-system
 * dialog or by picking a workspace file, and ticks the remote hosts to install it on. Each host's
 * checkbox adds or removes that host in the hosts list. Every change calls updateButtons, so
 * canFlipToNextPage is re-evaluated. Add Target runs the RSE new connection wizard and appends a
 * checkbox for the host it creates. getPackageFile and getHosts return the choices.
 */
package com.vmware.vide.rse.ui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.ui.wizards.newconnection.RSEDefaultNewConnectionWizard;
import org.eclipse.rse.ui.wizards.newconnection.RSEMainNewConnectionWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class InstallMainPage
   extends WizardPage
   implements Listener {

   private Text filetext;
   private Button fileBrowser;
   private Button projectBrowser;
   /**
    * Hosts currently ticked, in the order they were ticked. Both getHosts and the host check in
    * canFlipToNextPage read this list.
    */
   private List<IHost> hosts = new ArrayList<IHost>();

   /** Create the page */
   protected InstallMainPage(String pageName, String title,
      ImageDescriptor titleImage) {
      super(pageName, title, titleImage);
      this.setDescription("Select a file and targets to install");
   }

   @Override
   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout());
      final Group group;
      {
         group = new Group(composite, SWT.NONE);
         // Eight equal columns: the label takes one, the path field five, and each browse button
         // one.
         group.setLayout(new GridLayout(8, true));
         group.setLayoutData(new GridData(GridData.FILL_BOTH));
         group.setText("Select a file to install");

         Label label1 = new Label(group, SWT.LEFT);
         label1.setText("File :");

         // The page must belong to an InstallWizard. If that wizard has an initial file, its
         // file-system location pre-fills the path.
         InstallWizard wizard = (InstallWizard)getWizard();
         filetext = new Text(group, SWT.BORDER);
         GridData data = new GridData(GridData.FILL_HORIZONTAL);
         data.horizontalSpan = 5;
         data.widthHint = 100;
         data.grabExcessHorizontalSpace = true;
         filetext.setLayoutData(data);
         if (wizard.getInitFile() != null) {
            filetext.setText(wizard.getInitFile().getLocation()
               .toOSString());
         }
         // Every edit of the path runs handleEvent, which refreshes the wizard buttons.
         filetext.addListener(SWT.Modify, this);

         fileBrowser = new Button(group, SWT.PUSH);
         fileBrowser.setText("Browse...");
         fileBrowser.addListener(SWT.Selection, this);
         projectBrowser = new Button(group, SWT.PUSH);
         projectBrowser.setText("Projects...");
         projectBrowser.addListener(SWT.Selection, this);
      }
      final ScrolledComposite scroll;
      final Composite child;
      {
         new Label(composite, SWT.NONE);
         Group hgroup = new Group(composite, SWT.NONE);
         hgroup.setLayout(new GridLayout());
         GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
         // The 100-pixel height hint keeps the group from growing with the number of hosts; the
         // ScrolledComposite scrolls instead.
         data.heightHint = 100;
         hgroup.setLayoutData(data);
         hgroup.setText("Choose hosts to install package on");
         // add scroller
         scroll =
            new ScrolledComposite(hgroup, SWT.V_SCROLL);
         scroll.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
            true));
         {
            child = new Composite(scroll, SWT.NONE);
            child.setLayout(new GridLayout(2, true));
            InstallWizard wizard = (InstallWizard)getWizard();
            IHost[] hostList = getHostList();
            for (int i = 0; i < hostList.length; i++) {
               final IHost host = hostList[i];
               Button button = createHostButton(child, host);
               // set initial selection
               if (host.equals(wizard.getInitHost())) {
                  button.setSelection(true);
                  hosts.add(host); // remember to add this host
               }
            }
            // Width is the file group's preferred width minus 20, and height is the child's
            // preferred height. For example, a 420-pixel group gives a 400-pixel-wide child.
            child.setSize(
               group.computeSize(SWT.DEFAULT, SWT.DEFAULT).x - 20,
               child.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            scroll.setContent(child);
         }
      }
      {
         Button addButton = new Button(composite, SWT.NONE);
         GridData data = new GridData();
         data.widthHint = 90;
         data.horizontalAlignment = SWT.END;
         addButton.setLayoutData(data);
         addButton.setText("Add Target");
         // Nothing is added if the connection wizard is cancelled or the chosen wizard is not an
         // RSEDefaultNewConnectionWizard.
         addButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
               RSEMainNewConnectionWizard wizard =
                  new RSEMainNewConnectionWizard();
               wizard.init(PlatformUI.getWorkbench(),
                  new StructuredSelection());
              WizardDialog dialog = new WizardDialog(PlatformUI
                  .getWorkbench().getActiveWorkbenchWindow().getShell(),
                  wizard);
              dialog.create();
              if (dialog.open() == Window.OK) {
                  IWizard realWizard = wizard.getSelectedWizard();

                  if (realWizard instanceof RSEDefaultNewConnectionWizard) {
                     // The new checkbox starts unticked, so the created host joins hosts only once
                     // the user ticks it.
                     IHost host =
                        ((RSEDefaultNewConnectionWizard)realWizard)
                           .getCreatedHost();
                     // add a new button for the new host
                     createHostButton(child, host);
                     // resize the scrolled content to fit the new button
                     Rectangle rect = scroll.getClientArea();
                     // The child takes the scroller's current client width and its new preferred
                     // height, then is laid out again so the extra row is placed.
                     child.setSize(rect.width, child.computeSize(SWT.DEFAULT,
                        SWT.DEFAULT).y);
                     child.layout();
                  }
               }
            }
         });
      }
      setControl(composite);
   }

   /**
    * One checkbox per host, labelled with the host's alias. Ticking adds the host, unticking
    * removes it, and either way the wizard buttons are refreshed.
    */
   private  Button createHostButton(Composite composite, final IHost host) {
      Button button = new Button(composite, SWT.CHECK);
      button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      button.setText(host.getAliasName());
      button.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            Button button = (Button)e.widget;
            if (button.getSelection()) {
               hosts.add(host);
            } else {
               hosts.remove(host);
            }
            getWizard().getContainer().updateButtons();
         }
      });
      return button;
   }

   @Override
   public boolean canFlipToNextPage() {
      // Needs a path that is not blank after trimming and at least one ticked host. The file's
      // existence is not checked here.
      if (!filetext.getText().trim().isEmpty() && hosts.size() > 0) {
         return true;
      }
      return false;
   }

   /**
    * Handles Modify events from the path field and Selection events from both browse buttons.
    * Whatever the source, it ends by refreshing the wizard buttons.
    */
   public void handleEvent(Event event) {
      if (event.widget == fileBrowser) {
         FileDialog dialog = new FileDialog(this.getShell());
         dialog.setText("Select a VIB or RPM package");
         String file = dialog.open();
         // A cancelled dialog returns null and leaves the path unchanged.
         if (file != null && !file.isEmpty()) {
            filetext.setText(file);
         }
      } else if (event.widget == projectBrowser) {
         ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
            getShell(), new WorkbenchLabelProvider(),
            new BaseWorkbenchContentProvider());
         dialog.setTitle("Select a VIB or RPM package");
         dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
         dialog.setValidator(new ISelectionStatusValidator() {
            public IStatus validate(Object[] selection) {
               // OK is refused unless the first selected element is a workspace file, so folders
               // and projects cannot be chosen.
               if (selection == null ||
                  selection.length <= 0 ||
                  !(selection[0] instanceof IFile)) {
                  return new Status(Status.ERROR,
                     "com.vmware.vide.rse",
                     "Choose a file to install");
               }
               return Status.OK_STATUS;
            }
         });
         if (dialog.open() == Window.OK) {
            Object[] results = dialog.getResult();
            // When the dialog closes with OK, the validator has accepted the selection, so its
            // first element is an IFile.
            IFile file = (IFile)results[0];
            // The workspace file's local file-system location is used, the same kind of OS path
            // the file dialog gives.
            String filePath = file.getLocation().toOSString();
            if (filePath != null && !filePath.isEmpty()) {
               filetext.setText(filePath);
            }
         }
      }
      // notify wizard
      getWizard().getContainer().updateButtons();
   }

   public IHost[] getHosts() {
      return hosts.toArray(new IHost[hosts.size()]);
   }

   public String getPackageFile() {
      return filetext.getText().trim();
   }

   /**
    * Waits for RSE initialisation so the registry is complete. If the wait is interrupted, the
    * registry is read anyway.
    */
   private IHost[] getHostList() {
      try {
         RSECorePlugin.waitForInitCompletion();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      ISystemRegistry registry = RSECorePlugin.getTheSystemRegistry();
      IHost[] hosts = registry.getHosts();
      // remove the local machine from the list
      List<IHost> results = new ArrayList<IHost>();
      for (int i = 0; i < hosts.length; i++) {
         // Every registered host except the local one is offered as a target.
         if (!hosts[i].equals(registry.getLocalHost())) {
            results.add(hosts[i]);
         }
      }
      return results.toArray(new IHost[results.size()]);
   }
}
