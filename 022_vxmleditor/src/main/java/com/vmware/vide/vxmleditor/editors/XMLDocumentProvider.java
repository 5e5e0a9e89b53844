/*
 * Loads files through the standard file document provider and attaches a FastPartitioner driven by
 * XMLPartitionScanner, so each document arrives split into tag, comment, text, PI and DOCTYPE
 * partitions for the viewer configuration to colour.
 */
package com.vmware.vide.vxmleditor.editors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * File document provider whose documents are split into the partitions of
 * {@link XMLPartitionScanner}.
 */
public class XMLDocumentProvider extends FileDocumentProvider {

	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = super.createDocument(element);
		// A null document from the superclass is returned unchanged, without a partitioner.
		if (document != null) {
			IDocumentPartitioner partitioner = new FastPartitioner(new XMLPartitionScanner(),
					new String[] { XMLPartitionScanner.XML_TAG, XMLPartitionScanner.XML_COMMENT,
							XMLPartitionScanner.XML_TEXT, XMLPartitionScanner.XML_PI,
							XMLPartitionScanner.XML_DOCTYPE });
			// Connecting makes the partitioner compute partitions for the current content and
			// track later edits.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		return document;
	}
}
