package com.vmware.vide.vlogbrowser.ui.wizards;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetChangedEvent;
import com.vmware.vide.target.api.ITargetListener;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;
import com.vmware.vide.vlogbrowser.core.LogBrowserPlugin;
import com.vmware.vide.vlogbrowser.core.fileops.LogFileUtils;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.core.utils.Utils;
import com.vmware.vide.vlogbrowser.ui.LogBrowserUiPlugin;
import com.vmware.vide.vlogbrowser.ui.dialogs.LogDialog;
import com.vmware.vide.vlogbrowser.ui.runners.RemoteTargetListRunner;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.ui.wizards.newconnection.RSEMainNewConnectionWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * First page of the new-log wizard: picks a source host, a log format and a project container, and
 * routes to the path page or the finish page. In the format combo, each row's LogxFile is stored
 * as widget data keyed by the row index as a string ("0", "1", ...). Category headers and
 * bracketed rows carry no data.
 */
public class LBNewWizardStartPage extends WizardPage {

   /**
    * RSE system types offered by the new connection wizard
    */
   private static final IRSESystemType[] validRSEWizardTypes = new IRSESystemType[] {
      RSECorePlugin.getTheCoreRegistry().getSystemTypeById("vide.rse.systemtype.esx"),
      RSECorePlugin.getTheCoreRegistry().getSystemTypeById("vide.rse.systemtype.vcva"),
      RSECorePlugin.getTheCoreRegistry().getSystemTypeById("org.eclipse.rse.systemtype.linux"),
      RSECorePlugin.getTheCoreRegistry().getSystemTypeById("org.eclipse.rse.systemtype.windows")
   };

   private final ISelection selection;
   private Shell shell;
   
   private Combo cboSrcHost;
   private Combo cboLogFormat;
   private Text txtProjContainer;
   private String rseLocalConnName;
   
   private IWizardPage pathPage;
   private IWizardPage finishPage;

   private final String TARGETS_FAILED_TITLE = "RSE Get Targets Failed";
   private final String TARGETS_FAILED_MSG = "Unexpected failure retrieving remote connections: ";
   private final HostListUpdater myHostListUpdater;
   private Label fHostTypeText;

   /** 
    * Keeps the source host list in sync with added and removed targets.
    */
   private class HostListUpdater implements ITargetListener
   {
      /**
       * Only TARGET_LIST_ADDED and TARGET_LIST_DELETED are handled; any other type is ignored.
       */
      public void targetChanged(ITargetChangedEvent event)
      {
         if (event.getType() == ITargetChangedEvent.TARGET_LIST_ADDED) {
            ITarget target = event.getSources()[0];
            // The first newly listed source becomes the selection, so the host type and formats
            // below are looked up for that host.
            addSrcTargetsToList(event.getSources(), true);
            reloadCboLogFormats();
            String hostTypeStr = "";
            // Lookup failures are swallowed. The label keeps whatever was built so far: empty, or
            // the type without a version.
            try {
               // false: no retry here, unlike the interactive selection path.
               hostTypeStr = getSrcHostTypeMsgTxt(false);
               hostTypeStr = withEsxVersion(target, hostTypeStr);
            } catch (Exception e) {}
            fHostTypeText.setText(hostTypeStr);
            updateStatus(null);
         } else if (event.getType() == ITargetChangedEvent.TARGET_LIST_DELETED) { 
            removeSrcTargetsFromList(event.getSources());
         }
      }
   };

   /**
    * Creates the page for the given workbench selection.
    * 
    * @param selection
    */
   public LBNewWizardStartPage(ISelection selection) {
      super("LogBrowserNewWizardStartPage");
      setTitle("Log Host and Format Selection");
      setDescription("This wizard creates one or more new vLogBrowser configuration files (.logx files).");
      setMessage(
            "Choose a source host for the log files, choose a log format to retrieve, and select a Project Container.\n" +
            "Mouse over each input for more information.");
      setImageDescriptor(LogBrowserUiPlugin.getImageDescriptor("/icons/wizard.png")); 
      this.selection = selection;
      myHostListUpdater = new HostListUpdater();
	   rseLocalConnName = "";
   }

