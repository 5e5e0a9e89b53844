/*
 * Renders each log table cell. The text is the item's parsed field for the column, column 0 gets
 * an info or warning icon, and the background alternates by group id. update then overlays style
 * ranges on the cell text: the search key in yellow, and each highlight keyword in its own colour,
 * with matches located by searchHitsToArray. Keyword colours are created lazily, cached per RGB
 * and released in dispose. The row colours and icons are static and shared by all providers.
 */
package com.vmware.vide.vlogbrowser.ui.tableviewer;

import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.parser.LogFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * This class handles providing cell images, text, and colors to the TableViewer
 * 
 */
public class LogItemLabelProvider extends StyledCellLabelProvider {
	private String searchKey;

	private Color highlightColor;

	/**
	 * Maps each keyword to its highlight colour; null or empty turns keyword highlighting off.
	 */
	private Map<String, RGB> mapHighlightKeywords = null;

	/**
	 * Colours created from keyword RGB values, owned by this provider and disposed in dispose.
	 */
	private final Map<RGB, Color> keywordColors = new HashMap<RGB, Color>();

	private static Display DISPLAY = Display.getDefault();

	/**
	 * Built once at class load from the default display's system icons, scaled to 16x16 pixels.
	 */
	private static final Image INFO_IMAGE = new Image(DISPLAY, DISPLAY
			.getSystemImage(SWT.ICON_INFORMATION).getImageData()
			.scaledTo(16, 16));

	private static final Image WARN_IMAGE = new Image(DISPLAY, DISPLAY
			.getSystemImage(SWT.ICON_WARNING).getImageData().scaledTo(16, 16));
	/**
	 * These are static and shared by all providers; they are created once.
	 */
	private static Color oddBackground;
	private static Color evenBackground;
	protected LogFormat logFormat;
	
	
	/**
	 * Display.getCurrent() is null off the UI thread, so providers must be constructed on the UI
	 * thread.
	 */
	public LogItemLabelProvider(LogFormat logFormat) {
		this.logFormat = logFormat;
		highlightColor = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);
		
