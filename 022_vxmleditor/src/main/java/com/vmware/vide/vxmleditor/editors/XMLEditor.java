/*
 * Provides an XML text editor that sets up coloring and a document provider, then parses the
 * document when it is opened, after each save and at most every three seconds while typing. Parse
 * and schema problems go to a MarkingErrorHandler built from the workspace resource and the text.
 * The schema path starts at a fixed default, and a DOCTYPE system ID found in the parsed document
 * replaces it; that rebuilds the validator and updates the viewer configuration. The shared parser
 * and validator are reused by every pass. During a pass the user.dir property points at the file's
 * folder, and it is restored afterwards.
 */
package com.vmware.vide.vxmleditor.editors;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLEditor extends TextEditor {

	private ColorManager colorManager;
	/**
	 * Reused by doSetInput and validateAndMark. If the factory cannot configure a builder, it
	 * stays null and both methods return early.
	 */
	public DocumentBuilder parser;
	/**
	 * Built by initiateXSDSchemas from the current schema. While it is null, validateAndMark only
	 * checks well-formedness.
	 */
	public Validator validator;
	/**
	 * Created on first request in getAdapter and refreshed after each save.
	 */
	public XmlContentOutlinePage outlinePage;
	/**
	 * Time in milliseconds of the last typing-triggered validation. It starts at construction
	 * time, so edits in the first three seconds do not validate.
	 */
	private long counter;
	/**
	 * The getXSDFile method returns this path only while the file exists, so callers see null for
	 * a missing default.
	 */
	public String xdsfile = "/opt/vmware/VTAF/Framework/Common/VTAF.xsd";
	private XMLConfiguration xmlConfig;

	public static final String EDITOR_CONTEXT = "com.vmware.vide.vxmleditor.context";

	public static final String RULER_CONTEXT = "com.vmware.vide.vxmleditor.context.ruler";

	/**
	 * Builds the configuration before calling setDocumentProvider and initiateXSDSchemas. When the
	 * default schema is absent, the configuration gets null and no validator is built.
	 */
	public XMLEditor() {
		super();
		colorManager = new ColorManager();
		this.xmlConfig = new XMLConfiguration(this.colorManager);
		this.xmlConfig.setXSDFile(getXSDFile());
		setSourceViewerConfiguration(this.xmlConfig);
		setDocumentProvider(new XMLDocumentProvider());
		initiateXSDSchemas();
		counter = System.currentTimeMillis();
		try {
			parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	public XMLEditor(String xsdPath) {
		super();
		// This call runs while xmlConfig is still null, so it skips its configuration update. The
		// configuration is set a few lines below instead.
		setXSDFile(xsdPath);
		colorManager = new ColorManager();
		this.xmlConfig = new XMLConfiguration(colorManager);
		this.xmlConfig.setXSDFile(getXSDFile());
		setSourceViewerConfiguration(this.xmlConfig);
		setDocumentProvider(new XMLDocumentProvider());
		initiateXSDSchemas();
		try {
			parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		counter = System.currentTimeMillis();
	}

	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		super.doSave(progressMonitor);
		validateAndMark();
		if (outlinePage != null)
			outlinePage.update();
	}

	/**
	 * This method is used to get the source viewer
	 * 
	 * @return Source viewer
	 */
	public ISourceViewer getEditorSourceViewer() {
		return getSourceViewer();
	}

	@Override
	protected void createActions() {
		super.createActions();
		// Every text change reaches this listener, and the counter check thins the calls out.
		getSourceViewer().addTextListener(new ITextListener() {
			public void textChanged(TextEvent event) {
				// Revalidate while typing, at most once every 3 seconds
				long currentime = System.currentTimeMillis();
				// Example: with counter at 10000, an edit at 12500 gives 2500 and is skipped. An
				// edit at 13001 validates and moves counter to 13001.
				if (currentime - counter > 3000) {
					validateAndMark();
					counter = currentime;
				}
			}
		});
	}

	@Override
	public void dispose() {
		colorManager.dispose();
		super.dispose();
	}

	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		IResource ires = input.getAdapter(IResource.class);
		// Inputs that don't adapt to an existing workspace resource are not parsed.
		if (ires == null || !ires.exists())
			return;
		String XMLContent = readFileContent(ires.getLocation().toOSString());
		if (parser == null)
			return;
		MarkingErrorHandler myErrorHandler = new MarkingErrorHandler(ires,
				XMLContent);
		String originalPath = System.getProperty("user.dir");
		try {
			String newpath = ires.getLocation().toFile().getParent();
			// The DOCTYPE path below is built from user.dir. Example: file /p/a/x.xml with system
			// ID s.xsd gives /p/a/s.xsd.
			System.setProperty("user.dir", newpath);
			parser.setErrorHandler(myErrorHandler);
			parser.setEntityResolver(new myEntityResolver());
			Document document = parser.parse(new ByteArrayInputStream(XMLContent
					.getBytes()));
			DocumentType doctype = document.getDoctype();
			if (doctype != null && doctype.getSystemId() != null) {
				File dtdPath = new File(System.getProperty("user.dir"),
						doctype.getSystemId());
				setXSDFile(dtdPath.getAbsolutePath());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			System.setProperty("user.dir",originalPath);
		}
	}

	/**
	 * Compiles the file named by getXSDFile into a new validator. When that returns null, the File
	 * constructor throws, the exception is swallowed, and the previous validator remains.
	 */
	public void initiateXSDSchemas() {
				try {
			SchemaFactory schemaFactory = SchemaFactory
					.newInstance("http://www.w3.org/2001/XMLSchema");
			XSDErrorHandler xsderrorHandler = new XSDErrorHandler();
			schemaFactory.setErrorHandler(xsderrorHandler);

				Schema schemaXSD = schemaFactory
						.newSchema(new File(getXSDFile()));

				this.validator = schemaXSD.newValidator();

		} catch (Exception e) {

		}

	}

	/**
	 * Validates the live document text, unsaved edits included. It removes old problem markers,
	 * parses, may switch schema, and then schema-validates the parsed DOM with the same handler.
	 */
	protected void validateAndMark() {
		IResource resource = getEditorInput().getAdapter(
				IResource.class);
		if (resource == null)
			return;
		ISourceViewer sv = getSourceViewer();
		if (sv == null)
			return;
		IDocument dv = sv.getDocument();
		if (dv == null)
			return;
		if (parser == null)
			return;
		String s = dv.get();
		MarkingErrorHandler myErrorHandler = new MarkingErrorHandler(resource, s);
		try {
			// Passing true with DEPTH_INFINITE also removes marker subtypes and markers on child
			// resources, so stale errors don't survive the pass.
			resource.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
		String originalPath = System.getProperty("user.dir");
		try {
			String newpath = resource.getLocation().toFile().getParent();
			System.setProperty("user.dir", newpath);
			parser.setErrorHandler(myErrorHandler);
			parser.setEntityResolver(new myEntityResolver());
			Document document = this.parser.parse(new InputSource(new StringReader(s)));
			DocumentType doctype = document.getDoctype();
			if (doctype != null && doctype.getSystemId() != null) {
				File dtdPath = new File(System.getProperty("user.dir"),
						doctype.getSystemId());
				// This comes before validation, so the validator already matches the document's
				// DOCTYPE.
				setXSDFile(dtdPath.getAbsolutePath());
			}
			if (this.validator != null) {
				this.validator.setErrorHandler(myErrorHandler);
				this.validator.validate(new DOMSource(document));
			}
		} catch (SAXException saxe) {
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		finally{
			System.setProperty("user.dir",originalPath);
		}
	}

	/**
	 * This method is used to check what property is asked by calling object and
	 * return it
	 * 
	 * @param required
	 *            required property
	 * @return Object of required property
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class required) {
		/*
		 * The outline page is created lazily here; any other adapter request
		 * is passed on to the superclass
		 */
		if (IContentOutlinePage.class.equals(required)) {
			if (outlinePage == null) {
				outlinePage = new XmlContentOutlinePage(getDocumentProvider(),
						this);
				// Without an input yet, createControl later takes it from the editor itself.
				if (getEditorInput() != null) {
					outlinePage.setInput(getEditorInput());
				}
			}
			return outlinePage;
		}
		return super.getAdapter(required);
	}

	/**
	 * This method returns the XSD file path if that file exists
	 * 
	 * @return File name, or null if it does not exist
	 */
	public String getXSDFile() {
		if (this.xdsfile != null && (new File(this.xdsfile).exists()))
			return this.xdsfile;
		else
			return null;
	}

	/**
	 * This method set the xsd file and configures Validator
	 * 
	 * @param filename
	 *            Name of the file which is to be included
	 */
	public void setXSDFile(String filename) {
		// Null is ignored, and the validator is rebuilt only when the path actually changes.
		if (filename != null && !xdsfile.equals(filename)) {
			this.xdsfile = filename;
			initiateXSDSchemas();
		}
		if (this.xmlConfig != null && (!filename.equals(this.xmlConfig.getXSDFile()))) {
			// Passes getXSDFile rather than filename, so the configuration receives null when the
			// new file doesn't exist.
			this.xmlConfig.setXSDFile(getXSDFile());
		}
	}

	/**
	 * Reads line by line and joins the lines with \n, adding one after the last line. Example:
	 * "a\r\nb" becomes "a\nb\n". A missing file yields "".
	 */
	public String readFileContent(String path) {
		String strLine;
		StringBuilder page = new StringBuilder();
		DataInputStream in = null;
		try {
			FileInputStream fstream = new FileInputStream(path);
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while ((strLine = br.readLine()) != null) {
				page.append(strLine);
				page.append("\n");
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					// Closing the outer stream also closes the underlying FileInputStream.
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return page.toString();
	}
}
