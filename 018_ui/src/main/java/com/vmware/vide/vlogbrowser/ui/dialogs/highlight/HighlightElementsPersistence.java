package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import com.vmware.vide.vlogbrowser.core.parser.XmlDocUtils;
import com.vmware.vide.vlogbrowser.ui.editors.LogBrowserEditor;
import com.vmware.vide.vlogbrowser.ui.tableviewer.LogTableViewer;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is able to retrieve all the keywords to highlight from the
 * corresponding LogX file. It is possible also to save the current highlighted
 * elements into the LogX file.<br>
 */
public class HighlightElementsPersistence {
   // ///////////////////////////////////////////
   // MEMBERS /////////////////////////////////
   private Document document;
   private LogBrowserEditor myLogBrowserEditor;

   // ///////////////////////////////////////////
   // CONSTRUCTOR /////////////////////////////
   public HighlightElementsPersistence(LogTableViewer logTableViewer) {
      // The document is the log table viewer's config DOM. Saving edits this shared document in
      // place.
      document = logTableViewer.getConfigParser().getConfigDoc();
      myLogBrowserEditor = logTableViewer.getMyLogBrowserEditor();
   }

   // ///////////////////////////////////////////
   // PUSBLIC METHODS /////////////////////////
   /**
    * Get all the highlight keywords and colors from the corresponding LogX
    * file.
    * 
    *@return the list of highlight keywords elements from the file
    */
   public HighlightElementList loadKeywordsFromLogXFile() {
      HighlightElementList resultList = new HighlightElementList();

      // Only Keyword children of the first HighlightKeywords under a root element named "root" are
      // read.
      NodeList keywordNodeList = getKeywordNodeList();

      for (int i = 0; i < keywordNodeList.getLength(); i++) {
         Node node = keywordNodeList.item(i);

         if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            String keywordText = element.getAttribute("text"); //$NON-NLS-1$
            // Anything other than "true" (ignoring case) gives false. This includes a missing
            // attribute, which getAttribute returns as "".
            boolean enable = Boolean.parseBoolean(element.getAttribute("enable")); //$NON-NLS-1$
            String strColor = element.getAttribute("color"); //$NON-NLS-1$
            // The color attribute must be in the "#rrggbb" form that stringToColor parses.
            RGB color = HighlightUtil.stringToColor(strColor);

            resultList.createElement(enable, keywordText, color);
         }
      }
      return resultList;
   }

   /**
    * Write the list of keywords and colors to the corresponding LogX file.
    * 
    *@param listHighlightElements the keywords list to write
    */
   public void saveKeywordsToLogXFile(List<HighlightElement> listHighlightElements) {
      Element tagHighlightKeywords = null;
      Element root = document.getDocumentElement();
      // getElementsByTagName searches the whole document, not only the root's children.
      NodeList nodeList = document.getElementsByTagName("HighlightKeywords"); //$NON-NLS-1$

      // remove the existing keywords; they are written again below if any
      if (nodeList.getLength() == 1) {
         tagHighlightKeywords = (Element) nodeList.item(0);
         // removeChild expects the HighlightKeywords element to be a direct child of the root.
         root.removeChild(tagHighlightKeywords);
      }
      // A null or empty list writes no block, so saving then leaves no keywords in the document.
      if ((listHighlightElements != null) && !listHighlightElements.isEmpty()) {
         tagHighlightKeywords = document.createElement("HighlightKeywords"); //$NON-NLS-1$
         root.appendChild(tagHighlightKeywords);

         // add all
         for (HighlightElement highlightElement : listHighlightElements) {
            Element domElement = document.createElement("Keyword"); //$NON-NLS-1$
            // Written as "true"/"false", which parseBoolean reads back on load.
            domElement.setAttribute("enable", new Boolean( //$NON-NLS-1$
                  highlightElement.isEnable()).toString());
            domElement.setAttribute("text", highlightElement.getKeyword().toString()); //$NON-NLS-1$
            // Uses the same "#rrggbb" form that loadKeywordsFromLogXFile expects.
            domElement.setAttribute("color", //$NON-NLS-1$
                  HighlightUtil.colorToString(highlightElement.getColor()));

            tagHighlightKeywords.appendChild(domElement);
         }
      }
      // The whole document is serialized and replaces the editor's text.
      myLogBrowserEditor.overwriteTextInEditor(XmlDocUtils.getXmlStringFromDocument(document));
   }

   // ///////////////////////////////////////////
   // PRIVATE METHODS /////////////////////////
   /**
    * Find all Keyword tags
    * 
    *@return NodeList
    */
   private NodeList getKeywordNodeList() {
      NodeList keywordNodeList = null;

      try {
         XPath xpath = XPathFactory.newInstance().newXPath();
         // The path names the root element "root". A document with another root element yields no
         // keywords.
         XPathExpression expr =
               xpath.compile("/root/HighlightKeywords[1]/Keyword"); //$NON-NLS-1$
         keywordNodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
      } catch (XPathExpressionException e) {
         e.printStackTrace();
      }

      return keywordNodeList;
   }
}
