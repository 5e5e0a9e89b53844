/*
 * Configures the inherited page editor as a sample: it pins the schema to one bundled file and
 * supplies fixed titles and node descriptions for the editor's pages and blocks.
 */
package com.vmware.vide.vxmleditor.example;

import com.vmware.vide.vxmleditor.Activator;
import com.vmware.vide.vxmleditor.multipageeditor.XMLPageEditor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.IEditorInput;

public class XMLTestEditor extends XMLPageEditor {

   static private final String TEST_XSDFILE = "/resource/test.xsd";

   public XMLTestEditor(){
      super();
   }

   @Override
   protected File getXSDFile(IEditorInput editorinput) {
      // The editor input is ignored, so every opened file is checked against the same bundled
      // schema.
      return com.vmware.vide.vxmleditor.Activator.getDefault().getResource(TEST_XSDFILE);
   }

   @Override
   protected String getEditorTitle() {
      return "XML Editor sample";
   }

   @Override
   protected String getPageTitle() {
      return "XML Editor Page Sample";
   }

   @Override
   protected String getXMLTreeBlockTitle() {
      return "XML Objects";
   }

   @Override
   protected String getXMLTreeBlockDescription() {
      return "The Sample tree contains objects from the Sample model whose details " +
              "are editable on the right";
   }

   @Override
   protected String getXMLDatailsBlockTitle() {
      return "Properties";
   }

   @Override
   protected Map<String, String> getXMLNodeDescriptions() {
      // A new map is built on each call, holding one description keyed by the element name
      // HostSystem.
      Map<String, String> descs = new HashMap<>();
      descs.put("HostSystem", "ESX Host System");
      return descs;
   }

}
