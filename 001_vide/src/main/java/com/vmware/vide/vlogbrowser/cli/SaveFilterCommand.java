/*
 * Saves a filter on the server from a filter XML file named by the single positional argument.
 * After resolving project and log, it parses the file with external entities and XInclude turned
 * off and requires exactly one Filter element. It takes the text of the first Name element below
 * that element as the filter name, then sends the whole file text unchanged to saveFilter. Each
 * failure prints an error and returns 1; success returns 0.
 */
package com.vmware.vide.vlogbrowser.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SaveFilterCommand extends BaseCommand {
   
   private static final Logger logger = LoggerFactory.getLogger(SaveFilterCommand.class);
   
   private static final String COMMAND_DESCRIPTION_SHORT =
         "Save the specified filter.";
   private static final String COMMAND_DESCRIPTION_LONG =
         "Save the specified filter as an available filter for the provided project and " +
         "log type. A path to the filter XML file must be provided.";
   
   public SaveFilterCommand() {
      thisCommand = "save";
      thisDescriptionShort = COMMAND_DESCRIPTION_SHORT;
      thisDescriptionLong = COMMAND_DESCRIPTION_LONG;
      // The syntax line shows the one required positional argument, the XML path.
      thisCmdLineSyntax = "vmwb-lbcli " + thisCommand + " [options] <filter XML file>";
      addOptions();
   }
      
   @SuppressWarnings("unchecked")
   @Override
   public int handleCommand(
         String[] args, 
         InputStream inStream, 
         PrintStream outStream, 
         PrintStream errStream)
   {
      super.init(inStream, outStream, errStream);
      
      int result = handleOptions(args);
      if(result != 0) {
         return result;
      }
      
      // Get the positional parameters (i.e., other than option tokens)
      List<String> positional = commandLine.getArgList();
      
      try {
         // Resolve the project and log context based on passed in values
         // and defaults from previous issue if applicable.
         resolveProjectAndLog();
         
         // Project and log are resolved before the argument count is checked, so a resolution
         // failure is reported first. Exactly one non-option token is accepted.
         if(positional.size() != 1) {
            errStream.println(
                  "ERROR: Command '" +
                  this.thisCommand +
                  "' requires a single argument that is a path to a filter XML file.");
            return 1;
         }
         
         String path = positional.get(0);
         File f = new File(path);
         if(!f.exists()) {
            throw new FileNotFoundException("Unable to find filter XML file '" + path + "'");
         }
         
         // Open input stream to the file
         FileInputStream fInputStream = new FileInputStream(f);  
        
         // Create a Document from the file
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // These parser settings stop the DOM parser from fetching or expanding external entities
         // and XInclude content named in the filter file.
         DocumentBuilder db;
         // setFeature can throw ParserConfigurationException when the parser lacks a feature; the
         // input stream is closed before the exception is rethrown to the outer catch.
         try {
            // Do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
         } catch (ParserConfigurationException e) {
            logger.error(e.getMessage(), e);
            fInputStream.close();
            throw e;
         }
         Document doc;
         try {
            // A parse failure prints its own message and returns 1; the finally block closes the
            // stream on success and failure alike.
            doc = db.parse(fInputStream);
         } catch(Exception e) {
            errStream.println("ERROR: While parsing filter XML file" + f.getAbsolutePath() +
                             ": " + e.getMessage());
            return 1;
         } finally {
            fInputStream.close();
         }
         NodeList nodeList = doc.getElementsByTagName("Filter");
         // Zero Filter elements and several Filter elements anywhere in the document are both
         // rejected.
         if(nodeList == null || nodeList.getLength() != 1) {
            errStream.println("ERROR: While parsing filter XML file" + f.getAbsolutePath() +
                             ": no 'Filter' element found.");
            return 1;
         }
         
         Element filterElement = (Element)nodeList.item(0);
         // getElementsByTagName searches all descendants in document order, so a Name nested
         // deeper than a direct child is picked if it comes first.
         nodeList = filterElement.getElementsByTagName("Name");
         if(nodeList.getLength() == 0) {
            errStream.println("ERROR: While parsing filter XML file" + f.getAbsolutePath() +
                             ": no 'Name' element found.");
            return 1;
         }
         Element filterNameElement = (Element)nodeList.item(0);
         String filterName = filterNameElement.getTextContent();
         
         if(this.verbose == true) {
            outStream.println("Saving filter name='" + filterName + "'");
         }

         // The file is read a second time as text, so the server receives the raw file rather than
         // the parsed DOM. The one-argument readFileToString uses the platform default charset.
         String filterDefinition = FileUtils.readFileToString(f);
         
         this.logBrowserProxy.saveFilter(
               this.project, 
               this.log, 
               filterName,
               filterDefinition);
         
         return 0;
      }
      catch(Exception e) {
         // Any exception here, such as a missing file or a server error, is reported without a
         // prefix and returns 1.
         printExceptionToErrorStream(null, e, true);
         return 1;
      }
   }
   
   @Override
   protected void addOptions() {
      super.addOptions();
      addProjectOption();
      addLogOption();
   }
}
