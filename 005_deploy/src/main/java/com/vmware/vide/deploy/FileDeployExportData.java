/*
 * Stores a deploy operation as XML in the preference-backed operations database under a chosen
 * name, and reads it back. The operation holds a target destination, a target type, a
 * create-entire-dirs flag and a set of workspace resources. The four-argument constructor supplies
 * the resource list that save walks. The no-argument constructor creates the list that restore and
 * readResources append to, so each object serves one direction. After a restore, getResources
 * turns the stored type and path strings back into workspace handles.
 */
package com.vmware.vide.deploy;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileDeployExportData implements IFileDeployExportDataReader {
   /**
    * Element and attribute names of the stored XML, shared by save and restore. Renaming one
    * changes the format: restore rejects any unknown top-level tag, so data saved under the old
    * name would fail with a bad-tag error.
    */
   private static final String TAG_FILE_DEPLOY = "file-deploy";
   private static final String TAG_TARGET_DESTINATION = "target-desination";
   private static final String TAG_OPTIONS = "options";
   private static final String TAG_RESOURCES = "resources";
   private static final String TAG_PROJECT = "project";
   private static final String TAG_FOLDER = "folder";
   private static final String TAG_FILE = "file";
   /**
    * This and ATTR_RESOURCES_PATH both read "path" but sit on different elements, so they never
    * clash.
    */
   private static final String ATTR_TARGET_DESTINATION_PATH = "path";
   private static final String ATTR_TARGET_TYPE = "type";
   private static final String ATTR_OPTIONS_CREATE_ENTIRE_DIRS = "create-entire-dirs";
   private static final String ATTR_RESOURCES_PATH = "path";
   /**
    * Set only by the four-argument constructor and iterated only by save.
    */
   private List<IResource> savingResources;
   /**
    * Created only by the no-argument constructor and appended to by readResources. It is never
    * cleared, so a second restore on the same object adds to the earlier entries.
    */
   private List<RestoredResource> restoredResources;
   private String targetDestination;
   private String targetType;
   private boolean createEntireDirs;
   /**
    * Stays null until a save or restore completes, since both assign it as their last step.
    */
   private String name;

   @Override
   public String getName() {
      return name;
   }

   public List<RestoredResource> getRestoredResources() {
      return restoredResources;
   }

   @Override
   public String getTargetDestination() {
      return targetDestination;
   }

   @Override
   public String getTargetType() {
      return targetType;
   }

   @Override
   public boolean getCreateEntireDirsOption() {
      return createEntireDirs;
   }

   /**
    * Thrown by restore when target-destination, options or resources appears more than once under
    * the root element.
    */
   class DuplicatedTagException extends Exception {
      DuplicatedTagException(String tagName) {
         super("Duplicated tag: " + tagName);
      }
   }

   class CantFindAttrException extends Exception {
      CantFindAttrException(String tagName, String attr) {
         super("Cannot find the attribute " + attr + " value in the tag " + tagName);
      }
   }

   /**
    * Constructor for an operation about to be saved; the resource list is kept by reference, not
    * copied.
    */
   public FileDeployExportData(List<IResource> resources, String targetDestination, String type,
      boolean createEntireDirs) {
      savingResources = resources;
      restoredResources = null;
      this.targetDestination = targetDestination;
      targetType = type;
      this.createEntireDirs = createEntireDirs;
   }

   /**
    * Constructor for an operation about to be restored; every field holds a default until restore
    * overwrites it.
    */
   public FileDeployExportData() {
      savingResources = null;
      restoredResources = new ArrayList<RestoredResource>();
      targetDestination = null;
      targetType = null;
      createEntireDirs = false;
   }
   
   /**
    * Path and kind of one resource read from saved XML. The constructor is private, so only
    * readResources creates entries, and each one's type is always one of the three constants
    * below.
    */
   public class RestoredResource {
      public static final String TYPE_FILE = "file";
      public static final String TYPE_FOLDER = "folder";
      public static final String TYPE_PROJECT = "project";
      
      private final String type;
      private final String resource;
      
      private RestoredResource(String type, String resource) {
         this.type = type;
         this.resource = resource;
      }
      
      public String getType() {
         return type;
      }
      
      public String getResource() {
         return resource;
      }
   }

   /**
    * The name may not contain the database prefix, because the database uses that prefix to
    * separate names in its index property. The method builds a root element with three children in
    * a fixed order and serializes it with two-space indentation. It stores the text and records
    * the name only after the store call returns.
    */
   public void save(String propertyName) throws Exception {
      if (propertyName.contains(FileDeployOperationsDatabase.DEPLOY_PROPERTY_PREFIX)) {
         throw new Exception("Bad name");
      }
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.newDocument();
      Element deployElem = doc.createElement(TAG_FILE_DEPLOY);
      doc.appendChild(deployElem);

      Element targetDestinationElem = doc.createElement(TAG_TARGET_DESTINATION);
      deployElem.appendChild(targetDestinationElem);
      targetDestinationElem.setAttribute(ATTR_TARGET_DESTINATION_PATH, targetDestination);
      targetDestinationElem.setAttribute(ATTR_TARGET_TYPE, targetType);

      Element optionsElem = doc.createElement(TAG_OPTIONS);
      deployElem.appendChild(optionsElem);
      // Concatenation gives "true" or "false", the form that Boolean.parseBoolean reads back in
      // restore.
      optionsElem.setAttribute(ATTR_OPTIONS_CREATE_ENTIRE_DIRS, "" + createEntireDirs);

      Element resourcesElem = doc.createElement(TAG_RESOURCES);
      deployElem.appendChild(resourcesElem);
      // Entries that are not IResource, and resources other than projects, folders and files,
      // produce no element and are left out of the saved data.
      for (Object r : savingResources) {
         if (r instanceof IResource) {
            IResource res = (IResource) r;
            Element element = null;
            if (res.getType() == IResource.PROJECT) {
               element = doc.createElement(TAG_PROJECT);
            } else if (res.getType() == IResource.FILE) {
               element = doc.createElement(TAG_FILE);
            } else if (res.getType() == IResource.FOLDER) {
               element = doc.createElement(TAG_FOLDER);
            }
            if (element != null) {
               resourcesElem.appendChild(element);
               // The full path is workspace-relative, such as "/proj/src/a.c"; getResources
               // resolves it against the workspace root.
               element.setAttribute(ATTR_RESOURCES_PATH, res.getFullPath().toString());
            }
         }
      }

      Source source = new DOMSource(doc);
      StringWriter buf = new StringWriter();
      Result result = new StreamResult(buf);
      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      xformer.setOutputProperty(OutputKeys.INDENT, "yes");
      xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      xformer.transform(source, result);

      // put also adds the name to the database index if it is not already listed.
      FileDeployOperationsDatabase.put(propertyName, buf.toString());
      name = propertyName;
   }

   /**
    * Uses the same name rule as save. It fetches the stored XML, parses it with comments ignored,
    * checks the root tag, then reads each top-level child element. Unknown tags, repeated tags or
    * missing attributes raise exceptions, and any parse failure becomes one generic exception.
    */
   public void restore(String propertyName) throws Exception {
      if (propertyName.contains(FileDeployOperationsDatabase.DEPLOY_PROPERTY_PREFIX)) {
         throw new Exception("Bad name");
      }
      String xmlConfigData = FileDeployOperationsDatabase.get(propertyName);
      if (xmlConfigData == null) {
         throw new Exception("Specified property [" + propertyName + " is not existing in the preference.");
      }

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      Document doc = null;
      try {
         // saved data never carries a DOCTYPE, so external entities are refused
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder db = dbf.newDocumentBuilder();
         dbf.setIgnoringComments(true);
         // The stored string is turned into UTF-8 bytes so the parser can read it as a stream.
         ByteArrayInputStream xmlConfigDataStream = new ByteArrayInputStream(xmlConfigData.getBytes("UTF-8"));
         doc = db.parse(xmlConfigDataStream);
      } catch (Exception e) {
         throw new Exception("Failed to parse the XML data.");
      }
      assert (doc != null);
      Element elem = doc.getDocumentElement();
      if (!elem.getNodeName().equals(TAG_FILE_DEPLOY)) {
         throw new Exception("Wrong tag: " + "Found [" + elem.getNodeName() + "] != [" + TAG_FILE_DEPLOY
            + "] expected.");
      }

      // Text nodes such as indentation whitespace are skipped, and the three elements may come in
      // any order. An element that is absent leaves its fields at the constructor defaults: null
      // strings and false.
      NodeList deployNodes = elem.getChildNodes();
      Node n;
      boolean doneTargetDestination = false, doneOptions = false, doneResources = false;
      for (int i = 0; i < deployNodes.getLength(); ++i) {
         n = deployNodes.item(i);
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            if (n.getNodeName().equals(TAG_TARGET_DESTINATION)) {
               if (doneTargetDestination) {
                  throw new DuplicatedTagException(n.getNodeName());
               }
               String attrPath = ((Element) n).getAttribute(ATTR_TARGET_DESTINATION_PATH);
               if (attrPath == null) {
                  throw new CantFindAttrException(n.getNodeName(), ATTR_TARGET_DESTINATION_PATH);
               }
               String attrType = ((Element) n).getAttribute(ATTR_TARGET_TYPE);
               if (attrType == null) {
                  throw new CantFindAttrException(n.getNodeName(), ATTR_TARGET_TYPE);
               }
               doneTargetDestination = true;
               targetDestination = attrPath;
               targetType = attrType;
            } else if (n.getNodeName().equals(TAG_OPTIONS)) {
               if (doneOptions) {
                  throw new DuplicatedTagException(n.getNodeName());
               }
               String attr = ((Element) n).getAttribute(ATTR_OPTIONS_CREATE_ENTIRE_DIRS);
               if (attr == null) {
                  throw new CantFindAttrException(n.getNodeName(), ATTR_OPTIONS_CREATE_ENTIRE_DIRS);
               }
               doneOptions = true;
               // Any value other than "true", ignoring case, gives false.
               createEntireDirs = Boolean.parseBoolean(attr);
            } else if (n.getNodeName().equals(TAG_RESOURCES)) {
               if (doneResources) {
                  throw new DuplicatedTagException(n.getNodeName());
               }
               readResources((Element) n);
            } else {
               // Fields set from earlier children stay changed when this throws, and name keeps
               // its previous value.
               throw new Exception("Bad tag: " + n.getNodeName());
            }
         }
      }

      name = propertyName;
   }

   /**
    * Adds one RestoredResource for each file, folder or project child, in document order, and
    * skips non-element nodes. An unknown child throws after the earlier entries have already been
    * added.
    */
   private void readResources(Element resourcesElem) throws Exception {
      NodeList resourceNodes = resourcesElem.getChildNodes();
      Node resNode;
      for (int i = 0; i < resourceNodes.getLength(); ++i) {
         resNode = resourceNodes.item(i);
         if (resNode.getNodeType() == Node.ELEMENT_NODE) {
            if (resNode.getNodeName().equals(TAG_FILE)) {
               String attr = ((Element) resNode).getAttribute(ATTR_RESOURCES_PATH);
               if (attr == null) {
                  throw new CantFindAttrException(resNode.getNodeName(), ATTR_RESOURCES_PATH);
               }
               restoredResources.add(new RestoredResource(RestoredResource.TYPE_FILE, attr));
            } else if (resNode.getNodeName().equals(TAG_FOLDER)) {
               String attr = ((Element) resNode).getAttribute(ATTR_RESOURCES_PATH);
               if (attr == null) {
                  throw new CantFindAttrException(resNode.getNodeName(), ATTR_RESOURCES_PATH);
               }
               restoredResources.add(new RestoredResource(RestoredResource.TYPE_FOLDER, attr));
            } else if (resNode.getNodeName().equals(TAG_PROJECT)) {
               String attr = ((Element) resNode).getAttribute(ATTR_RESOURCES_PATH);
               if (attr == null) {
                  throw new CantFindAttrException(resNode.getNodeName(), ATTR_RESOURCES_PATH);
               }
               restoredResources.add(new RestoredResource(RestoredResource.TYPE_PROJECT, attr));
            } else {
               throw new Exception("Bad tag:" + resNode.getNodeName());
            }
         }
      }
   }

   /**
    * Builds a new list on each call from restoredResources. Files and folders are looked up by
    * full path on the workspace root. Projects are looked up by the last path segment, so "/proj"
    * gives project "proj". The handles are not checked for existence here.
    */
   @Override
   public List<IResource> getResources() {
      List<IResource> resources = new ArrayList<IResource>();
      for (RestoredResource r : restoredResources) {
         // Reference comparison is enough because every stored type is the same constant object
         // that readResources passed in.
         if (r.getType() == RestoredResource.TYPE_FILE) {
            IPath path = new Path(r.getResource());
            IWorkspace w = ResourcesPlugin.getWorkspace();
            IFile iFile = w.getRoot().getFile(path);
            if (iFile != null) {
               resources.add(iFile);
            }
         } else if (r.getType() == RestoredResource.TYPE_FOLDER) {
            IPath path = new Path(r.getResource());
            IWorkspace w = ResourcesPlugin.getWorkspace();
            IFolder iFolder = w.getRoot().getFolder(path);
            if (iFolder != null) {
               resources.add(iFolder);
            }
         } else if (r.getType() == RestoredResource.TYPE_PROJECT) {
            IPath path = new Path(r.getResource());
            IWorkspace w = ResourcesPlugin.getWorkspace();
            IProject iProject = w.getRoot().getProject(path.lastSegment());
            if (iProject != null) {
               resources.add(iProject);
            }
         }
      }
      return resources;
   }

   /**
    * Gives the name, the destination and one indented line per restored path; the target type and
    * the directory option are left out.
    */
   public String getInformationText() {
      StringBuffer buf = new StringBuffer();

      buf.append("Deploy operatoin: " + getName() + "\n");
      buf.append("Target destination: " + getTargetDestination() + "\n");

      buf.append("Resources: " + "\n");
      List<RestoredResource> resources = getRestoredResources();
      for (RestoredResource r : resources) {
         buf.append("    " + r.getResource() + "\n");
      }

      return buf.toString();
   }
}
