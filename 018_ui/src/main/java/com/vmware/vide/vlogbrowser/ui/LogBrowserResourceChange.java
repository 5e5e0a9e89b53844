/*
 * Listens to workspace changes and cleans up after deleted files with the logx extension. For each
 * removed file in a post-change delta, it first closes any log browser editors showing that file.
 * It then reads the file's newest local history state, because the file itself is already gone,
 * and parses that state as XML to find the log's ID. The ID names a subfolder of the cache
 * directory, which is deleted only if it lies strictly inside that directory. A failure for one
 * file is logged and does not stop the walk over the rest of the delta.
 */
package com.vmware.vide.vlogbrowser.ui;

import com.vmware.vide.vlogbrowser.core.consts.LogBrowserConsts;
import com.vmware.vide.vlogbrowser.core.parser.XmlDocUtils;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LogBrowserResourceChange implements IResourceChangeListener {

   private static final Logger logger = LoggerFactory
         .getLogger(LogBrowserResourceChange.class);

   @Override
   public void resourceChanged(IResourceChangeEvent event) {
      // The check matches the event mask used at registration, so any other event type is ignored.
      if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
         IResourceDelta rootDelta = event.getDelta();
         IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
            @Override
            public boolean visit(IResourceDelta delta) {
               if (delta.getKind() == IResourceDelta.REMOVED) {
                  final IResource resource = delta.getResource();
                  // The extension check ignores case, so report.LOGX matches too, and folders are
                  // skipped even when their name ends in logx.
                  if (resource.getType() == IResource.FILE
                        && "logx".equalsIgnoreCase(resource.getFileExtension())) {
                     IFile iFile = (IFile) resource;
                     try {

                        IPath iPath = iFile.getFullPath();
                        // Editors are matched on the same workspace-relative full path in OS form
                        // that closeLogBrowserEditor builds for each open editor.
                        closeLogBrowserEditor(iPath.toOSString());

                        InputStream logFileInputStream =
                              getLocalHistory(iFile);

                        // With no history there is no record to read the ID from, so the cache
                        // stays in place.
                        if (logFileInputStream != null) {
                           deleteLogCache(logFileInputStream);
                        }
                     } catch (Exception e) {
                        logger.error(
                              "Unable to delete cache files for log: {}", iFile
                              .getFullPath().toOSString(), e);
                     }
                  }
               }
               // Returning true keeps the visitor descending, so removed files inside removed
               // folders are found too.
               return true;
            }
         };
         try {
            rootDelta.accept(visitor);
         } catch (CoreException e) {
            logger.error("Unable to delete cache files", e);
         }
      }
   }

   /**
    * Returns the contents of the first entry of the file's local history, or null when the history
    * is empty; the stream goes straight to the XML parser.
    */
   private InputStream getLocalHistory(IFile iFile) throws CoreException {
      InputStream logFileinputStream = null;
      // get most recent log file
      IFileState[] history =
            iFile.getHistory(null);
      // Index 0 is read only when the array is non-empty, which avoids an out-of-bounds access.
      if(history.length != 0)
      {
         IFileState state = history[0];
         logFileinputStream =
               state.getContents();
      }
      return logFileinputStream;
   }

   /**
    * Closes, without a save prompt, every log browser editor on each window's active page whose
    * file has the given full path.
    */
   private void closeLogBrowserEditor(final String filePath) {
      IWorkbenchWindow[] myWindows = PlatformUI.getWorkbench()
            .getWorkbenchWindows();
      for (IWorkbenchWindow myWindow : myWindows) {
         final IWorkbenchPage myPage = myWindow.getActivePage();
         IEditorReference[] myRefs = myPage.getEditorReferences();
         for (IEditorReference myRef : myRefs) {
            // Passing false avoids restoring editors that are not yet instantiated; those return
            // null and are skipped.
            final IEditorPart myEditor = myRef.getEditor(false);
            if (myEditor instanceof LogBrowserEditor) {
               IEditorInput input = myEditor.getEditorInput();
               if (input instanceof IFileEditorInput) {
                  IFile iFile = ((IFileEditorInput) input).getFile();
                  IPath iPath = iFile.getFullPath();
                  String editorFilePath = iPath.toOSString();
                  if ((editorFilePath != null)
                        && (editorFilePath.equals(filePath))) {
                     // Closing an editor touches widgets, so it runs synchronously on the display
                     // thread, because resource events can arrive on other threads.
                     Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                           myPage.closeEditor(myEditor, false);
                        }
                     });
                  }
               }
            }
         }
      }
   }

   /**
    * Deletes the cache folder named by the single logx_ID element of the parsed log; zero matching
    * elements, or several, leave everything untouched.
    */
   private void deleteLogCache(InputStream logFileInputStream)
         throws SAXException, IOException, ParserConfigurationException {

      Document document = XmlDocUtils.readXmlFromInputStream(logFileInputStream);

      NodeList nodeList = document.getElementsByTagName("logx_ID");
      if (nodeList.getLength() == 1) {
         Element tagLogxId = (Element) nodeList.item(0);
         String textLogxId = tagLogxId.getTextContent();
         // Both paths are canonicalized so that dot segments and links are resolved before they
         // are compared.
         File cacheDir = new File(
               String.valueOf(LogBrowserConsts.CACHE_DIR)).getCanonicalFile();
         File logCacheDir = new File(LogBrowserConsts.CACHE_DIR, textLogxId)
               .getCanonicalFile();
         // For example, an ID of abc resolves to the abc folder under the cache dir, which is
         // deleted. An ID of ../other canonicalizes outside the cache dir and only logs a warning.
         // An ID of . resolves to the cache dir itself, which the equality check refuses to
         // delete.
         if (!logCacheDir.equals(cacheDir)
               && logCacheDir.toPath().startsWith(cacheDir.toPath())) {
            FileUtils.deleteDirectory(logCacheDir);
         } else {
            logger.warn("Ignoring cache location outside cache dir: {}",
                  textLogxId);
         }
      }
   }
}
