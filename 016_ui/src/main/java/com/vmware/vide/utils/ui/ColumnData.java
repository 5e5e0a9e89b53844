/*
 * Holds one table column's header, width, visibility, description, id and sort direction as public
 * fields, plus an attached object reached only through getData and setData.
 */
package com.vmware.vide.utils.ui;

public class ColumnData {

	public String header;
	public int width;

	public enum SortDirection {
		NONE, ASCENDING, DESCENDING
	}

	public boolean visible = true;
	public String desc;
	public int id;
	private Object object;

	public ColumnData(String header, int width, boolean visible, String desc, int id) {
		super();
		this.header = header;
		this.width = width;
		this.visible = visible;
		this.desc = desc;
		this.id = id;
	}

	public Object getData() {
		return object;
	}

	public void setData(Object d) {
		this.object = d;
	}

	public SortDirection sortedType = SortDirection.NONE;
}
