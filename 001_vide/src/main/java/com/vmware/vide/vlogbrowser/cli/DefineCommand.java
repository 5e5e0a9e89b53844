/*
 * Implements the define subcommand, which registers a new log format from a logx file. After
 * option parsing it takes exactly one positional argument, checks that the file exists, and parses
 * it as XML with external entities and external DTD loading turned off. The file must hold exactly
 * one LogFormat element with a Name inside it. The whole file text is then sent to the log browser
 * proxy under that Name's text. It returns 0 on success, and 1 after writing an error message for
 * any failure.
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

/**
 * Command-handler for the "define" command.
 */
public class DefineCommand extends BaseCommand {

    private static final Logger logger = LoggerFactory.getLogger(DefineCommand.class);
    private static final String COMMAND_DESCRIPTION_SHORT = "Define a new log format.";
    private static final String COMMAND_DESCRIPTION_LONG = "Define a new log format as described by a logx file.";

    /**
     * Constructor
     */
    public DefineCommand() {
        super();
        this.thisCommand = "define";
        this.thisDescriptionShort = COMMAND_DESCRIPTION_SHORT;
        this.thisDescriptionLong = COMMAND_DESCRIPTION_LONG;
        // Built after thisCommand is set, so the usage line reads "vmwb-lbcli define [options]
        // <path to logx file>".
        this.thisCmdLineSyntax = "vmwb-lbcli " + thisCommand
                        + " [options] <path to logx file>";
        addOptions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int handleCommand(String[] args, InputStream in, PrintStream out, PrintStream errOut) {
        super.init(in, out, errOut);
        // A non-zero code from option parsing is returned unchanged, before any file work starts.
        int rc = handleOptions(args);
        if (rc != 0) {
            return rc;
        }
        // Holds only the positional arguments left over after option parsing, as a raw List whose
        // items are cast to String below.
        List argList = this.commandLine.getArgList();

        try {
            // Both no argument and two or more arguments are rejected with code 1.
            if (argList.size() != 1) {
                errOut.println(
                        "ERROR: Command 'define' requires a single argument that is a path to a logx file.");
                return 1;
            }
            String fn = (String)argList.get(0);
            File f = resolveFile(fn);
            // A null or missing file becomes a FileNotFoundException, which the outer catch
            // reports before returning 1.
            if ((f == null) || !f.exists()) {
                throw new FileNotFoundException("Unable to find logx file '" + fn + "'");
            }
            f = f.getAbsoluteFile();

            logger.info("Validating file " + f.getAbsolutePath());
            if (this.verbose) {
                out.println("Validating file " + f.getAbsolutePath());
            }

            // The stream is closed on both exit paths below: before rethrowing a parser
            // configuration error, and in the finally block after parsing.
            FileInputStream fis = new FileInputStream(f);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;
            try {
                // Keep external entities and external DTDs out of the parsed logx file.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                db = dbf.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                logger.error(e.getMessage(), e);
                fis.close();
                throw e;
            }

            Document doc;
            try {
                doc = db.parse(fis);
            } catch (Exception e) {
                errOut.println("ERROR: While parsing logx file" + f.getAbsolutePath() + ": "
                        + e.getMessage());
                // A parse error gets its own message and code 1, and the finally block still
                // closes the stream.
                return 1;
            } finally {
                fis.close();
            }

            NodeList nl = doc.getElementsByTagName("LogFormat");
            // getElementsByTagName matches at any depth, so a missing LogFormat and a repeated one
            // fail the same way.
            if (nl == null || nl.getLength() != 1) {
                errOut.println("ERROR: While parsing logx file" + f.getAbsolutePath()
                        + ": no 'LogFormat' element found.");
                return 1;
            }

            Element logFormatEl = (Element) nl.item(0);
            // Name is searched among all descendants of LogFormat, and the first match gives the
            // format type.
            nl = logFormatEl.getElementsByTagName("Name");
            if (nl.getLength() == 0) {
                errOut.println("ERROR: While parsing logx file" + f.getAbsolutePath()
                        + ": no 'Name' element found.");
                return 1;
            }
            String logFormatType = nl.item(0).getTextContent();
            if (this.verbose) {
                out.println("Registering logx type " + logFormatType);
            }
            // The file is read again as raw text, so the proxy gets the exact file content rather
            // than a serialized DOM.
            String logFormatXmlStr = FileUtils.readFileToString(f);
            this.logBrowserProxy.defineLog(logFormatType, logFormatXmlStr);
        } catch (Exception e) {
            printExceptionToErrorStream(null, e, true);
            return 1;
        }

        return 0;
    }

    @Override
    protected void addOptions() {
        super.addOptions();
    }
}
