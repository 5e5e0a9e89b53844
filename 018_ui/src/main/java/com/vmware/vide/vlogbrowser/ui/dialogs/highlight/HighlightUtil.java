package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import org.eclipse.swt.graphics.RGB;

/**
 * Class containing some utilities for working with keywords.
 */
public class HighlightUtil {

   /**
    * Transform a hexadecimal color string ("#FFFFFF") in to an RGB element
    */
   public static RGB stringToColor(String stringColor) {
      // Expects "#rrggbb" with either case of hex digit, e.g. "#1a2B3c" gives 26, 43, 60.
      int red = Integer.parseInt(stringColor.substring(1, 3), 16);
      int green = Integer.parseInt(stringColor.substring(3, 5), 16);
      int blue = Integer.parseInt(stringColor.substring(5, 7), 16);

      return new RGB(red, green, blue);
   }

   /**
    * Transform an RGB color element into a string
    */
   public static String colorToString(RGB color) {
      String red = Integer.toHexString(color.red);
      String green = Integer.toHexString(color.green);
      String blue = Integer.toHexString(color.blue);

      // Pads single hex digits to two, e.g. RGB(10, 200, 255) gives "#0ac8ff".
      red = color.red > 15 ? red : "0" + red; //$NON-NLS-1$
      green = color.green > 15 ? green : "0" + green; //$NON-NLS-1$
      blue = color.blue > 15 ? blue : "0" + blue; //$NON-NLS-1$

      return ("#" + red + green + blue).toLowerCase(); //$NON-NLS-1$
   }
}
