package com.vmware.vide.project.config.vib;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.init.InitPlugin;
import com.vmware.vide.project.config.devkit.MenuResource;
import com.vmware.vide.project.config.resource.AbstractProjectResource;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.utils.VIDEProjectException;
import com.vmware.vide.project.wizard.vibwizard.GenerateVIBFileWizard;
import com.vmware.vide.utils.xml.XMLUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VIB file information
 */
public class VIBData extends AbstractProjectResource implements Cloneable {

   /** Tag name for a VIB file **/
   final private static String TAG_VIBFILE = "vibfile";
   /** Tag name for filenname **/
   private static final String TAG_FILENAME = "filename";
   /** Tag name for the VIB base file **/
   final private static String TAG_VIBBASEFILE = "vibbasefile";
   /** Tag name for the development kit base file **/
   final private static String TAG_DEVKITBASEFILE = "devkitbasefile";
   /** Tag name for destination path **/
   final private static String TAG_DESTPATH = "destpath";
   /** Tag name for sort rule **/
   final private static String TAG_SORTRULE = "sortrule";
   /** The qualifier of the persistent properties where we store the user inputs. */
   public final static String QUALIFIER = "com.vmware.vide.project.VIBDATA";
   /**
    * VIB file mapping list <filename, VIBFile>
    */
   private HashMap<String, VIBFile> vibfiles = new HashMap<String, VIBFile>();
   /**
    * VIB file information list <VIBFilesInfo>
    */
   private List<VIBFilesInfo> vibfilesinfos = new ArrayList<VIBFilesInfo>();
   /**
    * Indicator the VIB configuration is valid or not
    */
   private boolean isvalid;
   /**
    * User input list
    */
   private LinkedHashMap<String, UserInput> orderedUserInputs;
   /**
    * Sort rule
    */
   private String sortrule;

   /**
    * VIB file information for creating
    */
   private class VIBFile {
      /**
       * XML file of the VIB file
       */
      private File xmlfile;
      /**
       * VIB file information from configuration
       */
      private final VIBFilesInfo vibfilesinfo;

      /**
       * Constructor
       * 
       * @param vibfilesinfo
       *           VIB file information from configuration
       */
      public VIBFile(VIBFilesInfo vibfilesinfo) {
         this.vibfilesinfo = vibfilesinfo;
      }

      /**
       * Check if the VIB file exists or not
       * 
       * @param project
       *           Project object
       * @return true if the VIB file is available in the project, false otherwise
       */
      public boolean hasVIBFile(IProject project) {
         String name;
         try {
            // No directory is created here, and a path that cannot be resolved counts as a missing
            // file rather than an error.
            name = getAbsoluteVIBFilename(project, false);
         } catch (VIDEProjectException e) {
            return false;
         }
         if (name != null) {
            return new File(name).exists();
         }
         return false;
      }

      /**
       * Create VIB file for the project
       * 
       * @param project
       *           Project object
       * @return XML file of the VIB file
       * @throws VIDEProjectException
       */
      public File createVIBFile(IProject project, Map<String, String> properties) throws VIDEProjectException {
         if (project != null) {
            File[] bases = getBaseXMLs(properties);

            // With createdir true the destination directory is created even if the merge later
            // produces nothing to write.
            String name = getAbsoluteVIBFilename(project, true);
            if (name != null) {
               xmlfile = generateVIBXML(name, bases, properties);
               return xmlfile;
            }
         }
         // Reached both for a null project and when no destination path can be built.
         throw Utils.createFileAccessException("Insufficient project information ", null);
      }

      /**
       * Get base XML files for creating a VIB file
       * 
       * @return base XML files
       */
      public File[] getBaseXMLs(Map<String, String> properties) {
         // Order matters: the VIB base is parsed first and the devkit base is merged over it with
         // overwrite on, so where both set a value the devkit base wins. Paths that are unset,
         // missing or not regular files are dropped silently.
         String[] filenames = new String[] { vibfilesinfo.getVibbase(), vibfilesinfo.getDevkitbase() };
         ArrayList<File> files = new ArrayList<File>();
         for (String name : filenames) {
            if (name != null) {
               // Placeholders in the configured path are substituted from the property map before
               // the existence check.
               String filename = Utils.replaceContent(name, properties);
               File file = new File(filename);
               if (file.exists() && file.isFile()) {
                  files.add(file);
               }
            }
         }
         // May be empty; generateVIBXML then returns null, which createVIBFiles reports as a
         // failure.
         return files.toArray(new File[files.size()]);
      }

