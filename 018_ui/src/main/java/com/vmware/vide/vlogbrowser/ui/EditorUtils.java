/*
 * Static helpers that read the workbench's current state: the file-system path of the file in the
 * active editor, and the container of the first selected resource together with that container's
 * absolute path. Each helper walks down from the active window. It returns null as soon as a link
 * in that chain is missing. It also returns null when any exception is thrown, and then prints the
 * stack trace.
 */
package com.vmware.vide.vlogbrowser.ui;

import com.vmware.vide.utils.resource.ResourceUtils;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EditorUtils {

   public static String getCurrentFileRealPath() {
      try {

         IWorkbenchWindow win =
               PlatformUI.getWorkbench().getActiveWorkbenchWindow();
         if (win == null) {
            return null;
         }

         IWorkbenchPage page = win.getActivePage();
         if (page == null) {
            return null;
         }

         IEditorPart editor = page.getActiveEditor();
         if (editor == null) {
            return null;
         }

         IEditorInput input = editor.getEditorInput();
         // Only editors backed by a workspace file have a path; any other kind of editor input
         // yields null.
         if (!(input instanceof IFileEditorInput)) {
            return null;
         }
         // The result is the absolute OS path of the file's local location, with platform
         // separators, rather than its workspace-relative path.
         return ((IFileEditorInput) input).getFile().getLocation().toOSString();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   public static IContainer getCurrentSelectedContainer() {
      try {
         IWorkbenchWindow win =
               PlatformUI.getWorkbench().getActiveWorkbenchWindow();
         if (win == null) {
            return null;
         }

         ISelectionService service = win.getSelectionService();

         // A selection that is not structured makes this cast throw, and the catch below turns
         // that into a null return.
         IStructuredSelection selection =
               (IStructuredSelection) service.getSelection();

         if (selection == null) {
            return null;
         }

         Object projectObj = selection.getFirstElement();

         // Only the first selected element counts: a folder or project is returned as is, while a
         // file resolves to its parent container.
         if (projectObj instanceof IContainer) {
            return (IContainer) projectObj;
         }

         if (!(projectObj instanceof IResource)) {
            return null;
         }

         IResource currentFile = (IResource) projectObj;
         return currentFile.getParent();

      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   public static String getCurrentSelectedContainerPath() {
      try {
         IContainer currentContainer = getCurrentSelectedContainer();
         // The container may be null here when nothing suitable is selected, and it is passed on
         // unchanged.
         return ResourceUtils.getResourceAbsolutePath(currentContainer);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

}