		// The odd-row colour is shared by all instances and is recreated only if it is missing or
		// has been disposed.
		if (oddBackground == null || oddBackground.isDisposed()) {
			oddBackground = new Color(Display.getCurrent(), 197, 255,
					196);
		}
		evenBackground = Display.getCurrent().getSystemColor(
				SWT.COLOR_WHITE);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
		// Only the cached keyword colours are freed here; the static row colour and icons are left
		// alone.
		for (Color color : keywordColors.values()) {
			color.dispose();
		}
		keywordColors.clear();
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			// Default all rows to an info image; if the log has any
			// special lines, then put warning image
			try {
				// A non-empty extra part of the entry selects the warning icon. An IOException
				// falls through to no image.
				if (((LogItem) element).getLogExtra(logFormat).length() > 0) {
					return WARN_IMAGE;
				}
				return INFO_IMAGE;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		try {
			// The parsed field is trimmed; if reading it throws an IOException, the cell shows an
			// empty string.
			String text = ((LogItem) element).getLogField(columnIndex, logFormat).toString();
			return text.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	public static Color getBackground(LogItem item) {
		// Odd group ids get the green tint and even ones white, e.g. group 3 is tinted and group 4
		// is white, so neighbouring groups alternate.
		return item.getGroupId() % 2 != 0 ? oddBackground : evenBackground;
	}

	@Override
	public void update(ViewerCell cell) {
		LogItem item = (LogItem) cell.getElement();
		int columnIndex = cell.getColumnIndex();

		String columnText = getColumnText(item, columnIndex);
		cell.setFont(Display.getCurrent().getSystemFont());
		cell.setText(columnText);
		cell.setImage(getColumnImage(item, columnIndex));
		cell.setBackground(getBackground(item));
		cell.setForeground(getForeground(item, columnIndex));

		// With nothing to highlight, the ranges are reset so that a cell highlighted earlier loses
		// its old styling.
		if ((searchKey == null || searchKey.length() == 0) 
				&& (mapHighlightKeywords == null || mapHighlightKeywords.size() == 0)) {
				cell.setStyleRanges(
						new ArrayList<StyleRange>().toArray(new StyleRange[0]));
		}
		
		if (searchKey != null && searchKey.length() > 0) {
			ArrayList<StyleRange> cellStyleRanges = new ArrayList<StyleRange>();

			// Coloring universal search
			addColorIntoCell(cellStyleRanges, columnText, searchKey, highlightColor);

			cell.setStyleRanges(cellStyleRanges
					.toArray(new StyleRange[cellStyleRanges.size()]));
		}
		
		// Coloring for highlight keywords
		if (mapHighlightKeywords != null && mapHighlightKeywords.size() > 0) {
			ArrayList<StyleRange> cellStyleRanges = new ArrayList<StyleRange>();

			for (Map.Entry<String, RGB> entry : mapHighlightKeywords.entrySet()) {
				String keyword = entry.getKey();
				RGB rgb = entry.getValue();
	  			Color color = getKeywordColor(rgb);
	  			
	  			addColorIntoCell(cellStyleRanges, columnText, keyword, color);
			}

			// Each block calls setStyleRanges with its own list, so when a search key and keywords
			// are both set, these keyword ranges replace the search ranges.
			cell.setStyleRanges(cellStyleRanges
					.toArray(new StyleRange[cellStyleRanges.size()]));
		}

		// The StyledCellLabelProvider base finishes the cell once its text, colours and ranges are
		// in place.
		super.update(cell);
	}
	
	private void addColorIntoCell(ArrayList<StyleRange> cellStyleRanges, String columnText, String keyword, Color color) {
		int[] searchKeyFoundAt = searchHitsToArray(columnText, keyword);
		
		// The hits come as (start, length) pairs, and each match is painted as a background
		// colour. For example, [0,5,7,5] gives two ranges, at 0 and at 7.
		for (int i = 0; i < searchKeyFoundAt.length - 1; i+= 2) {
			int start = searchKeyFoundAt[i];
			int length = searchKeyFoundAt[i+1];

			cellStyleRanges
					.add(new StyleRange(start, length, null, color));
			
		}
	}

	/**
	 * Creates an SWT colour the first time an RGB is seen and returns the cached one afterwards.
	 */
	private Color getKeywordColor(RGB rgb) {
		Color color = keywordColors.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			keywordColors.put(rgb, color);
		}
		return color;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	public void setMapHighlightKeywords(Map<String, RGB> mapHighlightKeywords) {
		this.mapHighlightKeywords = mapHighlightKeywords;
	}

	public Map<String, RGB> getMapHighlightKeywords() {
		return mapHighlightKeywords;
	}

	public String getSearchKey() {
		return searchKey;
	}
	
	public Color getForeground(Object element, int columnIndex) {
		// The date column is drawn dark red whenever the format's date delta is non-zero.
		if (columnIndex == logFormat.getDateColumnIndex() && logFormat.getDateDelta() != 0) {
			return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED);
		} else {
			return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		}
	}

    /**
     * Returns case-sensitive, non-overlapping matches as flat (start, length) pairs, and an empty
     * array for null or empty input. For example, text "error: error" with keyword "error" gives
     * [0,5,7,5].
     */
    public static int[] searchHitsToArray(String textStr, String keyword) {
    	ArrayList<Integer> searchHits = new ArrayList<Integer>();
    	
    	if (keyword == null || keyword.length() == 0
    			|| textStr == null || textStr.length() == 0)
    		return new int[0];
    	 
    	for (int i = 0; i< textStr.length();)
    	{
    		int keyStart = textStr.indexOf(keyword, i);
    		
    		if (keyStart < 0)
    			break;
    		
    		else
    		{
    			searchHits.add(keyStart);
    			searchHits.add(keyword.length());
    			
    			// Restarting after the whole match keeps hits from overlapping: "aaa" searched for
    			// "aa" yields only [0,2].
    			i = keyStart + keyword.length();
    		}
    	}
    	
    	int[] returnIntArr = new int[searchHits.size()];
    	for (int i = 0; i < searchHits.size(); i++)
    	{
    		returnIntArr[i] = searchHits.get(i);
    	}

    	return returnIntArr;
    } 	

	public Color getHighlightColor() {
		return highlightColor;
	}
}
