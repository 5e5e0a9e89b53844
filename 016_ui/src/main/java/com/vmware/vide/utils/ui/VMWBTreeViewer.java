/*
 * Extends a JFace tree viewer with columns described by ColumnData records, whose widths and
 * visibility can be restored from and saved to a preference store. The store keys are built from
 * the view id, a tag and the column index. createColumns must run first, since it fills columns,
 * store and viewId, which setVisibleColumn, saveState and the sort methods read. Each tree column
 * carries its ColumnData under a data key, so listeners and sort updates can get back to it.
 * Header clicks go to the caller's sorter, and updateSortDirection and resetColumnSortDirection
 * keep the arrow image on at most one column.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;

public class VMWBTreeViewer extends TreeViewer {
	/**
	 * Smallest width in pixels that a visible column keeps after a resize; hidden columns are
	 * exempt, so they can stay at zero.
	 */
	private static final int MINIMUM_COLUMN_WIDTH = 5;	
	private static final String VISUAL_DATA_KEY = "visualdata";
	
	public static final String TAG_COLUMN_WIDTH = "column_width";
	public static final String TAG_COLUMN_VISIBLE = "column_visible";
	public static final String TAG_VIEW_STATE_STORED = "view_state_stored";
	public static final String TAG_SAVED = "saved";

	/**
	 * One entry per tree column, in creation order. Widths start in characters and are replaced by
	 * pixel widths once createColumns has built the columns.
	 */
	protected ColumnData[] columns;
	/**
	 * Selects whether getColumnWidth converts ColumnData.width from characters or uses it as
	 * pixels.
	 */
	protected boolean useCharsWidth;
	protected IPreferenceStore store;
	protected String viewId;

	public VMWBTreeViewer(Composite parent) {
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
	}
	
	public VMWBTreeViewer(Composite parent, boolean isVirtual) {
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI
				| (isVirtual?SWT.VIRTUAL:SWT.NONE));
	}

	/**
	 * Saved values, when the store has them, replace the caller's widths and visibility. A saved
	 * width is in pixels, so character conversion is switched off for it. Example: with no saved
	 * state a width of 20 is converted from 20 characters to pixels using the parent's font; with
	 * saved state a stored 140 is used as 140 pixels.
	 */
	public void createColumns(ColumnData[] columnData, String viewId, IPreferenceStore store, final IVTableSorter sorter) {
		this.store = store;
		this.viewId = viewId;

		this.columns = columnData;
		setUseCharsWidth(true);
		// Saved state is read only when the store holds a non-empty string under viewId plus
		// TAG_VIEW_STATE_STORED. Per-column keys append the index, so column 0's width is under
		// viewId + "column_width" + 0.
		if (store != null && !store.getString(viewId + TAG_VIEW_STATE_STORED).isEmpty()) {
			for (int i = 0; i < columnData.length; i++) {
				this.columns[i].visible = store.getBoolean(viewId + TAG_COLUMN_VISIBLE + i);
				this.columns[i].width = store.getInt(viewId + TAG_COLUMN_WIDTH + i);
			}
			setUseCharsWidth(false);
		}
		PixelConverter converter = new PixelConverter(getTree()
				.getParent());
		for (ColumnData data : columns) {
			TreeViewerColumn tvc = new TreeViewerColumn(this,
					SWT.NONE);
			tvc.getColumn().setText(data.header);
			tvc.getColumn().setToolTipText(data.desc);
			tvc.getColumn().setMoveable(true);
			tvc.getColumn().setData(VISUAL_DATA_KEY, data);
			int pixwidth = getColumnWidth(data, converter);
			tvc.getColumn().setWidth(pixwidth);
			// Writing back the pixel width, and switching character mode off at the end, keeps
			// later getColumnWidth calls from converting a value that is already in pixels.
			data.width = pixwidth;
			
			tvc.getColumn().addControlListener(new ControlListener() {
				@Override
				public void controlMoved(ControlEvent e) { }
				
				@Override
				public void controlResized(ControlEvent e) {
					TreeColumn col = (TreeColumn)e.getSource();
					ColumnData data = (ColumnData) col.getData(VISUAL_DATA_KEY);
					// A visible column dragged below the minimum is widened back to it, while a
					// column hidden at width 0 is left alone.
					if (col.getWidth() < MINIMUM_COLUMN_WIDTH && data.visible)
						col.setWidth(MINIMUM_COLUMN_WIDTH);
				}
			});

			tvc.getColumn().addSelectionListener(new SelectionAdapter() {
			    public void widgetSelected(SelectionEvent e) {
					TreeColumn col = (TreeColumn)e.getSource();
					ColumnData data = (ColumnData) col.getData(VISUAL_DATA_KEY);

					// The sorter receives the clicked column and its ColumnData.
					sorter.sort(col, data);
			    }
			});

			tvc.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					// Only String elements get text; any other element gets none.
					if (element instanceof String) {
						return (String) element;
					}
					return null;
				}
			});
			
			// Every column gets editing support that reports no element as editable and supplies
			// no editor or value.
			tvc.setEditingSupport(new EditingSupport(this) {
				@Override
				protected CellEditor getCellEditor(Object element) {
					return null;
				}
				
				@Override
				protected boolean canEdit(Object element) {
					return false;
				}
				
				@Override
				protected Object getValue(Object element) {
					return null;
				}
				
				@Override
				protected void setValue(Object element, Object value) { }
			});
		}
		setUseCharsWidth(false);
	}

	/**
	 * Installs a focus-cell manager, the activation rules and a listener. Call it after the
	 * columns exist, so that the activated cell's column index resolves to a tree column.
	 */
	public void setColumnViewStrategies() {
		TreeViewerFocusCellManager focusCellManager = new TreeViewerFocusCellManager(this, 
				new FocusCellOwnerDrawHighlighter(this));

		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(
				this) {
			@Override
			protected boolean isEditorActivationEvent(
					ColumnViewerEditorActivationEvent event) {
				// Event types 2, 4 and 5 always activate an editor, and type 1 does so only when
				// the key pressed is the carriage return key. Every other type is refused.
				switch (event.eventType) {
				case 1:
					if (event.keyCode == SWT.CR)
						return true;
					break;
				case 2:
					return true;
				case 4:
					return true;
				case 5:
					return true;
				}
				return false;
			}
		};

		// tabbing and keyboard activation flags
		TreeViewerEditor.create(this, focusCellManager, actSupport, 58);

		getColumnViewerEditor().addEditorActivationListener(
				new ColumnViewerEditorActivationListener() {

					@Override
					public void beforeEditorActivated(
							ColumnViewerEditorActivationEvent event) {
					}

					@Override
					public void afterEditorActivated(
							ColumnViewerEditorActivationEvent event) {
						ViewerCell cell = (ViewerCell) event.getSource();
						// Scrolls the tree horizontally so that the column of the cell being
						// edited is in view.
						getTree().showColumn(getTree().getColumn(cell.getColumnIndex()));
					}

					@Override
					public void beforeEditorDeactivated(
							ColumnViewerEditorDeactivationEvent event) {
					}

					@Override
					public void afterEditorDeactivated(
							ColumnViewerEditorDeactivationEvent event) {
					}
				});
	}

	/**
	 * index counts columns in creation order, which matches the columns array. All columns are
	 * resized: a hidden one gets width 0, and a visible one gets its recorded ColumnData width,
	 * which is in pixels once createColumns has finished.
	 */
	public void setVisibleColumn(int index, boolean visible) {
		this.columns[index].visible = visible;
		PixelConverter converter = new PixelConverter(getTree()
				.getParent());
		for (TreeColumn col : getTree().getColumns()) {
			ColumnData d = (ColumnData) col.getData(VISUAL_DATA_KEY);
			
			int pixwidth = getColumnWidth(d, converter);
			col.setWidth(pixwidth);
		}
	}
	
	/**
	 * Returns 0 for a hidden column. Otherwise it returns data.width as pixels, or converts it
	 * from characters while useCharsWidth is true.
	 */
	protected int getColumnWidth(ColumnData data, PixelConverter converter) {
		int pixwidth = 0;
		if (data.visible) {
			if (isUseCharsWidth())
				pixwidth = converter.convertWidthInCharsToPixels(data.width);
			else
				pixwidth = data.width;
		}
		return pixwidth;
	}

	/**
	 * Marks the given column with the direction and its arrow image, and clears every other column
	 * to NONE with no image. Any direction other than ASCENDING shows the descending image.
	 */
	public void updateSortDirection(TreeColumn column, ColumnData data, ColumnData.SortDirection direction) {
		data.sortedType = direction;
		for (TreeColumn col : getTree().getColumns()) {
			if (column == col) {
				if (direction == ColumnData.SortDirection.ASCENDING) {
					col.setImage(UIUtilsImages.getAscendingImage());
				} else {					
					col.setImage(UIUtilsImages.getDescendingImage());
				}
			} else {
				ColumnData d = (ColumnData) col.getData(VISUAL_DATA_KEY);
				d.sortedType = ColumnData.SortDirection.NONE;
				col.setImage(null);
			}
		}
	}

	/**
	 * Clears the sort direction and the arrow image of every column.
	 */
	public void resetColumnSortDirection() {
		for (TreeColumn col : getTree().getColumns()) {
			ColumnData d = (ColumnData) col.getData(VISUAL_DATA_KEY);
			d.sortedType = ColumnData.SortDirection.NONE;
			col.setImage(null);
		}
	}

	/**
	 * Does nothing without a store. Visibility comes from the columns array and width from the
	 * live tree column at the same index, so a hidden column is saved as width 0 and restored
	 * hidden.
	 */
	public void saveState() {
		if (store == null)
			return;
		
		TreeColumn[] cols = getTree().getColumns();
		for (int i = 0; i < columns.length; i++) {
			store.setValue(viewId + TAG_COLUMN_VISIBLE + i, columns[i].visible);
			store.setValue(viewId + TAG_COLUMN_WIDTH + i, cols[i].getWidth());
		}
	}

	public void setUseCharsWidth(boolean useChars) {
		this.useCharsWidth = useChars;
	}

	public boolean isUseCharsWidth() {
		return useCharsWidth;
	}
}
