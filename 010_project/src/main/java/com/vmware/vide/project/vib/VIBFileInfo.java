/*
 * Keeps one named VIB XML file tied to an editor: it resolves the file next to the editor input,
 * owns one lazily made XML text page and an XMLDataModel over it, and passes data to the property
 * manager and design pages. setInput resolves the file, then updateDataForDesignPages rebinds the
 * model and refreshes pages; doSave saves the text page first and repeats that step. When the file
 * is missing in a devkit-nature project, the user may have one generated from a template, with
 * current property values written into its DOM. The other methods walk the data model by
 * dot-separated node paths.
 */
package com.vmware.vide.project.vib;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.vib.VIBData;
import com.vmware.vide.project.config.vib.VIBFilesInfo;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.vib.ui.VIBDesignPage;
import com.vmware.vide.utils.xml.XMLParser;
import com.vmware.vide.vxmleditor.Schema;
import com.vmware.vide.vxmleditor.editors.XMLEditor;
import com.vmware.vide.vxmleditor.model.XMLDataModel;
import com.vmware.vide.vxmleditor.model.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VIBFileInfo {

   /**
    * Title of the question dialog; MSG_MISSINGFILE is appended after the file name to form its
    * text.
    */
   private static final String MSG_CATEGORY = "VIB File Creation";
   private static final String MSG_MISSINGFILE = " VIB file is"
      + " required but doesn't exist. Do you want to create a default one?";

   protected static final String VIBFILEID_BULLETIN = "bulletin";
   protected static final String VIBFILEID_DESCRIPTOR = "descriptor";

   private XMLDataModel datamodel;
   private String vibpagename;
   protected String rootnodename;
   protected String vibfilename;
   /**
    * Fallback template, used by getTemplateFile only when the devkit configuration names no
    * template for this file.
    */
   private File templatexmlfile;
   private IFile vibfile;
   private XMLEditor textpage;
   /**
    * Editor page index set through setTextPageIndex and compared in isTextPage; it stays 0 until
    * set.
    */
   private int textpageindex;

   private VIBFileManager vibfilemanager;

   public VIBFileInfo(VIBFileManager manager, String pagename, String tag, String name,
         File tempfile) {
      // getXSDSchemaFile is a public overridable method called here, so an override runs before
      // the fields below are assigned.
      datamodel = new XMLDataModel(getXSDSchemaFile());
      vibfilemanager = manager;
      rootnodename = tag;
      vibfilename = name;
      vibpagename = pagename;
      templatexmlfile = tempfile;
   }

   protected VIBFileManager getFileManager() {
      return vibfilemanager;
   }

   /**
    * Most operations return early unless setInput has resolved a file that still exists in the
    * workspace.
    */
   public boolean isValid() {
      if (vibfile == null || !vibfile.exists()) {
         return false;
      }
      return true;
   }

   public boolean isPrimaryVIBfile() {
      return false;
   }

   public String getVIBPageName() {
      return vibpagename;
   }

   public File getXSDSchemaFile() {
      return null;
   }

   public String getFilename() {
      return vibfilename;
   }

   public IFile getVIBFile() {
      return vibfile;
   }

   public String getRootNodeName() {
      return rootnodename;
   }

   public XMLDataModel getDataModel() {
      return datamodel;
   }

   public PropertyManager getPropertyManager() {
      return vibfilemanager.getPropertyManager();
   }

   /**
    * Checks the local file system under path, not the workspace, so a file not yet refreshed into
    * the workspace still counts.
    */
   public boolean exists(IPath path) {
      File file = path.append(vibfilename).toFile();
      if (file.exists()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds a project-relative handle: if vibpath is the project location the file sits at the
    * project root, otherwise e.g. project /ws/p and vibpath /ws/p/build give build/<vibfilename>.
    */
   public IFile getVIBFile(IProject project, IPath vibpath) {
      if (project.getLocation().equals(vibpath)) {
         return project.getFile(vibfilename);
      } else {
         IPath path = vibpath.makeRelativeTo(project.getLocation());
         return project.getFile(path.append(vibfilename));
      }
   }

   public void setInput(IEditorInput input) {
      if (!(input instanceof IFileEditorInput)) {
         return;
      }

      IFileEditorInput inputfile = (IFileEditorInput) input;
      IFile file = inputfile.getFile();
      // The opened file may be a sibling with another name, so the VIB file with this object's
      // name is looked up in the same folder.
      if (!file.getName().equals(vibfilename)) {
         file = findVIBFileFromProject(file);
         if (file == null) {
            // Clearing the handle makes isValid false, so later saves and updates do nothing.
            vibfile = null;
            return;
         }
      }

      vibfile = file;

      if (getTextPage() != null) {
         // Tells the text page's document provider the file changed so its content follows the new
         // input.
         getTextPage().getDocumentProvider().changed(vibfile);
      }
      updateDataForDesignPages();
   }

   public void doSave(IProgressMonitor monitor) {
      if (!isValid()) {
         return;
      }
      // The text editor is saved before the model is rebuilt, so the design pages read the saved
      // content.
      if (getTextPage() != null) {
         getTextPage().doSave(monitor);
      }
      updateDataForDesignPages();
   }

   public void updateDataForDesignPages() {
      if (!isValid()) {
         return;
      }

      // Rebinds the model to the shared text page with a fresh input for the resolved file and the
      // schema.
      datamodel.setInput(getTextPage(), new FileEditorInput(vibfile), getXSDSchemaFile());

      vibfilemanager.getPropertyManager().setInput(this);
      for (VIBDesignPage page : getDesignPages()) {
         page.refresh();
      }
   }

   public void updateDataForTextPage() {
      if (!isValid()) {
         return;
      }
      // Opposite direction to updateDataForDesignPages: model edits are written back into the base
      // document.
      datamodel.updateBaseDocuemnt();
   }

   private IFile findVIBFileFromProject(IFile inputfile) {
      IPath vibpath = inputfile.getParent().getLocation();// file path
      IProject project = inputfile.getProject();
      IPath projectpath = project.getLocation();// project path

      IPath relativepath = vibpath.makeRelativeTo(projectpath);

      File[] files = vibpath.toFile().listFiles();
      // A name match on disk is returned only if the workspace also knows the file.
      for (File file : files) {
         if (vibfilename.equals(file.getName())) {
            IFile foundfile = project.getFile(relativepath.append(vibfilename));
            if (foundfile.exists()) {
               return foundfile;
            }
         }
      }

      // if the file isn't found, let user create it
      if (ProjectManager.getDefault().hasProjectNature(project,
            "com.vmware.vide.core.devkitnature")) {
         if (MessageDialog.openQuestion(null, MSG_CATEGORY, vibfilename + MSG_MISSINGFILE)) {
            File newvibfile = generateVIBFile(project, vibpath, null);
            if (newvibfile != null && newvibfile.exists()) {
               try {
                  // Refreshing makes the newly written file visible to the workspace before its
                  // handle is returned.
                  project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
               } catch (CoreException e) {
                  System.out.println(e.getMessage());
               }
               return project.getFile(relativepath.append(newvibfile.getName()));
            }
         }
      }
      return null;
   }

   /**
    * Creates one XMLEditor on first use once a file is valid and returns that same instance
    * afterwards.
    */
   public XMLEditor getTextPage() {
      if (!isValid()) {
         return null;
      }

      if (textpage != null) {
         return textpage;
      }
      
      textpage = new XMLEditor(null);
      return textpage;
   }

   public void setTextPageIndex(int index) {
      textpageindex = index;
   }

   public boolean isTextPage(int pageindex) {
      if (textpageindex == pageindex) {
         return true;
      } else {
         return false;
      }
   }

   public VIBDesignPage[] getDesignPages() {
      return null;
   }

   public IFormPage[] getSpecificPages() {
      return new IFormPage[0];
   }

   public File generateVIBFile(IProject project, IPath vibpath, File tempfile) {
      try {
         if (project == null || vibpath == null || !vibpath.toFile().exists()) {
            return null;
         }

         // The template actually used comes from getTemplateFile(project), whatever tempfile was
         // passed in.
         tempfile = getTemplateFile(project);
         if (tempfile == null) {
            System.out.println("Unable to find a VIB template file, please check vibtool installation");
            return null;
         }
         // Output goes to vibpath/vibfilename, and the file is returned only if it exists after
         // writing; exceptions print a message and yield null.
         File destfile = vibpath.append(vibfilename).toFile();
         Document document = getDocument(project, tempfile);
         if (document == null) {
            return null;
         }

         XMLParser.parser.genXML(document, destfile.getAbsolutePath());

         if (destfile.exists()) {
            return destfile;
         }
      } catch (Exception e) {
         System.out.println(e.getMessage());
         return null;
      }
      return null;
   }

   private File getTemplateFile(IProject project) {
      String devkitid = ProjectManager.getDevkitId(project);
      ArrayList<VIBData> data = ProjectPlugin.getConfig().getVIBData(devkitid);
      String templateFileName = null;
      File templateFile = null;
      // The first VIBFilesInfo, across all VIBData of the project's devkit, whose file name
      // matches and whose devkit base is non-empty wins; the labeled break leaves both loops at
      // once.
      label: for (VIBData vdata : data) {
         List<VIBFilesInfo> vfinfos = vdata.getVIBFilesInfos();
         for (VIBFilesInfo vfinfo : vfinfos) {
            if (vfinfo.getFilename().equals(vibfilename)
               && vfinfo.getDevkitbase() != null && !vfinfo.getDevkitbase().isEmpty()) {
               templateFileName = vfinfo.getDevkitbase();
               break label;
            }
         }
      }
      if (templateFileName != null) {
         Map<String, String> properties = ProjectManager.getAllProjectProperties(project);
         // Placeholders in the configured template name are filled from the project properties
         // before it becomes a path.
         templateFileName = Utils.replaceContent(templateFileName, properties);
         templateFile = new File(templateFileName);
      } else {
         templateFile = templatexmlfile;
      }
      if (templateFile.exists()) {
         return templateFile;
      }
      return null;
   }
   
   public Document getDocument(IProject project, File templatefile) {
      if (templatefile == null || !templatefile.exists()) {
         return null;
      }

      Document document = null;

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      try {
         DocumentBuilder db = dbf.newDocumentBuilder();
         // A parse failure only prints the stack trace, leaving document null so the caller gets
         // null.
         document = db.parse(templatefile);
      } catch (Exception exp) {
         exp.printStackTrace();
      }

      if (document == null) {
         return document;
      }

      // insert values of existing VIB properties in the document
      for (VIBProperty tagproperty : vibfilemanager.getPropertyManager()
         .getAllProperties()) {
         // Each property is written with create set, so missing elements are added for properties
         // with a non-empty default value.
         updateXMLDocument(project, document, tagproperty, true);
      }

      return document;
   }

   /**
    * Applies one property by walking its node names from the root, e.g. names {vib, summary} with
    * default value x: the root must be vib, then summary is found or created and gets text x.
    */
   public boolean updateXMLDocument(IProject project, Document doc, VIBProperty vibproperty,
         boolean create) {
      String[] names = vibproperty.getSeparateNodeNames();
      Node node = doc.getDocumentElement();
      // A property for another root element is not an error here and reports true without touching
      // the document.
      if (!node.getNodeName().equals(names[0])) {
         return true;
      }

      for (int i = 1; i < names.length; i++) {
         // Only the final path segment receives the value; earlier segments are just found or
         // created.
         boolean islasttag = i == (names.length - 1);
         node = updateXMLNode(node, names[i], create, islasttag, vibproperty.getAttribute(),
               vibproperty.getDefaultPropertyValue(project));
         if (node == null) {
            // False means a segment was missing and could not be created, so the walk stops there.
            return false;
         }
      }
      return true;
   }

   /**
    * Returns the first matching child element, or a newly appended one, or null when it cannot
    * create.
    */
   private Node updateXMLNode(Node parent, String tag, boolean create, boolean islasttag,
         String attribute, String value) {

      NodeList children = parent.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         // skip blank text nodes
         if (child.getNodeType() == Node.TEXT_NODE
            && (child.getNodeValue() == null || child.getNodeValue().trim().isEmpty())) {
            continue;
         }
         // skip the comment node
         if (child.getNodeType() == Node.COMMENT_NODE) {
            continue;
         }
         if (child.getNodeName().equals(tag)) {
            // An existing final element is changed only for a non-empty value, as the attribute
            // when one is named and as its text otherwise; intermediate matches are returned
            // unchanged.
            if (islasttag) {
               if (value != null && !value.isEmpty()) {
                  if (attribute != null && !attribute.isEmpty()) {
                     Element element = (Element) child;
                     element.setAttribute(attribute, value);
                  } else {
                     child.setTextContent(value);
                  }
               }
            }
            return child;
         }
      }

      // An empty or null default value stops creation at any depth, so such properties never add
      // elements.
      if (!create || value == null || value.isEmpty()) {
         return null;
      }
      // create a new node
      Element node = parent.getOwnerDocument().createElement(tag);
      // New elements go after all existing children. Only the last created element receives the
      // attribute and value.
      parent.appendChild(node);
      if (islasttag && attribute != null && !attribute.isEmpty()) {
         node.setAttribute(attribute, value);
      } else if (islasttag) {
         node.setTextContent(value);
      }
      return node;
   }

   public XMLNode findXMLNode(VIBProperty property) {
      // Returns the deepest node of the path, or null when any level is absent.
      List<XMLNode> nodes = collectAllXMLNodes(property.getSeparateNodeNames());
      if (nodes != null && nodes.size() > 0) {
         return nodes.get(nodes.size() - 1);
      } else {
         return null;
      }
   }

   public XMLNode findXMLNodeByPath(String nodePath) {
      // A path like vib.summary splits into {vib, summary}; a path without dots is treated as one
      // name.
      String[] nodeNames = nodePath.split("\\.");
      if (!nodePath.contains(".")) {
         nodeNames = new String[] { nodePath };
      }
      List<XMLNode> nodes = collectAllXMLNodes(nodeNames);
      if (nodes != null && nodes.size() > 0) {
         return nodes.get(nodes.size() - 1);
      } else {
         return null;
      }
   }

   /**
    * Follows endtag's path and returns the part of that chain starting at the first node named
    * after starttag's tail, e.g. path vib.a.b.c with tail a gives [a, b, c]; null if the path
    * breaks or no node matches.
    */
   public XMLNode[] getNodes(VIBProperty starttag, VIBProperty endtag) {
      List<XMLNode> nodes = collectAllXMLNodes(endtag.getSeparateNodeNames());
      if (nodes != null) {
         for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getNode().getNodeName().equals(starttag.getTailTag())) {
               List<XMLNode> foundnodes = nodes.subList(i, nodes.size());
               return foundnodes.toArray(new XMLNode[foundnodes.size()]);
            }
         }
         return null;
      }
      return null;
   }

   /**
    * Starts from the model's top elements and takes the first child matching each name; one
    * missing level returns null rather than a partial list.
    */
   private List<XMLNode> collectAllXMLNodes(String[] nodeNames) {
      List<XMLNode> nodes = new ArrayList<XMLNode>();

      XMLNode[] elements = datamodel.getElements();
      XMLNode xmlnode = null;
      for (String name : nodeNames) {
         xmlnode = findXMLNode(name, elements);
         if (xmlnode == null) {
            return null;
         }
         nodes.add(xmlnode);
         elements = xmlnode.getChildren(true);
      }
      return nodes;
   }

   private XMLNode findXMLNode(String tag, XMLNode[] nodes) {
      if (nodes == null) {
         return null;
      }

      for (XMLNode node : nodes) {
         if (tag.equals(node.getNode().getNodeName())) {
            return node;
         }
      }
      return null;
   }

   public List<XMLNode> findAllSiblingNodes(VIBProperty property) {
      List<XMLNode> myNodeList = new ArrayList<XMLNode>();
      // The parent path is everything before the last dot, e.g. vib.relationships.depends looks up
      // vib.relationships and collects its depends children; null when that parent is absent.
      XMLNode parentElement = findXMLNodeByPath(property.getNodeNames().substring(
         0,
         property.getNodeNames().lastIndexOf(".")));
      if (parentElement == null) {
         return null;
      }

      XMLNode[] myNodes = parentElement.getChildren(true);
      for (XMLNode myNode : myNodes) {
         // A child is included when its name equals the last segment of the property path.
         if (property.getTailTag().equals(myNode.getNode().getNodeName())) {
            myNodeList.add(myNode);
         }
      }

      return myNodeList;
   }

   public void removeChildren(String tagPath) {
      XMLNode parentElement = findXMLNodeByPath(tagPath.substring(
         0,
         tagPath.lastIndexOf(".")));

      // Every child of the parent is removed, not only those named like the last segment, and the
      // base document is then synced.
      XMLNode[] siblingNodes = parentElement.getChildren(true);
      for (XMLNode x : siblingNodes) {
         parentElement.removeChildNode(x);
      }

      datamodel.updateBaseDocuemnt();
   }

   public XMLNode createXMLNode(VIBProperty property) {
      // The below code segment is used to parse
      // the xml file to find whether it exists
      // under the current location.
      String[] nodeNames = property.getSeparateNodeNames();
      XMLNode[] elements = datamodel.getElements();
      XMLNode xmlnode = null;
      XMLNode parentNode = null;
      // Existing nodes are followed until the first missing segment or the last one; there, each
      // schema element of the current parent whose reference name matches is appended, even if
      // such an element already exists.
      for (int i = 0; i < nodeNames.length; i++) {
         xmlnode = findXMLNode(nodeNames[i], elements);
         if (xmlnode == null || i == (nodeNames.length - 1)) {
            Object[] schemaElements = parentNode.getSchemaElements();
            for (Object singleElem : schemaElements) {
               if (((Schema.Elem) singleElem).refName.equals(nodeNames[i])) {
                  parentNode.appendChildNode(singleElem);
               }
            }
         } else {
            parentNode = xmlnode;
            elements = xmlnode.getChildren(true);
         }
      }
      if (parentNode != null) {
         // After finding targetParentNode, which the added node
         // will be inside.
         XMLNode[] childNodes = parentNode.getChildren(true);
         // The new node is taken as the parent's last child, since appended children go at the
         // end.
         xmlnode = childNodes[childNodes.length - 1];
      }
      return xmlnode;
   }

   public ArrayList<Schema.Elem> getAttributeList(VIBProperty property) {
      String[] nodeNames = property.getSeparateNodeNames();
      XMLNode[] elements = datamodel.getElements();
      XMLNode xmlnode = null;
      XMLNode parentNode = null;
      // Same walk as createXMLNode, but at the first missing or final segment it returns the
      // attribute list of the matching schema element's type, or null when none matches.
      for (int i = 0; i < nodeNames.length; i++) {
         xmlnode = findXMLNode(nodeNames[i], elements);
         if (xmlnode == null || i == (nodeNames.length - 1)) {
            Object[] schemaElements = parentNode.getSchemaElements();
            for (Object singleElem : schemaElements) {
               if (((Schema.Elem) singleElem).refName.equals(nodeNames[i])) {
                  return ((Schema.Elem) singleElem).getType().attrs;
               }
            }
         } else {
            parentNode = xmlnode;
            elements = xmlnode.getChildren(true);
         }
      }
      return null;
   }
}
