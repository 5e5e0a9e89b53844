/*
 * Wraps the root DOM node of an XML data model and keeps the owning data model and schema with it,
 * so the rest of the tree can reach both.
 */
package com.vmware.vide.vxmleditor.model;

import com.vmware.vide.utils.xml.XMLParser;
import com.vmware.vide.vxmleditor.Schema;

import org.w3c.dom.Node;

public class XMLRootData extends XMLNode {

   XMLDataModel datamodel;
   Schema schema;

   public XMLRootData(XMLDataModel datamodel, Schema schema, Node node) {
      super(null, schema, node, true);
      this.schema = schema;
      this.datamodel = datamodel;
   }

   @Override
   public Schema getSchema() {
      return schema;
   }

   public XMLDataModel getDataModel() {
      return datamodel;
   }

   public String getDocumentText() {
      // Serializes the inherited xmlnode field through XMLParser.
      return XMLParser.toString(xmlnode);
   }
}
