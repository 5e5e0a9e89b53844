/*
 * Integration tests that run inside a workbench. A one-time setup creates a project holding a
 * schema and several XML files. The tests then drive editors on the UI thread through ui and check
 * colouring, outline, content assist, problem markers, design-page edits and source/design sync.
 * Existing files are overwritten with setContents, so reruns in the same workspace start from the
 * same content.
 */
package com.vmware.vide.vxmleditor.multipageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.vxmleditor.editors.XMLEditor;
import com.vmware.vide.vxmleditor.model.XMLNode;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.BeforeClass;
import org.junit.Test;

/** The XML source editor and the design/source page editor, opened on workspace files. */
public class XmlEditorsUiIT {

   /**
    * Schema: config holds one or more server strings, then an optional boolean secure, plus a
    * string version attribute; the files below are checked against it.
    */
   private static final String XSD = "<?xml version=\"1.0\"?>\n"
         + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
         + "  <xs:element name=\"config\">\n    <xs:complexType>\n      <xs:sequence>\n"
         + "        <xs:element name=\"server\" type=\"xs:string\" maxOccurs=\"unbounded\"/>\n"
         + "        <xs:element name=\"secure\" type=\"xs:boolean\" minOccurs=\"0\"/>\n"
         + "      </xs:sequence>\n      <xs:attribute name=\"version\" type=\"xs:string\"/>\n"
         + "    </xs:complexType>\n  </xs:element>\n</xs:schema>\n";
   /**
    * The config files start with this head; its DOCTYPE system id names config.xsd, which the
    * editor uses for assist and validation.
    */
   private static final String HEAD = "<?xml version=\"1.0\"?>\n<!DOCTYPE config SYSTEM \"config.xsd\">\n";

   private static IProject project;

   @BeforeClass
   public static void createFiles() throws Exception {
      // Reuses the project if an earlier run left it in the workspace.
      project = ResourcesPlugin.getWorkspace().getRoot().getProject("xmleditors");
      if (!project.exists()) {
         project.create(null);
      }
      project.open(null);
      create("config.xsd", XSD);
      // Valid against the schema, with a comment and an attribute so the colour checks have
      // something to hit.
      create("good.xml", HEAD + "<!-- servers -->\n<config version=\"2\">\n  <server>esx1</server>\n</config>\n");
      // Well formed, but contains a port element the schema does not allow.
      create("bad.xml", HEAD + "<config>\n  <server>esx1</server>\n  <port>22</port>\n</config>\n");
      create("broken.xml", HEAD + "<config>\n  <server>esx1</config>\n");
      // Ends without closing config.
      create("unclosed.xml", HEAD + "<config>\n  <server>esx1</server>\n");
      // Has no DOCTYPE; the design/source page editor is opened on it.
      create("host.xml", "<?xml version=\"1.0\"?>\n<HostSystem version=\"7\">\n  <name>esx1</name>\n"
            + "  <VirtualMachine name=\"vm1\" powerState=\"poweredOn\"/>\n</HostSystem>\n");
   }

   private static IFile create(String name, String content) throws Exception {
      IFile file = project.getFile(name);
      if (file.exists()) {
         // With force true, setContents overwrites even a copy that is out of sync with the file
         // system.
         file.setContents(new ByteArrayInputStream(content.getBytes()), true, false, null);
      } else {
         file.create(new ByteArrayInputStream(content.getBytes()), true, null);
      }
      return file;
   }

   private static <T> T ui(Callable<T> c) {
      // Single-element arrays carry the result and the error out of the lambda, which cannot
      // assign locals.
      Object[] result = new Object[1];
      RuntimeException[] error = new RuntimeException[1];
      Display.getDefault().syncExec(() -> {
         try {
            result[0] = c.call();
         } catch (Exception e) {
            // Only Exceptions are wrapped; an Error such as a failed assertion is not caught here.
            error[0] = new RuntimeException(e);
         }
      });
      if (error[0] != null) {
         throw error[0];
      }
      // Unchecked cast: the caller's target type decides T, for example int for the cursor offset
      // through unboxing.
      @SuppressWarnings("unchecked")
      T t = (T) result[0];
      return t;
   }

   private static IWorkbenchPage page() {
      return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
   }

   private static IMarker[] problems(String name) throws Exception {
      return project.getFile(name).findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
   }

