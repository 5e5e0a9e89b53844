/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.files.ui.dialogs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/** Lets the user pick a remote file (or folder) of a connection. */
public class SystemRemoteFileDialog extends Dialog {
   private final String title;
   private IHost host;
   private boolean onlyConnection;
   private boolean foldersOnly;
   private IRemoteFile preSelection;
   private Object output;
   private TreeViewer tree;
   private String message = "Select a file:";

   public SystemRemoteFileDialog(Shell shell, String title, IHost host) {
      super(shell);
      this.title = title;
      this.host = host;
      setShellStyle(getShellStyle() | SWT.RESIZE);
   }

   /** The connection shown first; with onlyConnection no other can be chosen. */
   public void setDefaultSystemConnection(IHost host, boolean onlyConnection) {
      this.host = host;
      this.onlyConnection = onlyConnection;
   }

   public void setFoldersOnly(boolean foldersOnly) {
      this.foldersOnly = foldersOnly;
      message = foldersOnly ? "Select a folder:" : "Select a file:";
   }

   public void setPreSelection(IRemoteFile file) {
      preSelection = file;
   }

   /** The chosen IRemoteFile, null when cancelled. */
   public Object getOutputObject() {
      return output;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(title);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      area.setLayout(new GridLayout(2, false));
      new Label(area, SWT.NONE).setText("Connection:");
      ComboViewer hosts = new ComboViewer(area, SWT.READ_ONLY);
      hosts.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      hosts.setContentProvider(ArrayContentProvider.getInstance());
      hosts.setLabelProvider(new LabelProvider() {
         @Override
         public String getText(Object element) {
            return ((IHost) element).getAliasName();
         }
      });
      List<IHost> candidates = new ArrayList<IHost>();
      for (IHost h : RSECorePlugin.getTheSystemRegistry().getHosts()) {
         if (RemoteFileUtility.getFileSubSystem(h) != null && (!onlyConnection || h == host)) {
            candidates.add(h);
         }
      }
      hosts.setInput(candidates);
      hosts.getControl().setEnabled(!onlyConnection);
      Label label = new Label(area, SWT.NONE);
      label.setText(message);
      label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
      tree = new TreeViewer(area, SWT.BORDER | SWT.SINGLE);
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
      data.widthHint = 420;
      data.heightHint = 300;
      tree.getControl().setLayoutData(data);
      tree.setContentProvider(new FileContentProvider());
      tree.setLabelProvider(new LabelProvider() {
         @Override
         public String getText(Object element) {
            IRemoteFile f = (IRemoteFile) element;
            return f.isRoot() ? f.getAbsolutePath() : f.getName();
         }

         @Override
         public Image getImage(Object element) {
            // This stub uses the workbench's generic folder and file images, not the RSE icons
            // that the library's dialog shows.
            String id = ((IRemoteFile) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE;
            return PlatformUI.getWorkbench().getSharedImages().getImage(id);
         }
      });
      tree.addSelectionChangedListener(e -> updateOk());
      hosts.addSelectionChangedListener(e -> {
         host = (IHost) ((IStructuredSelection) e.getSelection()).getFirstElement();
         tree.setInput(host);
      });
      if (host != null && candidates.contains(host)) {
         hosts.setSelection(new StructuredSelection(host));
      }
      if (preSelection != null) {
         tree.setSelection(new StructuredSelection(preSelection), true);
      }
      return area;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      super.createButtonsForButtonBar(parent);
      updateOk();
   }

   private IRemoteFile selected() {
      return tree == null ? null : (IRemoteFile) ((IStructuredSelection) tree.getSelection()).getFirstElement();
   }

   private void updateOk() {
      if (getButton(IDialogConstants.OK_ID) != null) {
         IRemoteFile f = selected();
         getButton(IDialogConstants.OK_ID).setEnabled(f != null && (foldersOnly ? f.isDirectory() : f.isFile()));
      }
   }

   @Override
   protected void okPressed() {
      output = selected();
      super.okPressed();
   }

   /** The roots of a connection are its home folder and "/"; folders list their files. */
   private class FileContentProvider implements ITreeContentProvider {
      public Object[] getElements(Object input) {
         IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem((IHost) input);
         try {
            return new Object[] { fss.getRemoteFileObject("~", new NullProgressMonitor()),
                                  fss.getRemoteFileObject("/", new NullProgressMonitor()) };
         } catch (Exception e) {
            return new Object[0];
         }
      }

      public Object[] getChildren(Object parent) {
         IRemoteFile folder = (IRemoteFile) parent;
         try {
            IRemoteFile[] files = folder.getParentRemoteFileSubSystem().list(folder, new NullProgressMonitor());
            List<IRemoteFile> result = new ArrayList<IRemoteFile>();
            for (IRemoteFile f : files) {
               if (!foldersOnly || f.isDirectory()) {
                  result.add(f);
               }
            }
            result.sort(Comparator.comparing((IRemoteFile f) -> !f.isDirectory()).thenComparing(IRemoteFile::getName));
            return result.toArray();
         } catch (Exception e) {
            return new Object[0];
         }
      }

      public Object getParent(Object element) {
         return null;
      }

      public boolean hasChildren(Object element) {
         return ((IRemoteFile) element).isDirectory();
      }
   }

}