      /**
       * Get the absolute path of the VIB file
       * 
       * @param project
       *           Project object
       * @param createdir
       *           If create the directory or not if not exists
       * @return absolute path of the VIB file
       * @throws VIDEProjectException
       */
      private String getAbsoluteVIBFilename(IProject project, boolean createdir) throws VIDEProjectException {
         IPath path = null;
         // An unset or empty destpath puts the file directly in the project location.
         if (vibfilesinfo.getDestpath() == null || vibfilesinfo.getDestpath().isEmpty()) {
            if (project != null) {
               path = project.getLocation();
            }
         } else {
            String loc = vibfilesinfo.getDestpath();
            Map<String, String> properties = ProjectManager.getAllProjectProperties(project);
            loc = Utils.replaceContent(loc, properties);
            // After substitution, only a leading '/' marks an absolute path. For example
            // "build/vib" in a project at /ws/p becomes /ws/p/build/vib.
            if (loc.charAt(0) != '/') {
               String procDir = project.getLocation().toOSString();
               // Adds the separator only when missing, so the joined path never gets a doubled
               // '/'.
               if (procDir.charAt(procDir.length() - 1) != '/') {
                  procDir += '/';
               }
               // relative path specified
               loc = procDir + loc;
            }
            path = new Path(loc);
         }

         if (path != null) {
            // The directory is created only when asked for, and a failed mkdirs is an error rather
            // than a null result.
            if (!path.toFile().exists() && createdir) {
               if (!path.toFile().mkdirs()) {
                  throw Utils.createFileAccessException("Unable to create the file " + path.toOSString(), null);
               }
            }
            // For example /ws/p/build/vib and filename a.xml give /ws/p/build/vib/a.xml.
            return path.addTrailingSeparator().append(vibfilesinfo.getFilename()).toOSString();
         }
         // Only reached when destpath is empty and the project is null.
         return null;
      }
   }

   /**
    * Clone the object
    * 
    * @return the cloned object of the VIBData
    * @see java.lang.Object#clone()
    */
   @Override
   public VIBData clone() {
      // A shallow copy except for the user inputs, which are cloned one by one so edits to a
      // clone's inputs leave this object's untouched. vibfiles and vibfilesinfos stay shared with
      // the original. Returns null only if cloning throws.
      VIBData data = null;
      try {
         data = (VIBData) super.clone();
         if (orderedUserInputs != null) {
            LinkedHashMap<String, UserInput> inputs = new LinkedHashMap<String, UserInput>();
            for (Map.Entry<String, UserInput> ent : orderedUserInputs.entrySet()) {
               inputs.put(ent.getKey(), ent.getValue().clone());
            }
            data.orderedUserInputs = inputs;
         }
      } catch (CloneNotSupportedException e) {
         System.err.println("Failed to clone the VIBData.");
         e.printStackTrace();
      }
      return data;
   }

   /**
    * Check VIB file information is valid or not
    * 
    * @return true If VIB file information is valid, false otherwise
    */
   public boolean isValid() {
      return isvalid;
   }

   /**
    * Constructor of VIBData
    * 
    * @param config
    *           VIB file information
    */
   public VIBData(Object config) {
      refreshConfig(config);
   }

   @Override
   public String getResourceId() {
      return "vib";
   }

