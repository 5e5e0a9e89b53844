package com.vmware.vide.dashboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents one of multiple categories on the Dashboard page. Each category contain several ContentPanels.
 *
 * To add a new category to you Dashboards please:
 * 1) Create your own panel(s) extending ContentPanel
 * 2) Add category and category content section to plugin.xml
 * ("com.vmware.vide.dashboard.category" extension point)
 * 3) Add panel(s) to plugin.xml
 * ("com.vmware.vide.dashboard.panel" extension point)
 * 3a) Specify category="..." for each panel to associate it with a category
 * 3b) Use order="..." and ContentPanel.NOT_ORDERED parameters to specify order of the panel inside category.
 */
public class ContentCategory {

	/**
	 * Name is the key that panels refer to through their category attribute. Position is one of
	 * the layout names scored by ContentProvider; any other value sorts last.
	 */
	private String name;
	private String icon;
	private String position;
	private List<ContentPanel> panels = new ArrayList<ContentPanel>();
	private boolean closed;
	
	public ContentCategory(String name, String icon, String position)
	{
		this.name = name;
		this.icon = icon;
		this.position = position;
		this.closed = false;
	}
	
	public String getName()
	{
		return name;
	}

	public String getIcon()
	{
		return icon;
	}
	
	public String getPosition()
	{
		return position;
	}

	/**
	 * Returns the live list; ContentProvider sorts it in place.
	 */
	public List<ContentPanel> getPanels()
	{
		return panels;
	}
	
	public void addPanel(ContentPanel pan)
	{
		this.panels.add(pan);
	}
	/**
	 * Flipped by ContentProvider when a vide:close link names this category.
	 */
	public void setClosed(boolean value)
	{
		closed = value;
	}
	public boolean isClosed()
	{
		return closed;
	}
}
