/*
 * Sets up the multipage XML editor for ESXCLI host extension files. It supplies the tab, page and
 * tree block titles and validates against a bundled hostextension schema.
 */
package com.vmware.vide.project.editor;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.vxmleditor.multipageeditor.XMLPageEditor;

import java.io.File;

import org.eclipse.ui.IEditorInput;

public class HostExtensionXMLEditor extends XMLPageEditor {
   private static final String TITLE_TAB = "ESXCLI";
   private static final String TITLE_PAGE = "ESX Command Line Interface Extension";
   private static final String TITLE_TREEBLOCK = "ESX CLI Commands";
   private static final String TITLE_TREEDESC = "Define ESXCLI command and its properties in the following section";
   private static final String HOSTEXTENSION_XSDFILE = "/resources/xmlschemas/hostextension.xsd";

   /**
    * The schema comes from the project plugin's bundled resources at a fixed path. It does not
    * depend on the editor input passed in.
    */
   @Override
   protected File getXSDFile(IEditorInput editorInput) {
      return ProjectPlugin.getDefault()
            .getResource(HOSTEXTENSION_XSDFILE);
   }

   @Override
   protected String getTabTitle() {
      return TITLE_TAB;
   }

   @Override
   protected String getEditorTitle() {
      // The editor title and the page title deliberately share the same text.
      return TITLE_PAGE;
   }

   @Override
   protected String getPageTitle() {
      return TITLE_PAGE;
   }

   @Override
   protected String getXMLTreeBlockTitle() {
      return TITLE_TREEBLOCK;
   }

   @Override
   protected String getXMLTreeBlockDescription() {
      return TITLE_TREEDESC;
   }
}
