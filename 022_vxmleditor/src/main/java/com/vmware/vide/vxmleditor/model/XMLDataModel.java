package com.vmware.vide.vxmleditor.model;

import com.vmware.vide.vxmleditor.Schema;
import com.vmware.vide.vxmleditor.editors.XMLEditor;
import com.vmware.vide.vxmleditor.editors.myEntityResolver;

import java.io.StringReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @brief XMLDataModel is a data structure design built upon DOM document object.<p>
 *  
 * Calling getElements() returns the top level XMLNode objects. To access an 
 * object, user can access the specific mirror function interfaces, or the 
 * interface to the DOM document object.<p>
 * 
 */
public class XMLDataModel {

   private Schema schema;
   private File schemafile;
   private XMLRootData xmldata;
   
   private XMLEditor baseeditor;
   private IEditorInput editorinput;
   private List<IXMLDataModelListener> listeners;
   private boolean isupdated;
   
   public XMLDataModel(File schemafile) {
      if(schemafile != null) {
         this.schemafile = schemafile;
         this.schema = getSchema(schemafile);
      }

      listeners = new ArrayList<IXMLDataModelListener>();
   }

   private Schema getSchema(File file) {
      try {
         Schema schema = new Schema();
         schema.parseXml(file);
         return schema;
      } catch (SAXException e) {
         System.out.println(e.getMessage());
      }
      
      return null;
   }
   
   public void addModelListener(IXMLDataModelListener listener) {
      if(listeners.contains(listener) == false)
         listeners.add(listener);
   }

   public void removeModelListener(IXMLDataModelListener listener) {
      listeners.remove(listener);
   }

   public void fireModelChanged(int type, Object data) {
      if( (type == IXMLDataModelListener.EVENT_EDITOR_INPUT_UPDATED) ||
          (type == IXMLDataModelListener.EVENT_EDITOR_ITEM_ADDED) ||
          (type == IXMLDataModelListener.EVENT_EDITOR_ITEM_REMOVED) )
         isupdated = true;
      else if( (type == IXMLDataModelListener.EVENT_INPUT_SAVED) ||
               (type == IXMLDataModelListener.EVENT_TEXTDOC_UPDATED) )
         isupdated = false;

      for(int i = 0; i < listeners.size(); i++)
         listeners.get(i).modelChanged(type, data);
   }
   
   public boolean isDataChanged() {
      return isupdated;
   }
   
   /**
    * Get the content elements contained in the model, which are XMLNode 
    * objects.<p>
    * 
    * The method can be re-defined when being used by other SPI presentation
    * instances.
    * 
    * @return the top level XMLNode objects, or an empty array if there is no data
    */
   public XMLNode[] getElements() {
      if(xmldata != null)
         return xmldata.getChildren(true);
      
      return (new XMLNode[] {});
   }
   
   public void setInput(XMLEditor editor, IEditorInput input, File schemafile) {
      if((editor == null) || (input == null))
         return;

      editorinput = input;
      baseeditor = editor;
      if( (schemafile != null) && (this.schemafile != schemafile) ) {
         this.schemafile = schemafile;
         this.schema = getSchema(schemafile);
         
         if(baseeditor != null)
            baseeditor.setXSDFile(schemafile.getAbsolutePath());
      }

      IDocument textdocument = editor.getDocumentProvider().getDocument(input);
      if(textdocument != null) {
         Document xmldocument = null;

         //Get the absolute value of the path of the input XML file
         //The path will be used to resolve any entity file locations relative to the XML file
         File inputfile = getFile(input);
         xmldocument = getDocument(textdocument.get(),
               (inputfile != null) ? inputfile.getParent() : null, false);
         if(xmldocument != null)
            xmldata = new XMLRootData(this, schema, xmldocument);
      }

      //Notify the update
      fireModelChanged(IXMLDataModelListener.EVENT_TEXTDOC_UPDATED, xmldata);
   }

