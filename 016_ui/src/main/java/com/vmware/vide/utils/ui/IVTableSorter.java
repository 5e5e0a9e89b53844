/*
 * Callback that sorts a tree by a column, given ColumnData.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.swt.widgets.TreeColumn;

public interface IVTableSorter {
	public void sort(TreeColumn column, ColumnData sortOrder);
}
