/*
 * Keeps a combo's past entries in a preference store under historyId + ".elements" and historyId +
 * ".last". The constructor loads the list and restores the last text; updateHistory and setText
 * put new text at the top; saveHistory, also run by dispose, writes the list back while the combo
 * is alive.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboWithHistory {

	String historyId;
	IPreferenceStore store;
	Combo combo;

	public ComboWithHistory(Composite parent, IPreferenceStore store, String historyId) {
		combo = new Combo(parent, SWT.NONE);

		this.store = store;
		this.historyId = historyId;

		String history = store.getString(historyId + ".elements");
		if ((history == null) || (history.isEmpty())) {
			return;
		}

		// Stored items are joined with backspace characters, so an item that holds one comes back
		// as two; empty pieces are skipped.
		String[] elements = history.split("\b");
		for (String e : elements) {
			if (!e.isEmpty()) {
				combo.add(e);
			}
		}

		String last = store.getString(historyId + ".last");
		if ((last != null) && (!last.isEmpty())) {
			combo.setText(last);
		} else {
			if (elements.length > 0) {
				combo.setText(elements[0]);
			}
		}
	}

	public void dispose() {
		saveHistory();
	}

	protected void updateHistory() {
		String s = combo.getText();
		if (s.trim().isEmpty()) {
			return;
		}
		int index = findInHistory(combo.getText());
		// Text already in the list keeps its place; only new text goes in at index 0, and ".last"
		// is updated either way.
		if (index < 0) {
			combo.add(s, 0);
		}
		store.setValue(historyId + ".last", s);
	}

	public int findInHistory(String s) {
		int count = combo.getItemCount();
		for (int i = 0; i < count; i++) {
			if (combo.getItem(i).equals(s)) {
				return i;
			}
		}
		return -1;
	}

	public void saveHistory() {
		// A disposed combo can no longer be read, so nothing is saved.
		if (combo.isDisposed()) {
			return;
		}

		// Store history of the combo
		int count = combo.getItemCount();

		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (int i = 0; i < count; i++) {
			sb.append(sep);
			sb.append(combo.getItem(i));
			sep = "\b"; // Backspace is used as the item separator
		}
		// An empty list writes nothing, leaving the earlier stored history and last text in place.
		if (sb.length() > 0) {
			store.setValue(historyId + ".elements", sb.toString());
			store.setValue(historyId + ".last", combo.getText());
		}
	}

	public Combo getCombo() {
		return combo;
	}

	public String getText() {
		return combo.getText();
	}

	public void setText(String text) {
		combo.setText(text);

		if (findInHistory(text) < 0) {
			combo.add(text, 0);
		}
	}

	public void setLayoutData(GridData gd) {
		combo.setLayoutData(gd);
	}
}