   /**
    * Get the DOM Document object which can be used to parse XML values, or to be
    * manipulated by the user.<p>
    * 
    * The DOM document is based on completed XML string, including the XML header, e.g,
    * with encoding of the string, input stream, etc.<p>
    * 
    * AKA, a full XML file content.
    * 
    * @param input           - String, a full XML file content.
    * @param schemaPath      - Directory used to resolve entities during parsing
    * @param ignorecomment   - Skip the comment nodes if set to true
    * @return A DOM document object
    */
   public Document getDocument(String input, String schemaPath, boolean ignorecomment) {
      if(input != null) {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

         String originalUserDir = setUserDir(schemaPath);

         try {
            //setIgnoringComments() only affects builders created afterwards
            if(ignorecomment == true)
               dbf.setIgnoringComments(true);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // From Java Doc:
            //   If a SAX application needs to implement customized handling for external entities, it must set this object.
            db.setEntityResolver(new myEntityResolver());

            InputSource inputstream = new InputSource(new StringReader(input));
            Document doc = db.parse(inputstream);

            return doc;
         }
         catch (Exception e) {
            System.out.println(e.getMessage());
         }
         finally {
            restoreUserDir(originalUserDir);
         }         
      }

      return null;
   }
   
   /**
    * Sets up the user.dir system property for the duration of the parsing
    * so that entities can be resolved relative to the XML file.
    * <p>
    * This is not thread-safe.
    * @param schemaPath 
    * @return the previous value of user.dir
    */
   private String setUserDir(String schemaPath) {

      String originalPath = System.getProperty("user.dir");
      if(schemaPath != null)
         System.setProperty("user.dir", schemaPath);
      return originalPath;
   }

   private void restoreUserDir(String originalValue) {
      System.setProperty("user.dir", originalValue);
   }

   /**
    * @brief Update to set the editor's document root text.<p>
    * The method should only be called when the data tree and model are valid.
    */
   public void updateBaseDocuemnt() {
      if((baseeditor != null) && (editorinput != null) && (xmldata != null)) {
         String doctext = xmldata.getDocumentText(); 
         baseeditor.getDocumentProvider().getDocument(editorinput).set(doctext);
      }
   }

   /**
    * @brief Update to set the editor's document root text. The method should only
    * be called when the data tree and model are valid.
    */
   public void doSave() {
      updateBaseDocuemnt();
      fireModelChanged(IXMLDataModelListener.EVENT_INPUT_SAVED, null);
   }

   /**
    * @brief Get the selected XML nodes of the user selection.<p>
    * The return list of the XML nodes is the list of parents for the last
    * element in the search node string.
    * 
    * @param nodestring              - String, selected node search string
    * @return XMLNode a collection of parent XML nodes of the search node
    * @note  The search node string is the sub node string formated as below
    *        using colon as the spliter for all the parent nodes AND the final
    *        selected node.
    *        
    *           root_node:parent_node_1:parent_node_2 - cur_node
    *        
    *        The user selection result is the all the parent nodes plus the 
    *        current result.
    */
   public XMLNode[] getNodes(String nodestring) {
      if(xmldata != null)
         return xmldata.getNodesFromFullNodeText(nodestring);
      
      return (new XMLNode[] {});
   }
   
   public static File getFile(IEditorInput input){
      if (input instanceof IFileEditorInput) {
         IFileEditorInput fileInput = (IFileEditorInput) input;
         IPath location = fileInput.getFile().getLocation();
         return (location != null) ? location.toFile() : null;
      } else  if(input instanceof IStorageEditorInput) {
         IStorageEditorInput storageFileInput = (IStorageEditorInput) input;
         try {
            IPath path = storageFileInput.getStorage().getFullPath();
            return (path != null) ? path.toFile() : null;
         } catch (CoreException e) {
            e.printStackTrace();
         }
      }
      
      return null;
   }
}
