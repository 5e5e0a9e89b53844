/*
 * Shows the editor input as a fully expanded tree from ContentOutlineScanner. When a node is
 * selected, its path is walked label by label through the scanner's elements, and the matching
 * element's range is highlighted in the editor. The update method rebuilds the tree, and the
 * editor calls it after saving.
 */
package com.vmware.vide.vxmleditor.editors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class XmlContentOutlinePage extends ContentOutlinePage {

	/**
	 * This stays null until createControl runs.
	 */
	private TreeViewer viewer;
	private IDocumentProvider documentProvider;
	private TextEditor editorPart;

	public XmlContentOutlinePage(IDocumentProvider documentProvider,
			TextEditor editorPart) {
		super();
		this.documentProvider = documentProvider;
		this.editorPart = editorPart;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		viewer = getTreeViewer();
		if (viewer != null) {
			viewer.setContentProvider(new ContentOutlineScanner(
					this.documentProvider));
			viewer.setLabelProvider(new LabelProvider());
			viewer.addSelectionChangedListener(this);
			if (editorPart != null) {
				viewer.setInput(editorPart.getEditorInput());
				viewer.expandAll();
			}
		}
	}

	/**
	 * Before createControl this does nothing, because createControl reads the input from the
	 * editor itself.
	 */
	public void setInput(IEditorInput editorInput) {
		if (viewer != null) {
			viewer.setInput(editorInput);
		}
	}

	public void update() {
		TreeViewer viewer = getTreeViewer();
		if (viewer != null) {
			Control control = viewer.getControl();
			if (control != null && !control.isDisposed()) {
				// Redraw is switched off while the tree is re-input and expanded, then switched
				// back on.
				control.setRedraw(false);
				viewer.setInput(editorPart.getEditorInput());
				viewer.expandAll();
				control.setRedraw(true);
			}
		}
	}

	/**
	 * Returns the first element whose label matches segmentName ignoring case, so "step" matches
	 * "Step". Null if none.
	 */
	public Object getElement(String segmentName, Object[] structElement) {
		for (int i = 0; i < structElement.length; i++) {
			ContentOutlineScanner.Element element = (ContentOutlineScanner.Element) structElement[i];
			if (element.toString().equalsIgnoreCase(segmentName)) {
				return structElement[i];
			}
		}
		return null;
	}


	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event);
		ISelection selection = event.getSelection();

		if (selection.isEmpty()) {
			editorPart.resetHighlightRange();
		} else {
			TreeSelection sel = (TreeSelection) selection;
			TreePath[] s = sel.getPaths();
			Object[] StrucElements = ((ContentOutlineScanner) viewer .getContentProvider()).getrootElements();
			ContentOutlineScanner.Element myElement = null;
			// Only the first selected path is walked. At each level it looks up the segment's
			// label among the current elements and then descends into the match's children. Two
			// siblings with the same label resolve to the first.
			for (int i = 0; i < s[0].getSegmentCount(); i++) {
				myElement = (ContentOutlineScanner.Element) getElement(s[0].getSegment(i) .toString(), StrucElements);
				if (myElement != null) {
					StrucElements = ((ContentOutlineScanner) viewer
							.getContentProvider())
							.getChildren(myElement);
					if(StrucElements==null){
						System.out.println("No children found");
						// The walk stops at a leaf, and the last matched element is highlighted.
						break;
					}
				}
			}
			if(myElement==null){
				editorPart.resetHighlightRange();
			}
			else {
				try{
					editorPart.setHighlightRange(myElement.getOffset(),
							myElement.getLength(), true);
				} catch (IllegalArgumentException e){
					editorPart.resetHighlightRange();
					}
			}
		}
	}
}
