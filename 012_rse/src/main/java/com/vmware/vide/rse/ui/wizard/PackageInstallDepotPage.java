/*
 * Lets the user pick a depot URL or an off-line bundle path, browse its packages in a tree that
 * fills in on demand, and choose one VIB or profile for the later wizard pages. Typing, selecting
 * or pressing Return in the combo, or picking a file in the remote browse dialog, stores the
 * location in depotLoc and the wizard's install type in installType, clears selectionName and
 * gives the tree a new TreeRoot. The tree content runs esxcli on the wizard's host: TreeRoot lists
 * the depot's VIBs or profiles, and expanding a VIB runs a second command for its details.
 * Selecting a VIB or profile sets selectionName, which canFlipToNextPage requires along with an
 * unchanged install type.
 */
package com.vmware.vide.rse.ui.wizard;

import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.rse.api.impl.RemoteProcess;
import com.vmware.vide.rse.util.MyTreeContentProvider;
import com.vmware.vide.rse.util.MyTreeElement;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vide.utils.ui.ActionableEditField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.files.ui.dialogs.SystemRemoteFileDialog;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.rse.subsystems.files.core.subsystems.RemoteFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.progress.IElementCollector;

public class PackageInstallDepotPage extends WizardPage {
   /**
    * Combo holding the depot location, with a Browse action attached; its isValid accepts only xml
    * URLs or zip paths.
    */
   private DepotField field;
   private TreeViewer treeViewer;
   /**
    * Depot location last applied to the tree; compared with the combo text to decide whether to
    * reload, and quoted into every esxcli command.
    */
   private String depotLoc;
   /**
    * Text of the selected VIB or profile, or null when nothing usable is selected; null disables
    * Next.
    */
   private String selectionName;
   /**
    * Install type recorded when the tree was last loaded, so that a later change of type in the
    * wizard blocks Next until the tree is reloaded.
    */
   private int installType;

   protected PackageInstallDepotPage(String pageName) {
      super(pageName);
      setTitle("Depot Location");
      setDescription("Select depot or off-line bundle (a zip package)");
   }

