/*
 * Checks the XML helpers end to end on temporary files. XMLParser reads a document with a DOCTYPE,
 * XMLUtil edits its column widths, toString and genXML write it back, and a second parse confirms
 * the edit. Other tests cover malformed input, a missing file, and formatted output from JaxbUtils
 * and XmlPrettyPrinter.
 */
package com.vmware.vide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.utils.xml.JaxbUtils;
import com.vmware.vide.utils.xml.XMLParser;
import com.vmware.vide.utils.xml.XMLUtil;
import com.vmware.vide.utils.xml.XmlPrettyPrinter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** XML parsing, editing, writing and pretty printing. */
public class XmlTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @XmlRootElement(name = "filter")
   public static class Filter {
      @XmlElement
      public String name = "errors";
   }

   @Test
   public void parsesEditsAndWritesDocuments() throws Exception {
      File f = tmp.newFile("page.xml");
      Files.writeString(f.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE page SYSTEM \"page.xsd\">\n<page><column><id>a</id><width>10</width></column></page>");
      // The cast to Object selects the overload that dispatches on the runtime type.
      Document doc = new XMLParser().parseXml((Object) f);
      Node page = doc.getDocumentElement();
      // one existing column is updated, a new one is appended
      XMLUtil.setColumnWidth(doc, page, "a", 20);
      XMLUtil.setColumnWidth(doc, page, "b", 30);
      assertEquals(20, XMLUtil.getColumnWidth(page, "a"));
      assertEquals(30, XMLUtil.getColumnWidth(page, "b"));
      // page.getFirstChild() is the first column only because the source has no whitespace between
      // its elements.
      assertEquals("a", XMLParser.getTextNodeValue(XMLUtil.getChildNamed("id", page.getFirstChild())));

      String text = XMLParser.toString(doc);
      // toString writes the declaration itself with the document's encoding, and the DOCTYPE is
      // carried over from the parsed document.
      assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE page SYSTEM \"page.xsd\">"));
      assertTrue(text, text.contains("<column><id>b</id><width>30</width></column></page>"));

      File out = new File(tmp.getRoot(), "out.xml");
      XMLParser.parser.genXML(doc, out.getPath());
      // get(1) is the appended column b, read back from the written file.
      assertEquals("30", XMLUtil.getChildValue("width",
            XMLUtil.getAllChildrenNamed("column", new XMLParser().parseXml(out.getPath()).getDocumentElement()).get(1)));
   }

   @Test(expected = SAXException.class)
   public void malformedXmlThrows() throws Exception {
      // The mismatched end tag makes the parser throw SAXException, which parseXml passes on to
      // the caller.
      new XMLParser().parseXml(new ByteArrayInputStream("<a><b></a>".getBytes()));
   }

   @Test
   public void missingFileGivesNull() throws Exception {
      // A missing file surfaces as an IOException inside parse, which prints the message and
      // returns null.
      assertNull(new XMLParser().parseXml(new File(tmp.getRoot(), "none.xml")));
   }

   @Test
   public void prettyPrintsJaxbAndText() throws Exception {
      assertEquals("<filter>\n  <name>errors</name>\n</filter>\n",
            JaxbUtils.toPrettyXml(Filter.class, new Filter(), false).replace("\r", ""));
      File out = tmp.newFile("filter.xml");
      JaxbUtils.toJaxbFormattedXml(Filter.class, out, new Filter(), false, false);
      assertEquals("<filter>\n  <name>errors</name>\n</filter>\n", Files.readString(out.toPath()).replace("\r", ""));
      assertEquals("<a>\n  <b/>\n</a>\n", XmlPrettyPrinter.formatXml("<a><b/></a>", false).replace("\r", ""));
   }
}