   /**
    * @see IDialogPage#createControl(Composite)
    */
   public void createControl(Composite parent) {
	   // Four columns. Row 1 is label, host combo, Refresh and Add. The other rows use spans to
	   // fill the remaining columns.
	   Composite container = new Composite(parent, SWT.NONE);
      shell = parent.getShell();
      // Clears the title of the shell that hosts this page.
      shell.setText("");
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		layout.makeColumnsEqualWidth = false;
      layout.verticalSpacing = 9;
		container.setLayout(layout);

      // Add source host dropdown combo
      Label lblChooseSrcHost = new Label(container, SWT.NONE);
      lblChooseSrcHost.setText("&Source host:");
      GridData gd = new GridData();
      gd.horizontalAlignment = SWT.LEFT;
      lblChooseSrcHost.setLayoutData(gd);
      
      cboSrcHost = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      cboSrcHost.setData("name", "cboSrcHost");
      // Index 0 is the blank entry. updateStatus treats empty text as "no host chosen", and
      // refreshSrcHostList re-inserts it.
      cboSrcHost.add(""); // always want to leave default option blank
      cboSrcHost.setVisibleItemCount(10);
      ITarget[] hostChoices = null;
      
      // Block and wait for RSE Get Targets to finish populating the TargetManager.
      final RemoteTargetListRunner rtlRunner = new RemoteTargetListRunner(myHostListUpdater);
      try {
         // fork=true, cancelable=false: the page waits until the runner finishes, and the user
         // cannot cancel.
         new ProgressMonitorDialog(getShell()).run(true, false, rtlRunner);
         hostChoices = rtlRunner.getAllTargetNames();
      } catch (Exception e1) {
         MessageDialog.openError(getShell(), TARGETS_FAILED_TITLE, TARGETS_FAILED_MSG + e1.getMessage());
         e1.printStackTrace();
      }
      // If the run failed, hostChoices is still null, and addSrcTargetsToList ignores null. The
      // combo then holds only the blank entry.
      addSrcTargetsToList(hostChoices, false);
      
      // Update the host type label and the log formats when the source host changes
      cboSrcHost.addModifyListener(
         new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
               String hostTypeStr = "";
               try {
                  String srcHost = getSrcHostChoice();
                  ITarget target = LogFileUtils.getTarget(srcHost);
                  // true: the host type query may retry on error. The host is contacted on every
                  // host change.
                  hostTypeStr = getSrcHostTypeMsgTxt(true);
                  hostTypeStr = withEsxVersion(target, hostTypeStr);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
               fHostTypeText.setText(hostTypeStr);
               // Formats are reloaded for any non-empty result, including "Error contacting host".
               // updateStatus then reports the host as inaccessible.
               if (hostTypeStr.trim().length() > 0) {
                  reloadCboLogFormats();
               }
               updateStatus(null);
            }
         });
      
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
	   gd.widthHint = 300;
      cboSrcHost.setLayoutData(gd);
      