   /**
    * Builds a single column: the depot row, a label, then the package tree filling the rest of the
    * space.
    */
   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);  
      composite.setLayout(new GridLayout());

      createDepotSelect(composite);
      Label label = new Label(composite, SWT.NONE);
      label.setText("Packages available in depot or off-line bundle:");
      createTreeViewer(composite);
      setControl(composite);
   }

   private void createDepotSelect(Composite composite) {
      Label label = new Label(composite, SWT.NONE);
      label.setText("Enter depot URL(http, https, ftp) or off-line bundle (*.zip) from server :");

      // DepotField.init finds this button by its text with the '&' removed ("Browse...") to give
      // it a fixed width.
      BrowseAction browse = new BrowseAction("B&rowse...","Browse Remote File system");
      field = new DepotField(composite, "depot_location");
      field.init(null, true, new Action[] { browse }, 
            VIDERSEPlugin.getDefault().getPreferenceStore());

      // swallow the return key traversal in the combo box
      field.getCombo().addTraverseListener(new TraverseListener() {
         public void  keyTraversed(TraverseEvent e) {
            if (e.detail == SWT.TRAVERSE_RETURN) {
               // Cancelling the Return traversal stops the key from pressing the dialog's default
               // button; widgetDefaultSelected below then reloads the tree instead.
               e.doit = false;
               e.detail = SWT.TRAVERSE_NONE;
            }
         }
      });

      // reset the tree and selection whenever the depot or the install type changes
      field.getCombo().addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            String txt = field.getText();
            int type = ((PackageInstallWizard) getWizard()).getInstallType();
            // Reloads only on a real change: choosing the same depot again with the same install
            // type keeps the current tree and selection.
            if (txt.equals(depotLoc) == false || installType != type) {
               depotLoc = field.getText();
               installType = type;
               selectionName = null;
               // A fresh root throws away the old entries and makes the tree fetch the list again
               // through TreeRoot.fetchDeferredChildren.
               treeViewer.setInput(new TreeRoot("Root"));
               field.showErrorMarker();
               // Re-runs canFlipToNextPage, which now returns false because selectionName was
               // cleared.
               getContainer().updateButtons();               
            }
         }

         // Pressing Return in the combo arrives here and is handled like a selection.
         public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
         }
      });
   }

   /**
    * Opens the RSE remote file dialog on the wizard's host; a chosen remote file becomes the
    * depot, and the tree and selection are reset the same way as in the combo listener.
    */
   private class BrowseAction extends Action {
      public BrowseAction(String text, String tooltip) {
         setText(text);
         setToolTipText(tooltip);
      }

      public void run() {
         IHost host = ((PackageInstallWizard) getWizard()).getHost();

         SystemRemoteFileDialog dialog = new SystemRemoteFileDialog(getShell(), 
                 "Select Off-line bundle", host);
         dialog.setDefaultSystemConnection(host, true);
         if (dialog.open() == Window.OK) {
            Object selected = dialog.getOutputObject(); 

            if (selected instanceof IRemoteFile) {
               RemoteFile remoteFile = (RemoteFile) selected;
               // The absolute remote path is used as the depot, so the list command receives a
               // path on the host itself.
               depotLoc = remoteFile.getAbsolutePath();
               installType = ((PackageInstallWizard) getWizard()).getInstallType();
               selectionName = null;
               field.setText(depotLoc);

               treeViewer.setInput(new TreeRoot("Root"));

               field.showErrorMarker();
               getContainer().updateButtons();
            }
         }
      }
   }

   /**
    * Adjusts the inherited row layout so the combo fills the width with no margins, and checks the
    * entered text as a depot location.
    */
   private class DepotField extends ActionableEditField {
      public DepotField (Composite parent, String id) {
         super(parent, id);
      }

      public void init(IAction comboAction,
            boolean shellStyle,
            IAction[] usrActions,
            IPreferenceStore pref) {
         super.init(comboAction, shellStyle, usrActions, pref);

         // row, comboBox and actionsRow are inherited from ActionableEditField; the layouts are
         // changed only when they are GridLayouts.
         Layout layout = row.getLayout();
         if (layout instanceof GridLayout) {
            ((GridLayout) layout).marginWidth = 0;
            ((GridLayout) layout).horizontalSpacing = 0;
            ((GridLayout) layout).marginHeight = 0;
            ((GridLayout) layout).marginBottom = 0;
            row.setLayout(layout);
         }
         row.setLayoutData(new GridData(GridData.FILL, 0, 
                 true, false));

         Object object = comboBox.getLayoutData();
         if (object instanceof GridData) {
            GridData data = (GridData) object;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = GridData.FILL;
            // No fixed width, so the combo grows with the row.
            data.widthHint = SWT.DEFAULT;
            comboBox.setLayoutData(data);
         }

         layout = actionsRow.getLayout();
         if (layout instanceof GridLayout) {
            ((GridLayout) layout).marginLeft = 5;
            ((GridLayout) layout).marginWidth = 0;
            actionsRow.setLayout(layout);
         }

         initializeDialogUnits(actionsRow); 
         Control[] controls = actionsRow.getChildren();
         for (Control control : controls) {
            if (control instanceof Button) {
               // Matches the button by its label with mnemonics removed, so "B&rowse..." matches;
               // 61 dialog units is the same width as the Install button on the install page.
               if ("Browse...".equals(((Button) control).getText().replace("&", "")) ) {
                  GridData data = new GridData();
                  data.widthHint = convertHorizontalDLUsToPixels(61);
                  control.setLayoutData(data);
               }
            }            
         }
      }

      public boolean isValid() {
         String name = comboBox.getText();
         if (! name.isEmpty()) {
            getContainer().updateButtons();

            try {
               URL url = new URL(name);
               String file = url.getFile();
               return file.toLowerCase().endsWith("xml");

            } catch (MalformedURLException e) {
               // not a URL, treat it as an off-line bundle path
            }
            return (name.toLowerCase().endsWith("zip"));
         }
         return false;
      }
   }

   /**
    * A virtual tree whose children come from MyTreeContentProvider, starting with the TreeRoot set
    * by the depot listeners.
    */
   public void createTreeViewer(Composite composite) {
      treeViewer = new TreeViewer(composite,
            SWT.VIRTUAL | SWT.BORDER);
      treeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
      treeViewer.setContentProvider(new MyTreeContentProvider());

      treeViewer.setLabelProvider(new LabelProvider() {
         @Override
         public String getText(Object element) {
            // VIB entries that have a status show it in parentheses, e.g. "name:1.0 (status)";
            // every other element shows its plain text.
            if (element instanceof VibPackageEntry) {
               String status = ((VibPackageEntry) element).getStatus();
               if (status != null && !status.isEmpty()) {
                  String label = MessageFormat.format("{0} ({1})", 
                          super.getText(element), status);
                  return label;
               }
            }
            return super.getText(element);
         }
      });

      treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
         public void selectionChanged(SelectionChangedEvent event) {
            if (event.getSelection().isEmpty()) {
               return;
            }
            IStructuredSelection selection = (IStructuredSelection) 
                    event.getSelection();
            Object object = selection.getFirstElement();
            // Only VIB and profile rows count as a selection; the root and VIB detail lines clear
            // it, which disables Next.
            if (object instanceof VibPackageEntry || object instanceof ProfileEntry) {
               selectionName = object.toString();
            } else {
               selectionName = null;
            }

            getContainer().updateButtons();
         }
      });
   }

   /**
    * Refreshes the option page's options every time the wizard asks for the next page, so they
    * follow the current depot and selection.
    */
   public IWizardPage getNextPage() {
      IWizardPage page = ((PackageInstallWizard) getWizard()).getOptionPage();      
      ((PackageInstallOptionPage) page).updateOptions();
      return page;
   }

   public boolean canFlipToNextPage() {
      // no selection or switch between bundle and vib install page  
      if (selectionName != null && installType ==
               ((PackageInstallWizard) getWizard()).getInstallType()) {
         return true;
      }
      return false;
   }

   public String getDepot() {
      return depotLoc;
   }

   public String getDepotSelection() {
      return selectionName;
   }

   /**
    * Wraps the value in single quotes and turns each ' into '\'' so the remote shell sees one
    * literal argument; e.g. a'b becomes 'a'\''b'. A null value becomes 'null'.
    */
   private static String shellQuote(String value) {
      return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
   }

   /**
    * Invisible root whose children are the rows of the esxcli list command for the current depot
    * and install type.
    */
   private class TreeRoot extends MyTreeElement {

      public TreeRoot(String name) {
         super(name, null);
      }

      @Override
      public void fetchDeferredChildren(Object object,
              IElementCollector collector,
              IProgressMonitor monitor) {
         BufferedReader reader = null;
         // The amount of work is unknown because the row count is only known once the output has
         // been read.
         monitor.beginTask("Collect VIB package list...", IProgressMonitor.UNKNOWN);

         try {
            IHost host = ((PackageInstallWizard) getWizard()).getHost();
            IRemoteFileSubSystem fss = 
                    RemoteFileUtility.getFileSubSystem(host);
            // Connects the host's file subsystem before starting the remote command.
            if (!fss.isConnected()) {
               fss.connect(new NullProgressMonitor(), false);
            }
            if (monitor.isCanceled()) {
               throw new OperationCanceledException();
            }

            // A profile install lists profiles; every other type lists VIBs.
            boolean profileInstall = ((PackageInstallWizard) getWizard()).
                    getInstallType() == PackageInstallWizard.PROFILE_INSTALL;
            
            StringBuffer command = new StringBuffer("esxcli software sources ");
            if (profileInstall) {
               command.append("profile list");
            } else {
               command.append("vib list");
            }
            command.append(" --depot ");
            command.append(shellQuote(depotLoc));
            RemoteProcess process = new RemoteProcess(host, command.toString());

            // Only standard output is read, so any error text the command writes to standard error
            // does not turn into tree rows.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.run();
            String line;
            int index = 0;
            // the first two lines are the table header
            while ((line = reader.readLine()) != null) {
               if (index++ >= 2) {
                  // Columns are split on runs of whitespace. A profile row keeps only its first
                  // column. A VIB row with tokens a 1.0 x y is named "a:1.0" and, having more than
                  // three tokens, gets status "y"; rows with two or three tokens get no status,
                  // and rows with fewer are skipped.
                  String[] tokens = line.split("\\s+");
                  if (profileInstall) {
                     collector.add(new ProfileEntry(tokens[0], this), monitor);
                  } else if (tokens.length >= 2) {
                     VibPackageEntry entry = new VibPackageEntry(tokens[0] +":" + tokens[1], this);
                     if (tokens.length > 3) {                        
                        entry.setStatus(tokens[tokens.length - 1]);
                     }
                     collector.add(entry, monitor);
                  }

                  // Cancellation is checked after each row so that a long list can be stopped part
                  // way through.
                  if (monitor.isCanceled()) {
                     throw new OperationCanceledException();
                  }
               }
            }

         } catch (final Exception e) {
            // Any failure, including cancellation, becomes the page's error message; asyncExec
            // hands it to the display thread because setErrorMessage updates widgets.
            final String error = RSEHelper.getErrorMessage(e);
            Display.getDefault().asyncExec(new Runnable() {
               public void run() {
                  setErrorMessage(error);
               }
            });
         } finally {
            if (reader != null) {
               try {
                  // Errors from closing the reader are ignored so that monitor.done still runs.
                  reader.close();
               } catch(IOException e) {
               }
            }
            monitor.done();
         } 
      }      
   }

   /**
    * Leaf row for one profile; its text is what the profile install uses as the selection.
    */
   private class ProfileEntry extends MyTreeElement {
      public ProfileEntry(String name, MyTreeElement parent) {
         super(name, parent);
      }
      
      @Override
      public boolean isContainer() {
         return false;
      }
   }
   
   /**
    * VIB row that can be expanded; its children are the detail lines from esxcli vib get, and its
    * status is the last column of the list row.
    */
   private class VibPackageEntry extends MyTreeElement {
      private String status;

      public VibPackageEntry(String name, MyTreeElement parent) {
         super(name, parent);
      }

      public void setStatus(String newStatus) {
         status = newStatus;
      }

      public String getStatus() {
         return status;
      }

      @Override
      public void fetchDeferredChildren(Object object,
              IElementCollector collector,
              IProgressMonitor monitor) {
         BufferedReader reader = null;
         monitor.beginTask("Collect VIB package info...", IProgressMonitor.UNKNOWN);

         try {
            IHost host = ((PackageInstallWizard) getWizard()).getHost();
            IRemoteFileSubSystem fss = 
                    RemoteFileUtility.getFileSubSystem(host);
            if (!fss.isConnected()) {
               fss.connect(new NullProgressMonitor(), false);
            }
            if (monitor.isCanceled()) {
               throw new OperationCanceledException();
            }

            // For example: esxcli software sources vib get --depot 'D' --vibname 'a:1.0', using
            // this row as the VIB name.
            StringBuffer command = new StringBuffer("esxcli software sources vib get ");
            command.append("--depot ");
            command.append(shellQuote(depotLoc));
            command.append(" --vibname ");
            command.append(shellQuote(object.toString()));
            RemoteProcess process = new RemoteProcess(host, command.toString());

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.run();
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
               // Skips the first two lines and any blank line; each remaining line becomes one
               // leaf row under this VIB.
               if (index++ >= 2) {
                  if (!line.isEmpty()) {
                     collector.add(new VibDataEntry(line, this), monitor);
                  }
                  if (monitor.isCanceled()) {
                     throw new OperationCanceledException();
                  }
               }
            }

         } catch (final Exception e) {
            final String error = RSEHelper.getErrorMessage(e);
            Display.getDefault().asyncExec(new Runnable() {
               public void run() {
                  setErrorMessage(error);
               }
            });
         } finally {
            if (reader != null) {
               try {
                  reader.close();
               } catch(IOException e) {
               }
            }
            monitor.done();
         } 
      }      
   }

   /**
    * Leaf row holding one line of VIB detail output; selecting it clears the page selection.
    */
   private class VibDataEntry extends MyTreeElement {

      public VibDataEntry(String name, MyTreeElement parent) {
         super(name, parent);
      }
      
      @Override
      public boolean isContainer() {
         return false;
      }
   }
}