   @Test
   public void xmlEditorColoursOutlinesAssistsAndMarks() throws Exception {
      // The default editor for good.xml must be an XMLEditor, or the cast fails.
      XMLEditor editor = ui(() -> (XMLEditor) IDE.openEditor(page(), project.getFile("good.xml")));
      int cursor = ui(() -> {
         ISourceViewer viewer = editor.getEditorSourceViewer();
         IDocument doc = viewer.getDocument();
         String text = doc.get();
         StyledText st = viewer.getTextWidget();
         // Foreground is checked at the tag start, on the character after the opening quote of the
         // attribute value, and inside the comment; each spot expects a different colour.
         assertEquals(new RGB(0, 0, 128), color(st, text.indexOf("<config")));
         assertEquals(new RGB(0, 128, 0), color(st, text.indexOf("\"2\"") + 1));
         assertEquals(new RGB(128, 0, 0), color(st, text.indexOf("servers")));

         // outline: the element tree of the document
         page().showView(IPageLayout.ID_OUTLINE);
         IContentOutlinePage outline = (IContentOutlinePage) editor.getAdapter(IContentOutlinePage.class);
         TreeItem root = ((Tree) outline.getControl()).getItem(0);
         assertTrue(root.getText(), root.getText().startsWith("config"));
         // A text-only element is labelled with its name and its text joined by " : ".
         assertEquals("server : esx1", root.getItem(0).getText());

         // content assist inside <config>, from the schema named by the DOCTYPE
         int offset = text.indexOf("</config>");
         // Types "<s" just before the closing tag, so proposals are computed at offset + 2, right
         // after the s.
         doc.replace(offset, 0, "<s");
         // The viewer keeps its content assistant private; reflection reads it so the processor
         // can be asked directly, without opening the popup.
         Field f = SourceViewer.class.getDeclaredField("fContentAssistant");
         f.setAccessible(true);
         ContentAssistant assistant = (ContentAssistant) f.get(viewer);
         // The partition type at the caret selects the processor, as the viewer itself would.
         String type = TextUtilities.getContentType(doc, IDocument.DEFAULT_CONTENT_TYPE, offset + 2, true);
         List<String> shown = new ArrayList<>();
         ICompletionProposal[] proposals = assistant.getContentAssistProcessor(type)
               .computeCompletionProposals(viewer, offset + 2);
         for (ICompletionProposal p : proposals) {
            shown.add(p.getDisplayString());
         }
         // Both children of config start with s, so both are expected, in sequence order.
         assertEquals(List.of("<server>", "<secure>"), shown);
         // Removes the typed text so that the saved file stays valid against the schema.
         doc.replace(offset, 2, "");
         editor.doSave(null);
         // The proposal is not applied; getSelection gives the caret it would leave. Relative to
         // offset, 8 puts it right after "<server>".
         return proposals[0].getSelection(doc).x - offset;
      });
      // the cursor lands between the tags that the proposal inserts
      assertEquals("<server>".length(), cursor);
      // DEPTH_ZERO limits the search to this file; saving a valid file must leave no problem
      // markers.
      assertEquals(0, problems("good.xml").length);

      // a file that breaks its schema gets markers when checked (save or typing)
      ui(() -> {
         IEditorPart bad = IDE.openEditor(page(), project.getFile("bad.xml"));
         bad.doSave(null);
         return null;
      });
      IMarker[] markers = problems("bad.xml");
      assertTrue(markers.length > 0);
      // The message must name the offending element; the message itself is used as the failure
      // text.
      assertTrue(markers[0].getAttribute(IMarker.MESSAGE, ""), markers[0].getAttribute(IMarker.MESSAGE, "").contains("port"));
      assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));

      // a file that is not well formed gets them on opening
      ui(() -> IDE.openEditor(page(), project.getFile("broken.xml")));
      assertTrue(problems("broken.xml").length > 0);
      // The marker points at the server line whose element is left open.
      assertEquals(4, problems("broken.xml")[0].getAttribute(IMarker.LINE_NUMBER, -1));
      ui(() -> IDE.openEditor(page(), project.getFile("unclosed.xml")));
      assertTrue(problems("unclosed.xml").length > 0);
      // closeAllEditors(false) discards unsaved changes without prompting and leaves nothing open
      // for the next test.
      ui(() -> page().closeAllEditors(false));
   }

   private static RGB color(StyledText st, int offset) {
      // A null range means nothing coloured that offset.
      StyleRange r = st.getStyleRangeAtOffset(offset);
      assertNotNull("no style at " + offset, r);
      return r.foreground.getRGB();
   }

   @Test
   public void designPageEditsAndSourcePageFollows() throws Exception {
      XMLPageEditor editor = ui(() -> (XMLPageEditor) IDE.openEditor(page(), project.getFile("host.xml"),
            "com.vmware.vide.vxmleditor.example.XMLTestEditor"));
      ui(() -> {
         // The fields are reached directly; expandAll creates the child items that getItem reads
         // below.
         Tree tree = editor.designpage.treeblock.getTreeViewer().getTree();
         editor.designpage.treeblock.getTreeViewer().expandAll();
         TreeItem host = tree.getItem(0);
         assertEquals("HostSystem", host.getText());
         assertEquals("name", host.getItem(0).getText());
         assertEquals("VirtualMachine", host.getItem(1).getText());

         // context menu "Add VirtualMachine" on the root, "Delete" on the first VM
         tree.setSelection(host);
         // Setting the SWT selection in code fires no selection event, so the viewer selection is
         // set as well.
         editor.designpage.treeblock.getTreeViewer().setSelection(
               new org.eclipse.jface.viewers.StructuredSelection(host.getData()));
         assertTrue(menu(tree, "Add VirtualMachine"));
         // Three children now; index 1 still holds vm1, so the added element comes after it.
         assertEquals(3, host.getItemCount());
         TreeItem vm1 = host.getItem(1);
         assertEquals("vm1", ((XMLNode) vm1.getData()).getAttributes().get("name").getValue());
         editor.designpage.treeblock.getTreeViewer().setSelection(
               new org.eclipse.jface.viewers.StructuredSelection(vm1.getData()));
         assertTrue(menu(tree, "Delete"));
         // Deleting vm1 leaves name and the added VirtualMachine.
         assertEquals(2, host.getItemCount());
         assertTrue(editor.isDirty());

         // the source page shows the edited document
         activate(editor, editor.texteditorindex);
         String text = editor.textpage.getDocumentProvider().getDocument(editor.getEditorInput()).get();
         assertFalse(text, text.contains("vm1"));
         assertTrue(text, text.contains("<VirtualMachine/>"));

         // and the design page follows the source
         IDocument doc = editor.textpage.getDocumentProvider().getDocument(editor.getEditorInput());
         // Adds a second name element in the source only.
         doc.set(doc.get().replace("<name>esx1</name>", "<name>esx1</name><name>esx2</name>"));
         activate(editor, editor.designeditorindex);
         // Back on the design page, the root has three children again: two names and one
         // VirtualMachine.
         assertEquals(3, editor.designpage.treeblock.getTreeViewer().getTree().getItem(0).getItemCount());
         editor.doSave(null);
         return null;
      });
      // Read off the UI thread after saving: the file must hold both the source edit and the
      // design edit.
      String saved = new String(project.getFile("host.xml").getContents().readAllBytes());
      assertTrue(saved, saved.contains("<name>esx2</name>") && saved.contains("<VirtualMachine/>"));
      // the editor closes when its file is deleted
      project.getFile("host.xml").delete(true, null);
      // The editor closes asynchronously, so the test polls up to 20 times, 200 ms apart (about 4
      // s), before the final check.
      for (int i = 0; i < 20 && ui(() -> page().findEditor(editor.getEditorInput())) != null; i++) {
         Thread.sleep(200);
      }
      assertNull(ui(() -> page().findEditor(editor.getEditorInput())));
   }

   /** Switches the editor to a page as a click on its tab does. */
   private static void activate(XMLPageEditor editor, int index) throws Exception {
      // setActivePage is protected in MultiPageEditorPart, so it is called through reflection.
      java.lang.reflect.Method m = org.eclipse.ui.part.MultiPageEditorPart.class.getDeclaredMethod("setActivePage", int.class);
      m.setAccessible(true);
      m.invoke(editor, index);
   }

   /** Shows the tree's context menu and selects the item with this text; false if there is none. */
   private static boolean menu(Tree tree, String text) {
      Menu menu = tree.getMenu();
      // Sending Show first lets any listener that fills the menu on show build its items.
      menu.notifyListeners(SWT.Show, new org.eclipse.swt.widgets.Event());
      for (MenuItem item : menu.getItems()) {
         if (item.getText().equals(text)) {
            // A Selection event runs the item as a click would.
            item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            return true;
         }
      }
      return false;
   }
}