   @Override
   public MenuResource.STATUS createDefault(IProject project, int noNotify, boolean warn) throws VIDEProjectException {
      // Here the default behavior is to show a wizard so that the user can
      // input custom values.
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      // With noNotify 0, act only when a file is missing, asking first if warn is set. Otherwise
      // regenerate, asking before overwriting existing files.
      if (noNotify == 0) {
         if (hasAllVIBFiles(project)) {
            return MenuResource.STATUS.OK;
         }
         if (warn) {
            MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
            messageBox.setMessage("The required VIB file(s) do not exist, do you want to create them?");
            messageBox.setText("VIB Information");
            if (messageBox.open() != SWT.YES) {
               return MenuResource.STATUS.USERCANCEL;
            }
         }
      } else {
         if (hasAllVIBFiles(project) && warn) {
            MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
            messageBox.setMessage("The required VIB file(s) exist, do you want to overwirte them?");
            messageBox.setText("VIB Information");
            if (messageBox.open() != SWT.YES) {
               // Declining the overwrite still reports OK, because the files already exist.
               return MenuResource.STATUS.OK;
            }
         }
      }

      ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();

      GenerateVIBFileWizard wizard = new GenerateVIBFileWizard(this, project);
      // The selection is cast without a check, so it must be a structured selection.
      wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) selection);
      WizardDialog dialog = new WizardDialog(shell, wizard);
      dialog.create();
      int ret = dialog.open();
      // WizardDialog.open returns 0 for OK and 1 for Cancel. Any other value is treated as an
      // error.
      return (ret == 0) ? MenuResource.STATUS.OK
            : ((ret == 1) ? MenuResource.STATUS.USERCANCEL : MenuResource.STATUS.ERROR);
   }

   /**
    * Check if the VIB file is available in the project
    * 
    * @param project
    *           Project object
    * @return true is the VIB file is available, false otherwise
    */
   @Override
   public boolean isAvailable(IProject project) {
      // Needed because hasAllVIBFiles is true when there are no entries, which would make an
      // invalid configuration look available.
      if (this.isValid() == false) {
         return false;
      }
      return hasAllVIBFiles(project);
   }

   /**
    * Stops at the first missing file. It returns true when no VIB files are configured.
    */
   public boolean hasAllVIBFiles(IProject project) {
      boolean found = true;
      for (VIBFile file : vibfiles.values()) {
         if (!file.hasVIBFile(project)) {
            found = false;
            break;
         }
      }
      return found;
   }

   /**
    * Refresh VIB file configuration
    * 
    * @param config
    *           VIB file information
    */
   private void refreshConfig(Object config) {
      // Reset first: the data stays invalid for a null config or when no entry survives the checks
      // below.
      isvalid = false;

      if (config == null) {
         return;
      }

      vibfiles.clear();
      vibfilesinfos.clear();

      // load vib files settings
      ArrayList<Object> vfiles = ConfigUtil.lookupList(config, TAG_VIBFILE);
      if (vfiles != null) {
         for (int i = 0; i < vfiles.size(); i++) {
            String name = ConfigUtil.lookupString(vfiles.get(i), TAG_FILENAME);
            String destpath = ConfigUtil.lookupString(vfiles.get(i), TAG_DESTPATH);
            String vibbase = ConfigUtil.lookupString(vfiles.get(i), TAG_VIBBASEFILE);
            String devkitbase = ConfigUtil.lookupString(vfiles.get(i), TAG_DEVKITBASEFILE);
            // An entry is kept only with a non-empty filename and at least one base file named.
            // Other entries are skipped without notice.
            if (name != null && !name.isEmpty()) {
               if (vibbase == null && devkitbase == null) {
                  continue;
               }
            } else {
               continue;
            }

            VIBFilesInfo vfileinfo = new VIBFilesInfo(name, destpath, vibbase, devkitbase);
            // Keyed by filename, so a later entry with the same name replaces the earlier one
            // here. Both stay in vibfilesinfos, which can then be longer than the map.
            vibfiles.put(name, new VIBFile(vfileinfo));
            vibfilesinfos.add(vfileinfo);
         }
      }
      this.orderedUserInputs = UserInput.getOrderedUserInputs(config);

      // sort rule
      sortrule = ConfigUtil.lookupString(config, TAG_SORTRULE);

      // Valid exactly when at least one usable entry was loaded.
      if (vibfiles.size() > 0) {
         isvalid = true;
      }
   }

   /**
    * Get all VIB information
    * 
    * @return VIB files information
    */
   public List<VIBFilesInfo> getVIBFilesInfos() {
      return vibfilesinfos;
   }

   public void createVIBFiles(IProject project) throws VIDEProjectException {
      // Project and devkit system properties first; user inputs are layered on top during
      // creation.
      createVIBFiles(project, getPropertyValuesForProject(project));
   }

   /**
    * Create the VIB files in the project
    * 
    * @param project
    *           Project object
    * @throws VIDEProjectException
    */
   public void createVIBFiles(IProject project, Map<String, String> properties) throws VIDEProjectException {
      if (project != null) {
         int maxSegments = 0;
         for (VIBFile file : vibfiles.values()) {
            // appendVIBUserInputs writes into the given map, so every file sees the same map with
            // user inputs taking precedence.
            if (file.createVIBFile(project, appendVIBUserInputs(properties)) == null) {
               throw Utils.createFileAccessException("Unable to create VIB related XML files ", null);
            }
            // refresh project
            IPath p = new Path(file.xmlfile.getAbsolutePath());
            p = p.makeRelativeTo(project.getLocation());
            if (p.segmentCount() > maxSegments) {
               maxSegments = p.segmentCount();
            }
         }
         try {
            project.refreshLocal(maxSegments, new NullProgressMonitor());
         } catch (CoreException e) {
            throw Utils.createProjectUpdateException("Failed to update project files", e);
         }
      } else {
         throw Utils.createFileAccessException("Insufficient project information ", null);
      }
   }

   /**
    * Fills and returns the caller's map, creating one only for null. Non-empty user values replace
    * properties of the same name. Empty or null values are skipped so they never blank an existing
    * property.
    */
   public Map<String, String> appendVIBUserInputs(Map<String, String> optionProperties) {
      if (optionProperties == null) {
         optionProperties = new HashMap<String, String>();
      }
      Iterator<String> it = this.orderedUserInputs.keySet().iterator();

      for (it = this.orderedUserInputs.keySet().iterator(); it.hasNext();) {
         String name = it.next();
         String value = this.orderedUserInputs.get(name).getValue();
         if (value != null && !value.isEmpty()) {
            optionProperties.put(name, value);
         }
      }

      return optionProperties;
   }

   /**
    * Devkit system options override project properties of the same name, and empty values are
    * ignored. With a null project the map holds only system options, if a devkit id resolves.
    */
   public Map<String, String> getPropertyValuesForProject(IProject project) {
      Map<String, String> properties;
      if(project == null) {
         properties = new HashMap<String, String>();
      } else {
         properties = ProjectManager.getAllProjectProperties(project);
      }
      
      String devkitid = ProjectManager.getDevkitId(project);
      if (devkitid == null) {
         return properties;
      }
      Map<String, String> systemprops = InitPlugin.getDefault().getSystemOptions(devkitid);
      if (systemprops == null) {
         return properties;
      }
      Iterator<String> it = systemprops.keySet().iterator();
      while (it.hasNext()) {
         String name = it.next();
         String value = systemprops.get(name);
         if (value != null && !value.isEmpty()) {
            properties.put(name, value);
         }
      }
      return properties;
   }

   /**
    * Create VIB XML file from the base files
    * 
    * @param filename
    *           File name of the VIB XML
    * @param xmls
    *           VIB base XML files
    * @return VIB XML file if it was created successfully, null otherwise
    * @throws VIDEProjectException
    *            If the file could not be created
    */
   public static File generateVIBXML(String filename, File[] xmls, Map<String, String> properties)
         throws VIDEProjectException {
      // Returns null without writing when there is no target name or no base file. xmls itself
      // must not be null.
      if (filename == null || filename.isEmpty() || xmls.length == 0) {
         return null;
      }
      File destfile = null;
      try {
         Document dom = mergeXml(xmls, true, true);
         if (dom != null) {
            String filecontent = convertToString(dom);
            // An empty serialization writes nothing and returns null.
            if (filecontent != null && !filecontent.isEmpty()) {
               // Placeholders are replaced in the serialized text, so they work in element text
               // and attribute values alike.
               filecontent = Utils.replaceContent(filecontent, properties);
               destfile = new File(filename);
               Writer fwriter = new BufferedWriter(new FileWriter(destfile));
               fwriter.write(filecontent);
               fwriter.close();
            }
         }
         return destfile;
      } catch (Exception e) {
         // Parse, transform and I/O failures are all wrapped with the cause kept.
         throw Utils.createFileAccessException("Unable to create the file " + filename, e);
      }
   }

   /**
    * Merge multiple base XML files into one XML file
    * 
    * @param xmls
    *           VIB base XML files
    * @param overwrite
    *           True if use new value for the same field, otherwise use the old
    * @param create
    *           True if create new field for the new data
    * @return the VIB XML after merging, null if xmls is null or empty
    * @throws Exception
    *            If any XML parsing error occurs
    */
   public static Document mergeXml(File[] xmls, boolean overwrite, boolean create) throws Exception {
      if (xmls == null || xmls.length == 0) {
         return null;
      }

      // The first file is the base. Each later file is merged into it in order, so with overwrite
      // on later files take precedence.
      Document dom = parseXml(xmls[0]);

      if (xmls.length > 1) {
         for (int i = 1; i < xmls.length; i++) {
            Document updateddom = parseXml(xmls[i]);
            // parseXml returns null only for an unsupported input type, never for a File.
            if (updateddom != null) {
               dom = mergeDocument(dom, updateddom, overwrite, create);
            }
         }
      }
      return dom;
   }

   /**
    * Merge two document to one document
    * 
    * @param basedom
    *           New structure and old value
    * @param updateddom
    *           Old structure and new value
    * @return merged document
    */
   private static Document mergeDocument(Document basedom, Document updateddom, boolean overwrite, boolean create) {
      // The document node is the starting point, so the merge recurses from the top-level element
      // down.
      return updateDocument(basedom, (Node) basedom, (Node) updateddom, overwrite, create);
   }

   /**
    * Only text nodes are excluded. Comment nodes have the name "#comment" and pass.
    */
   private static boolean isValidNodeName(Node node) {
      String nodename = node.getNodeName();
      if (nodename == null || nodename.isEmpty()) {
         return false;
      }
      if (node.getNodeType() == Node.TEXT_NODE) {
         return false;
      }
      return true;
   }

   /**
    * Groups children by name, keeping document order within each group. Positional matching in
    * updateDocument depends on that order.
    */
   private static Hashtable<String, ArrayList<Node>> collectNodeListByName(NodeList nodes) {
      Hashtable<String, ArrayList<Node>> nodetable = new Hashtable<String, ArrayList<Node>>();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);
         if (isValidNodeName(node)) {
            String nodename = node.getNodeName();
            if (nodetable.containsKey(nodename)) {
               nodetable.get(nodename).add(node);
            } else {
               ArrayList<Node> multinodes = new ArrayList<Node>();
               multinodes.add(node);
               nodetable.put(nodename, multinodes);
            }
         }
      }
      return nodetable;
   }
   /**
    * Check whether the text node is attached to the comment node or not which should not be changed
    * @param nodes
    * @param i
    * @return true if attached, false else
    */
   private static boolean isTextAttachedComments(NodeList nodes, int i) {
      // if has comments, the text need be preserved
      if (i > 0 && nodes.item(i - 1).getNodeType() == Node.COMMENT_NODE) {
         if (nodes.item(i).getNodeType() == Node.TEXT_NODE) {
            return true;
         }
      }
      return false;
   }

   /**
    * Comments, and text directly after them, are buffered and put into the group of the next
    * element, ahead of that element. Comments after the last element join the last element's
    * group. With no elements at all they are dropped.
    */
   private static Hashtable<String, ArrayList<Node>> collectNodeListWithCommentsByName(NodeList nodes) {
      Hashtable<String, ArrayList<Node>> nodetable = new Hashtable<String, ArrayList<Node>>();
      List<Node> comments = new ArrayList<Node>();
      String lastNodeName = null;
      for (int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);
         if (node.getNodeType() == Node.COMMENT_NODE || isTextAttachedComments(nodes, i)) {
            comments.add(node);
            continue;
         }

         if (isValidNodeName(node)) {

            String nodename = node.getNodeName();
            if (nodetable.containsKey(nodename)) {
               nodetable.get(nodename).addAll(comments);
               comments.clear();
               nodetable.get(nodename).add(node);

               lastNodeName = nodename;
               continue;
            } else {
               ArrayList<Node> multinodes = new ArrayList<Node>();
               multinodes.addAll(comments);
               comments.clear();
               multinodes.add(node);
               nodetable.put(nodename, multinodes);
               lastNodeName = nodename;
               continue;
            }
         }
      }
      if (lastNodeName != null && !comments.isEmpty()) {
         nodetable.get(lastNodeName).addAll(comments);
      }
      return nodetable;
   }

   /**
    * Update document from one document
    * 
    * @param basedom
    *           Document to be updated
    * @param basedoc
    *           Node to be updated
    * @param doc
    *           Node contains the new value
    * @return Document after updating
    */
   private static Document updateDocument(Document basedom, Node basedoc, Node doc, boolean overwrite, boolean create) {
      // A null node yields null, which is then returned as the merged document.
      if (basedoc == null || doc == null) {
         return null;
      }

      // The base side is grouped plainly. Only the update side carries comments for copying.
      Hashtable<String, ArrayList<Node>> basenodetable = collectNodeListByName(basedoc.getChildNodes());
      Hashtable<String, ArrayList<Node>> nodetable = collectNodeListWithCommentsByName(doc.getChildNodes());

      // Hashtable enumeration is not document order, so newly created elements of different names
      // are appended in no fixed order.
      Enumeration<String> e = nodetable.keys();
      while (e.hasMoreElements()) {
         String nodename = e.nextElement();
         ArrayList<Node> nodes = nodetable.get(nodename);
         ArrayList<Node> basenodes = new ArrayList<Node>();
         if (basenodetable.containsKey(nodename)) {
            basenodes = basenodetable.get(nodename);
         }
         // Counts matched elements of this name. Comments and text do not advance it.
         int num = 0;
         List<Node> comments = new ArrayList<Node>();
         for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getNodeType() == Node.COMMENT_NODE || nodes.get(i).getNodeType() == Node.TEXT_NODE) {
               // importNode is required because the node belongs to the other document and cannot
               // be attached to basedom directly.
               Node newnode = nodes.get(i).cloneNode(true);
               Node node2 = basedom.importNode(newnode, true);
               comments.add(node2);
               continue;
            }
            // Matching is positional: the k-th element of a name in the update merges into the
            // k-th of that name in the base, then recurses into its children. Surplus update
            // elements are appended at the end only when create is set.
            if (basenodes.size() > num) {
               mergeNodeValue(basedom, nodename, basenodes.get(num), nodes.get(i), overwrite, create);
               basedom = updateDocument(basedom, basenodes.get(num), nodes.get(i), overwrite, create);
               // Comments buffered since the previous element are passed with this element as the
               // reference node.
               insertComments(basedoc, comments, basenodes.get(num));
               num++;
            } else if (create) {
               Node newnode = nodes.get(i).cloneNode(true);
               Node node2 = basedom.importNode(newnode, true);
               basedoc.appendChild(node2);
               insertComments(basedoc, comments, node2);
            }
         }
         appendComments(basedoc, comments);
      }
      return basedom;
   }

   private static void insertComments(Node node, List<Node> comments, Node refNode) {
      XMLUtil.insertNodes(node, comments, refNode);
   }

   private static void appendComments(Node node, List<Node> comments) {
      XMLUtil.appendNodes(node, comments);
   }

   /**
    * Parse XML file or String or InputStream
    * 
    * @param input
    *           XML file or String or InputStream
    * @return XML document
    * @throws Exception
    */
   public static Document parseXml(Object input) throws Exception {
      // External entities and external DTDs are switched off before the builder is created.
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      dbf.setIgnoringComments(true);
      // A String is parsed as a URI, not as XML text. Any other input type returns null.
      if (input instanceof File) {
         return db.parse((File) input);
      } else if (input instanceof String) {
         return db.parse((String) input);
      } else if (input instanceof InputStream) {
         return db.parse((InputStream) input);
      }
      return null;
   }

   /**
    * Merge the value of two nodes automatically
    * 
    * @param orgdom
    *           Document has the old value
    * @param nodename
    *           Node name
    * @param orgnode
    *           Document Node has the old value
    * @param newnode
    *           Document Node has the new value
    */
   public static void mergeNodeValue(Document orgdom, String nodename, Node orgnode, Node newnode, boolean overwrite,
         boolean create) {
      // Does nothing unless both nodes carry the given name.
      if (orgnode == null || newnode == null || nodename == null || !orgnode.getNodeName().equals(nodename)
            || !newnode.getNodeName().equals(nodename)) {
         return;
      }
      String nodevalue = getTextNodeValue(newnode);
      if (nodevalue != null && !nodevalue.isEmpty()) {
         // An empty base element gets the text only when create is set. Otherwise the first
         // child's value is replaced when overwrite is on or the base text is missing or empty.
         if (orgnode.getFirstChild() == null && create) {
            orgnode.appendChild(orgdom.createTextNode(nodevalue));
         } else if (overwrite || getTextNodeValue(orgnode) == null || getTextNodeValue(orgnode).isEmpty()) {
            orgnode.getFirstChild().setNodeValue(nodevalue);
         }
      }
      // Missing attributes are added only with create. Existing ones are replaced when overwrite
      // is on or their value is empty.
      NamedNodeMap attributes = newnode.getAttributes();
      if (attributes != null) {
         for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            String value = attributes.item(i).getNodeValue();
            Node attrnode = orgnode.getAttributes().getNamedItem(name);
            if (attrnode == null) {
               if (create) {
                  attrnode = orgdom.createAttribute(name);
                  attrnode.setNodeValue(value);
                  orgnode.getAttributes().setNamedItem(attrnode);
               }
            } else {
               String attrvalue = attrnode.getNodeValue();
               if (overwrite || attrvalue == null || attrvalue.isEmpty()) {
                  attrnode.setNodeValue(value);
               }
            }
         }
      }
   }

   /**
    * Convert the document to String
    * 
    * @param doc
    *           Document
    * @return the String after converting the document
    */
   public static String convertToString(Document doc) throws Exception {
      final String indent = "yes";
      final String indentAmount = "2";
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer trans = null;
      StringWriter writer = new StringWriter();

      trans = tf.newTransformer();

      trans.setOutputProperty(OutputKeys.INDENT, indent);
      // indent-amount is a property of the Apache-derived transformer; other transformers may
      // ignore it and use their own indentation.
      trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", indentAmount);
      trans.transform(new DOMSource(doc), new StreamResult(writer));

      return writer.toString();
   }

   /**
    * Check if the node is Text node or not
    * 
    * @param node
    *           Document node
    * @return true if the node is Text node, false otherwise
    */
   public static boolean isTextNode(Node node) {
      // Only the first child is checked, so an element whose first child is an element or comment
      // counts as non-text.
      if (node.getFirstChild() == null) {
         return false;
      }
      if (node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
         return true;
      }
      return false;
   }

   /**
    * Get text node value
    * 
    * @param node
    *           Document node
    * @return text node value
    */
   public static String getTextNodeValue(Node node) {
      if (!isTextNode(node)) {
         return null;
      }
      return node.getFirstChild().getNodeValue();
   }

   /**
    * Get text node value of the first child of the node
    * 
    * @param dom
    *           Document
    * @param tagname
    *           Tag name of the node
    * @return text node value
    */
   public static String getFirstTextNodeValueFromTag(Document dom, String tagname) {
      NodeList nl = dom.getElementsByTagName(tagname);
      if (nl != null && nl.getLength() > 0) {
         return getTextNodeValue(nl.item(0));
      }
      return null;
   }

   /**
    * Get user input list
    * 
    * @return user inputs
    */
   public LinkedHashMap<String, UserInput> getUserInputs() {
      return orderedUserInputs;
   }

   /**
    * Get sort rule
    * 
    * @return String of the sort rule
    */
   public String getSortRule() {
      // Never returns null; an unset rule reads as an empty string.
      if (sortrule == null) {
         return "";
      }

      return sortrule;
   }

   /**
    * Check if it can create VIB file using user inputs or not
    * 
    * @return true if it can create VIB file using user inputs, false otherwise
    */
   public boolean canCreateVIBFileFromUserInputs() {
      // Null and empty both mean there are no inputs to build from.
      if (orderedUserInputs == null || orderedUserInputs.isEmpty()) {
         return false;
      }
      return true;
   }

   /**
    * Stores each input value under a QUALIFIER-qualified name, plus the checkbox state as "true"
    * or "false" where one applies. The first failure aborts, and values already written stay
    * stored.
    */
   public void saveVIBData(IProject project) throws VIDEProjectException {
      LinkedHashMap<String, UserInput> userinputs = getUserInputs();
      for (UserInput userinput : userinputs.values()) {
         try {
            // Save the value of the field and, if needed, the checkbox state
            project.setPersistentProperty(userinput.getQualifiedName(QUALIFIER), userinput.getValue());
            if (userinput.isCheckBoxNeeded()) {
               String value = userinput.isCheckBoxSelected() ? "true" : "false";
               project.setPersistentProperty(userinput.getQualifiedCheckboxName(QUALIFIER), value);
            }
         } catch (CoreException e) {
            throw Utils.createFileAccessException("Insufficient project information ", e);
         }
      }
   }
}