      Button btnRefreshHosts = new Button(container, SWT.NONE);
      btnRefreshHosts.setData("name", "btnRefreshHosts");
      btnRefreshHosts.setText("&Refresh");
      btnRefreshHosts.setToolTipText("Refresh Hosts");
      gd = new GridData();
      gd.widthHint = 100;
      btnRefreshHosts.setLayoutData(gd);
      btnRefreshHosts.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/refresh.png"));
      btnRefreshHosts.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            refreshSrcHostList();
            updateStatus(null);
         }
      });
      
      Button btnAddHost = new Button(container, SWT.NONE);
      btnAddHost.setData("name", "btnAddHost");
      btnAddHost.setText("&Add...");
      btnAddHost.setToolTipText("Add a New Host");
      gd = new GridData();
      gd.widthHint = 100;
      btnAddHost.setLayoutData(gd);
      btnAddHost.setImage(LogBrowserUiPlugin.getDefault().getImage("/icons/addhost.png"));
      btnAddHost.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            // Nothing here reads this wizard's result. A new connection reaches the combo only
            // through target change events or Refresh.
            openAddTargetDialog();
         }
      });

      // Host type label
      Label lblType = new Label(container, SWT.NONE);
      lblType.setText("Host type:");  
      gd = new GridData();
      gd.horizontalAlignment = SWT.LEFT;
      lblType.setLayoutData(gd);
      fHostTypeText = new Label(container, SWT.NONE);
      fHostTypeText.setText("");
      gd = new GridData();
      gd.horizontalSpan = 3;
      gd.horizontalAlignment = GridData.FILL;
      fHostTypeText.setLayoutData(gd);

      
      // Add log format dropdown combo
      Label lblChooseFormat = new Label(container, SWT.NONE);
      lblChooseFormat.setText("&Log format:");
      gd = new GridData();
      gd.horizontalAlignment = SWT.LEFT;
      lblChooseFormat.setLayoutData(gd);
      
      cboLogFormat = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      cboLogFormat.setData("name", "cboLogFormat");
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
	   gd.horizontalSpan = 3;
      gd.widthHint = 300;
      cboLogFormat.setLayoutData(gd);
      
      // Formats are loaded now only if a host is already shown. Otherwise they load when the host
      // changes.
      if(cboSrcHost.getText() != null && cboSrcHost.getText().length() > 0) {
         reloadCboLogFormats();
      }
            
      cboLogFormat.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent e) {
            updateStatus(null);
         }
      });
      
      cboLogFormat.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e){
            int index = cboLogFormat.getSelectionIndex();
            // Selecting a category header moves the selection to the row after it, which is the
            // header's first format.
            if(isItemCategory(index)){
               cboLogFormat.select(index + 1);
            }
         }
      });
      
      // Add project container textfield & browse button
      Label lblProjContainer = new Label(container, SWT.NONE);
      lblProjContainer.setText("&Project container:");
      gd = new GridData();
      gd.horizontalAlignment = SWT.RIGHT;
      lblProjContainer.setLayoutData(gd);
      
      txtProjContainer = new Text(container, SWT.BORDER | SWT.SINGLE);
      txtProjContainer.setData("name", "txtProjContainer");
      txtProjContainer.setEditable(true);
      String containerTip1 = "Project containers appear in the \"Project Explorer\" view and will " +
                             "contain the \".logx\" config file(s) created with this wizard.";
      txtProjContainer.setToolTipText(containerTip1);
      gd = new GridData(SWT.FILL, GridData.CENTER, false, false);
      txtProjContainer.setLayoutData(gd);
		txtProjContainer.addListener(SWT.KeyUp, new Listener() {
         @Override
         public void handleEvent(Event event) {
        	   updateStatus(null);
         }
      });
      
      Button btnContainerBrowse = new Button(container, SWT.PUSH);
      btnContainerBrowse.setData("name", "btnContainerBrowse");
      btnContainerBrowse.setText("&Browse...");
      String containerTip2 = "Click to browse for a project container.";
      btnContainerBrowse.setToolTipText(containerTip2 + "\n" + containerTip1);
      gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
      gd.horizontalSpan = 2;
      gd.widthHint = 100;
      btnContainerBrowse.setLayoutData(gd);
      btnContainerBrowse.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            handleContainerBrowse();
            updateStatus(null);
         }
      });

      setControl(container);
      initialize();
      updateStatus(null);
   }

   /**
    * A row is a category header when it has no LogxFile and its text does not start with "[".
    * Bracketed rows such as "[VMware Log Bundle]" also have no LogxFile, but are real choices.
    */
   private boolean isItemCategory(int index){
      String item = cboLogFormat.getItem(index);
      LogxFile template = (LogxFile)cboLogFormat.getData(Integer.toString(index));
      //Category selected in the cboLogFormat combo
      if(template == null && !item.startsWith("[")){
         return true;
      }
      return false;
   }
   
   /**
    * Selects more controls in the first step of the wizard after initialization.
    */
   private void initialize() {
      // Starts with the blank host entry, so a host must be picked explicitly.
      cboSrcHost.select(0);

      if (selection!=null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
         IStructuredSelection ssel = (IStructuredSelection)selection;
         Object obj = ssel.getFirstElement();
         if (obj instanceof IResource) {
            IContainer container;
            if (obj instanceof IContainer)
               container = (IContainer)obj;
            else
               container = ((IResource)obj).getParent();
            txtProjContainer.setText(container.getFullPath().toString());
         }
      }
   }

   /**
    * Synchronized method to protect cboSrcHost access by multiple threads.
    * Protects against ITargetListener threads and the RSE Refresh button
    * accessing the Combo.
    * 
    * @param targets The target connections to add.
    */
   private synchronized void addSrcTargetsToList(ITarget[] targets, boolean selectFirstAdded)
   {
      // Dedup is by connection name, so a target already listed is skipped. A null array (failed
      // initial load) adds nothing.
      if (cboSrcHost == null || cboSrcHost.isDisposed() || targets == null) return;
      
      for (ITarget targ : targets)
      {
         if (!LogFileUtils.arrayContains (cboSrcHost.getItems(), targ.getName()))
         {
            String connectionName = targ.getName();
            
            // save localhost info for later use
            if (targ.getTargetType().equals("localhost"))
            {
               rseLocalConnName = connectionName;
            }
            else if (!targ.isFileSystemSupported())
            {
               // only connections with file system support are listed
               continue;
            }
            cboSrcHost.add(connectionName);
            if (selectFirstAdded) {
               cboSrcHost.select(cboSrcHost.getItemCount() - 1);
               // Only the first connection actually added is selected; later ones in the same call
               // are not.
               selectFirstAdded = false;
            }
         }
      }
   }
   
   /**
    * Synchronized method to protect cboSrcHost access by multiple threads.
    * 
    * See above.
    * 
    * @param targets
    */
   private synchronized void removeSrcTargetsFromList(ITarget[] targets)
   {
      if (cboSrcHost == null || cboSrcHost.isDisposed()) return;
      
      for (ITarget targ : targets)
      {
         // Remove from the RSE target list if present
         if (LogFileUtils.arrayContains (cboSrcHost.getItems(), targ.getName()))
         {
            cboSrcHost.remove(targ.getName());
         }
      }
   }
   
   /**
    * Synchronized method queries TargetManager for a new list of targets and 
    * replaces the cboSrcHost list with it.
    */
   private synchronized void refreshSrcHostList()
   {
      if (cboSrcHost == null || cboSrcHost.isDisposed()) return;
      String prevChoice = cboSrcHost.getText();
      // The list is rebuilt from scratch, so the previous choice must be captured first.
      cboSrcHost.removeAll();
      cboSrcHost.add("", 0);
      
      // query TargetManager for connected targets
      try
      {
         ITarget[] targets = TargetManagerPlugin.getTheTargetManager().getTargets();
         addSrcTargetsToList(targets, false);
      }
      catch (Exception e)
      {
         // display dialog if we couldn't refresh the list
         LogDialog dialog = new LogDialog(shell, "Refresh Error", null, 
                    "Error refreshing host list", 1
                  , new String[] { IDialogConstants.OK_LABEL }, 0);
         String errMsg = "The host list could not be refreshed due to an error: ";
         dialog.setMessage(errMsg + e.getMessage());
         dialog.setBlockOnOpen(false);
         dialog.open();
         e.printStackTrace();
      }
      
      // re-select the previous target if it still exists
      if (prevChoice.length() > 0 &&
          LogFileUtils.arrayContains(cboSrcHost.getItems(), prevChoice))
      {
         // Cached formats for the re-selected host are cleared before it is selected again. The
         // modify listener can then reload them from the manager.
         LogBrowserPlugin.getDefault().getLogBrowserManager().clearHostFormats(prevChoice);
         cboSrcHost.setText (prevChoice);
      }
   }
   
   /**
    * Re-load the logFormat combo based on selected host name.
    */
   private void reloadCboLogFormats() {
      String hostname = getSrcHostChoice();
      // Captured before removeAll, because it reads the data of the current selection index.
      LogxFile selectedTemplate = getLogFormatChoice();
      cboLogFormat.removeAll();
      ILogBrowserManager manager = LogBrowserPlugin.getDefault().getLogBrowserManager();
      boolean showAll = manager.isShowAllTemplates(hostname);
      // With show-all on, the bundle entry goes first. Otherwise it is added last, after the
      // templates.
      if (showAll) {
         cboLogFormat.add("[VMware Log Bundle]");
         int index = cboLogFormat.getItemCount();
         // Null data marks the row as a bracketed choice, not a template.
         cboLogFormat.setData(Integer.toString(index - 1), null);
      }
      final LogxFile[] logFormatsByHost = manager.getLogFormatsByHost(hostname, false); // not fixed path
      addTemplatesCategorized(logFormatsByHost);
      String srcHostType = getSrcHostType();
      if (srcHostType.equals("esx")) {
         LogxFile[] fixedPathFormats = manager.getLogFormatsByHost(hostname, true);// fixed path
         // The standard collection entry is offered only for "esx" hosts with more than one
         // fixed-path format.
         if (fixedPathFormats.length > 1) {
            cboLogFormat.add("[Standard Log Collection]");
            int index = cboLogFormat.getItemCount();
            cboLogFormat.setData(Integer.toString(index - 1), null);
         }
      }
      if (!showAll) {
         cboLogFormat.add("[VMware Log Bundle]");
         int index = cboLogFormat.getItemCount();
         cboLogFormat.setData(Integer.toString(index - 1), null);
      }
      // Log wizard page will keep track of the last log file specified by the user for a particular host.
      String prevChoice = (selectedTemplate == null) ? "" : (selectedTemplate.getCategory() + "/" + selectedTemplate
            .getLogFormatName());
      String recentHostFormat = manager.getRecentHostFormat(hostname);
      if (recentHostFormat.length() > 0 && prevChoice.length() == 0) {
         prevChoice = recentHostFormat;
      }
      // Re-select the previous choice (if it exists) or select the first item
      int newSelection = 0;
      for (int i = 0; i < cboLogFormat.getItemCount(); i++) {
         LogxFile template = (LogxFile) cboLogFormat.getData(Integer.toString(i));
         // Template rows are indented by four spaces, so the text is trimmed before it is
         // compared.
         String item = cboLogFormat.getItem(i).trim();

         // Template rows match on their "category/name" key, and bracketed rows on their text.
         // Category headers never match. If nothing matches, row 0 is selected.
         if (template != null || item.equals(prevChoice)) {
            String s = (template == null) ? item : (template.getCategory() + "/" + template.getLogFormatName());
            if (s.equals(prevChoice)) {
               newSelection = i;
               break;
            }
         }
      }
      cboLogFormat.select(newSelection);
   }
   
   /**
    * Adds one header per distinct category, in sorted (case-sensitive) order, each followed by its
    * templates. getCategory may hold several comma-separated names. Such a template is listed
    * under each of them, for example "A, B" lists it under both A and B.
    */
   private void addTemplatesCategorized(final LogxFile[] templates){
      //Figure out what categories we have (use a TreeSet so we can sort them)
      TreeSet<String> sortedCategories = new TreeSet<String>();
      for (int i=0; i<templates.length; i++)
      {
         LogxFile t = templates[i];
         String categoriesList = t.getCategory();
         String[] split = categoriesList.split(",");
         // if more than one category in this file, just add each to the categories list
         for (int j = 0; j < split.length; j++) {
            String templateCategory = split[j].trim();
            if (!sortedCategories.contains(templateCategory))
               sortedCategories.add(templateCategory);
         }
      }
      String[] categories = sortedCategories.toArray(new String[0]);
      for (String category : categories)
      {
         cboLogFormat.add(category);
         cboLogFormat.setData(Integer.toString(cboLogFormat.getItemCount() - 1), null);
         // add all the templates for this category
         for (int templateIndex = 0; templateIndex<templates.length; templateIndex++)
         {
            LogxFile template = templates[templateIndex];
            String categoriesList = template.getCategory();
            // if this template contains the category, add it
            if (categoriesList.contains(category)) {
               String[] split = categoriesList.split(",");
               for (int j = 0; j < split.length; j++) {
                  String templateCategory = split[j].trim();
                  if (templateCategory.equals(category)) {
                     String logFormatName = template.getLogFormatName();
                     cboLogFormat.add("    " + logFormatName);
                     int index = cboLogFormat.getItemCount();
                     // The data index must be taken right after the add, so that it matches the
                     // row just added.
                     cboLogFormat.setData(Integer.toString(index - 1), template);
                  }
               }
            }
         }
      }
   }
   
   /**
    * Uses a Dialog to let the user browse for a container in the Eclipse workspace.
    */
   private void handleContainerBrowse() {
      
      ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(),
            ResourcesPlugin.getWorkspace().getRoot(), true,
            "Select new file container");
      if (dialog.open() == ContainerSelectionDialog.OK) {
         Object[] result = dialog.getResult();
         // Only a single selected container is used. Otherwise the text field is left unchanged.
         if (result.length == 1) {
            txtProjContainer.setText(((Path) result[0]).toString());
         }
      }
   }

   /**
    * Returns if the selected source host support SSH.
    * @return true if it support SSH, else false.
    */
   protected boolean getSrcSupportSsh() {
      String srcHost = cboSrcHost.getText();
      try {
         // A blank host returns false without a target lookup. Lookup errors are logged and also
         // give false.
         if (srcHost.isEmpty()) {
            return false;
         }
         ITarget target = LogFileUtils.getTarget(srcHost);
         return target.isSupportSsh();
      } catch (Exception e) {
         System.err.println("Error getting type for target '" + cboSrcHost.getText() + "'");
         e.printStackTrace();
         return false;
      }
   }
   /**
    * Returns the selected source host type.
    * @return type of selected host, or an empty string if none is selected or
    *         it fails to retrieve the host type.
    */
   protected String getSrcHostType() {
      String srcHost = cboSrcHost.getText();
      try {
         // A blank host gives "" without a lookup. Errors are logged and also give "".
         if (srcHost.isEmpty()) {
            return "";
         }
         ITarget target = LogFileUtils.getTarget(srcHost);
         return target.getTargetType();
      } catch (Exception e) {
         System.err.println("Error getting type for target '" + cboSrcHost.getText() + "'");
         e.printStackTrace();
         return "";
      }
   }
   /**
    * Returns the type & version info label text on the first wizard page.
    * @return the type & version info label text
    */
   protected String getHostTypeAndVersion() {
      return fHostTypeText.getText();
   }
   
   /**
    * Adds the host's ESX version to its host type; "Error contacting host" stays as it is, since
    * updateStatus matches that text exactly.
    */
   private static String withEsxVersion(ITarget target, String hostTypeStr) {
      if (hostTypeStr.equals("Error contacting host")) {
         return hostTypeStr;
      }
      return hostTypeStr + " " + Utils.getSafeEsxVersion(target, hostTypeStr);
   }

   /**
    * Returns the message text to use for host type missing or invalid. Calling 
    * this causes a host type query operation in the LogBrowser Manager.
    * @return the message text to display for host type invalid or missing
    */
   private String getSrcHostTypeMsgTxt(boolean retryOnError) {
      String srcHost = cboSrcHost.getText();
      String htMessageText;
      try {
         if (srcHost.isEmpty()) {
            return "";
         }
         ITarget system = LogFileUtils.getTarget(srcHost);
         ILogBrowserManager manager = LogBrowserPlugin.getDefault().getLogBrowserManager();
         htMessageText = manager.getHostType(system, retryOnError);
      } catch (Exception e) {
         System.err.println("Error getting type for target '" + cboSrcHost.getText() + "'");
         e.printStackTrace();
         // updateStatus compares against this exact text, so both must change together.
         htMessageText = "Error contacting host";
      }
      return htMessageText;
   }
   /**
    * Returns the selected source host name.
    * @return selected value from the host dropdown, or an empty string if not open or disposed
    */
   protected String getSrcHostChoice() {
      if (cboSrcHost != null && !cboSrcHost.isDisposed()) {
         return cboSrcHost.getText();
      }
      return "";
   }
   
   /**
    * Returns the selected log format.
    * @return selected value from the format dropdown, or null if not open or disposed
    */
   protected LogxFile getLogFormatChoice() {
      if (cboLogFormat != null && !cboLogFormat.isDisposed()) {
         int selection = cboLogFormat.getSelectionIndex();
         // For category headers and bracketed rows this returns null.
         return (LogxFile) cboLogFormat.getData(Integer.toString(selection));
      }
      return null;
   }
   /**
    * Returns the Log Format name selected by the user.
    * @return the name of the selected log format, or the combo item text if it has no format
    */
   protected String getSelectedLogFormatName() {
      if (cboLogFormat != null && !cboLogFormat.isDisposed()) {
         int selection = cboLogFormat.getSelectionIndex();
         LogxFile logxFile = (LogxFile)cboLogFormat.getData(Integer.toString(selection));
         // Bracketed and category rows have no LogxFile, so their visible text is returned
         // instead. getNextPage relies on this for "[Standard Log Collection]".
         String format = (logxFile == null) ? null : logxFile.getLogFormatName();
         if (format == null) {
            format = cboLogFormat.getItem(selection);
         }
         return format;
      }
      return null;
   }
   /**
    * Returns the vLogBrowser project container selected by the user.
    * @return a String indicating the location for the FileGroup files
    */
   protected String getProjectContainer() {
      if (txtProjContainer != null && !txtProjContainer.isDisposed()) {
         return txtProjContainer.getText();
      }
      return "";
   }
   
   /**
    * Returns the localhost RSE connection name.
    * @return a String, possibly empty
    */
   protected String getRseLocalConnName() {
      if (rseLocalConnName != null) {
         return rseLocalConnName;
      }
      return "";
   }

	/**
    * Bring up the RSE new connection wizard.
    */
	private void openAddTargetDialog() {
		final RSEMainNewConnectionWizard wizard = new RSEMainNewConnectionWizard();
		// Only the four system types listed in validRSEWizardTypes can be created.
		wizard.restrictToSystemTypes(validRSEWizardTypes);
		wizard.setWindowTitle("Create a new ESX or Linux (SSH) connection");
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection());
		final WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				wizard);
		dialog.create();
		dialog.open();
	}

   /**
    * Ensures that user input is valid before proceeding in the wizard.
    * @param message the new error message to display
    */
   private void updateStatus(String message) {
   	// The incoming message is replaced by the first failing check, in this order. Reordering
   	// changes which error the user sees.
   	if (cboSrcHost.getText().length() == 0) {
   		message = "Please choose a source host.";
   	} else if (fHostTypeText.getText().equals("Error contacting host"))
	{
		message = "This host is not accessible. Please choose another one.";
	} else if (cboLogFormat.getText().length() == 0) {
   		message = "Please choose a log format.";
   	} else if (txtProjContainer.getText().length() == 0) {
   		message = "Please choose a project container by clicking 'Browse', " +
                  "or type the name of a new project container to be created";
	} else if (txtProjContainer.getText().contains ("RemoteSystemsTempFiles")) {
		message = "Invalid project container. Please choose another.";
   	} else
      {
         // validate project name against regex
         String regexValidate = "^/?[\\w][\\w\\.\\- ]*/?$";
         Pattern regexValidator = Pattern.compile(regexValidate);
         Matcher matcher = regexValidator.matcher(txtProjContainer.getText());
         if (!matcher.matches()) {
            message = "Project Container must be a valid project name and be a child of the root container.";
         }
         
         // an existing container must be accessible
         IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(txtProjContainer.getText()));
         if (container != null && !container.isAccessible()) {
            message = "Project must be writable";
         }
      }
   	// The category check runs last, only when every other check passed.
   	if(null == message && cboLogFormat.getText().length() != 0 ){
   		int index = cboLogFormat.getSelectionIndex();
   		if(isItemCategory(index)){
   			String item = cboLogFormat.getItem(index);
   			message = item + " is a category, please select a valid log format.";
   		}
   	}
      
      setErrorMessage(message);
      // The page is complete exactly when no error message is set.
      setPageComplete(message == null);
   }

   /**
    * Go to the finish page, if log standard collector is selected.
    */
	@Override
    public IWizardPage getNextPage() {
		final String selectedFormatName = getSelectedLogFormatName();
		// Bracketed rows are matched by their visible text, and only this one skips the path page.
		// Both pages are null until setNextTwoPages is called.
		if (selectedFormatName.equals("[Standard Log Collection]")) {
			return finishPage;
		} else {
			return pathPage;
		}
	}

	@Override
	public void dispose() {
      // Stops target events from updating the combo after the page is disposed.
      TargetManagerPlugin.getTheTargetManager().removeTargetListener(myHostListUpdater);
      super.dispose();
   }
	
	protected void setNextTwoPages(IWizardPage pathPage, IWizardPage finishPage) {
	   this.pathPage = pathPage;
	   this.finishPage = finishPage;
	}
}
