/*
 * Hands out one SWT Color per RGB value, made on the calling thread's display at first request and
 * reused afterwards; dispose frees every cached colour and empties the map, so later requests
 * create fresh ones.
 */
package com.vmware.vide.vxmleditor.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Creates each colour once and disposes all of them with the editor.
 */
public class ColorManager {

	private final Map<RGB, Color> colorTable = new HashMap<RGB, Color>();

	public Color getColor(RGB rgb) {
		Color color = colorTable.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			colorTable.put(rgb, color);
		}
		return color;
	}

	public void dispose() {
		for (Color c : colorTable.values()) {
			c.dispose();
		}
		colorTable.clear();
	}
}
