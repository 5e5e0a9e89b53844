/*
 * Sets up the XML source viewer. Each partition type from XMLPartitionScanner gets a
 * damager/repairer pair built on a rule scanner, whose colours come from the shared ColorManager.
 * One content-assist processor serves every configured type, and only tag partitions get a
 * formatting strategy. setXSDFile may run before or after getContentAssistant: the processor is
 * built from the current xsdFile, and later changes are pushed into it.
 */
package com.vmware.vide.vxmleditor.editors;

import com.vmware.vide.vxmleditor.Activator;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.ContentFormatter;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Source viewer set-up of the XML editor: colouring per partition, content assist from the
 * schema and the tag formatter.
 */
public class XMLConfiguration extends TextSourceViewerConfiguration {

	private final ColorManager colorManager;
	private String xsdFile;
	/**
	 * Null until getContentAssistant runs; it is kept so that setXSDFile can redirect the
	 * processor already in use.
	 */
	private TagContentAssistProcessor assistProcessor;

	public XMLConfiguration(ColorManager colorManager) {
		super(EditorsUI.getPreferenceStore());
		this.colorManager = colorManager;
	}

	public String getXSDFile() {
		return xsdFile;
	}

	/**
	 * Content assist reads the new schema on its next request.
	 */
	public void setXSDFile(String xsdFile) {
		this.xsdFile = xsdFile;
		if (assistProcessor != null) {
			assistProcessor.setSchemafile(xsdFile);
			assistProcessor.XMLschema = null;
		}
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// The default type plus the five XML partition types; getContentAssistant registers its
		// processor for each entry, so a type added here also gets assist.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE, XMLPartitionScanner.XML_COMMENT,
				XMLPartitionScanner.XML_TAG, XMLPartitionScanner.XML_TEXT, XMLPartitionScanner.XML_PI,
				XMLPartitionScanner.XML_DOCTYPE };
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();

		XMLTagScanner tagScanner = new XMLTagScanner(colorManager);
		// Characters in a tag partition that no rule of the tag scanner matches take the TAG
		// colour.
		tagScanner.setDefaultReturnToken(token(Activator.TAG));
		add(reconciler, tagScanner, XMLPartitionScanner.XML_TAG);

		XMLScanner scanner = new XMLScanner(colorManager);
		scanner.setDefaultReturnToken(token(Activator.DEFAULT));
		add(reconciler, scanner, IDocument.DEFAULT_CONTENT_TYPE);
		// Default-content and text partitions each get their own damager/repairer, but both wrap
		// this one scanner and so share its rules and colours.
		add(reconciler, scanner, XMLPartitionScanner.XML_TEXT);

		// Comments, processing instructions and DOCTYPE have no rules, so the whole partition
		// takes a single colour; PI and DOCTYPE share PROC_INSTR.
		add(reconciler, plain(Activator.XML_COMMENT), XMLPartitionScanner.XML_COMMENT);
		add(reconciler, plain(Activator.PROC_INSTR), XMLPartitionScanner.XML_PI);
		add(reconciler, plain(Activator.PROC_INSTR), XMLPartitionScanner.XML_DOCTYPE);
		return reconciler;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// A new processor on each call replaces the one setXSDFile updates; it starts from the
		// schema path known at this moment.
		assistProcessor = new TagContentAssistProcessor(xsdFile);
		for (String type : getConfiguredContentTypes(sourceViewer)) {
			assistant.setContentAssistProcessor(assistProcessor, type);
		}
		assistant.enableAutoActivation(true);
		// Proposals pop up 500 ms after auto-activation is triggered.
		assistant.setAutoActivationDelay(500);
		return assistant;
	}

	@Override
	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		ContentFormatter formatter = new ContentFormatter();
		// Only tag partitions are given a strategy, so formatting leaves the other partitions as
		// they are.
		formatter.setFormattingStrategy(new VXMLFormattingStrategy(), XMLPartitionScanner.XML_TAG);
		return formatter;
	}

	private Token token(RGB rgb) {
		// Every token takes its colour from the shared manager, so each RGB is created once and is
		// freed by the manager's dispose.
		return new Token(new TextAttribute(colorManager.getColor(rgb)));
	}

	private RuleBasedScanner plain(RGB rgb) {
		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setDefaultReturnToken(token(rgb));
		return scanner;
	}

	private static void add(PresentationReconciler reconciler, RuleBasedScanner scanner,
			String type) {
		// One object serves as both damager and repairer for the type, so the damaged region and
		// the recolouring come from the same scanner.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, type);
		reconciler.setRepairer(dr, type);
	}
}
