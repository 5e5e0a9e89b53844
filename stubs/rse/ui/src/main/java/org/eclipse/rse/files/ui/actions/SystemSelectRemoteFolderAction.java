/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.files.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.files.ui.dialogs.SystemRemoteFileDialog;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.swt.widgets.Shell;

/** Opens a dialog to pick a remote folder. */
public class SystemSelectRemoteFolderAction extends Action {
   private final Shell shell;
   private IHost defaultConnection;
   private IRemoteFile preSelection;
   private boolean foldersOnly = true;
   private IRemoteFile selectedFolder;

   public SystemSelectRemoteFolderAction(Shell shell) {
      super("Browse...");
      this.shell = shell;
   }

   /** Accepted for compatibility; connections are created with the New Connection wizard. */
   public void setShowNewConnectionPrompt(boolean show) {
   }

   public void setFoldersOnly(boolean foldersOnly) {
      this.foldersOnly = foldersOnly;
   }

   /** Accepted for compatibility; the dialog has no property sheet. */
   public void setShowPropertySheet(boolean show, boolean initiallyShown) {
   }

   public void setDefaultConnection(IHost host) {
      defaultConnection = host;
   }

   public void setPreSelection(IRemoteFile folder) {
      preSelection = folder;
   }

   @Override
   public void run() {
      SystemRemoteFileDialog dialog = new SystemRemoteFileDialog(shell, "Browse for Folder", defaultConnection);
      dialog.setDefaultSystemConnection(defaultConnection, false);
      dialog.setFoldersOnly(foldersOnly);
      dialog.setPreSelection(preSelection);
      selectedFolder = dialog.open() == Window.OK ? (IRemoteFile) dialog.getOutputObject() : null;
   }

   /** The chosen folder, null when cancelled. */
   public IRemoteFile getSelectedFolder() {
      return selectedFolder;
   }
}
