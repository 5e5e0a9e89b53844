package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * LabelProvider for the table representation of the HighlightElements
 */
public class HighlightLabelProvider extends StyledCellLabelProvider {
   // ///////////////////////////////////////////
   // MEMBERS /////////////////////////////////
   private static ImageRegistry imageRegistry = new ImageRegistry();
   private final Map<RGB, Color> colorCache = new HashMap<RGB, Color>();

   // ///////////////////////////////////////////
   // CONSTRUCTORS ///////////////////////////
   static {
      // The icon paths double as registry keys and must match the strings used in getColumnImage.
      // The leading slash resolves them from the classpath root, not from the class's package.
      String warnImagePath = "/icons/checked.png"; //$NON-NLS-1$
      ImageDescriptor warnImageDescriptor =
            ImageDescriptor.createFromFile(HighlightTableViewer.class, warnImagePath);
      // The registry is static and shared by all providers. Creating it needs a Display on the
      // thread that loads this class.
      imageRegistry.put(warnImagePath, warnImageDescriptor);

      String errorImagePath = "/icons/unchecked.png"; //$NON-NLS-1$
      ImageDescriptor errorImageDescriptor =
            ImageDescriptor.createFromFile(HighlightTableViewer.class, errorImagePath);
      imageRegistry.put(errorImagePath, errorImageDescriptor);
   }

   // ///////////////////////////////////////////
   // PUBLIC METHODS //////////////////////////
   /**
    *@see org.eclipse.jface.viewers .StyledCellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
    */
   @Override
   public void update(ViewerCell cell) {
      // The table input holds only HighlightElement objects, so the cast relies on that.
      HighlightElement element = (HighlightElement) cell.getElement();
      int columnIndex = cell.getColumnIndex();

      cell.setText(getColumnText(element, columnIndex));
      cell.setImage(getColumnImage(element, columnIndex));
      cell.setBackground(getColumnColor(element, columnIndex));
      // Font and style ranges are reset on every update, so each cell is drawn as plain text in
      // the system font.
      cell.setFont(Display.getCurrent().getSystemFont());
      cell.setStyleRanges(null);

      // super.update must come after the cell is configured, because it triggers the repaint that
      // draws these settings.
      super.update(cell);
   }

   @Override
   public void dispose() {
      for (Color color : colorCache.values()) {
         color.dispose();
      }
      colorCache.clear();
      super.dispose();
   }

   // ///////////////////////////////////////////
   // PRIVATE METHODS /////////////////////////
   /**
    * Return the text of a local cell.
    * 
    *@param element the element element to paint
    *@param columnIndex the index of the current column
    *@return The text of that cell
    */
   private String getColumnText(HighlightElement element, int columnIndex) {
      // Column indexes are compared with enum ordinals. The table's column order must therefore
      // stay ENABLE, KEYWORD, COLOR.
      if (columnIndex == HighlightTableViewer.ColumnNames.KEYWORD.ordinal()) {
         return element.getKeyword();
      } else if (columnIndex == HighlightTableViewer.ColumnNames.COLOR.ordinal()) {
         // The color column shows its hex text on top of a background of that same color, e.g.
         // "#ff0000" on red.
         return HighlightUtil.colorToString(element.getColor());
      }
      return ""; //$NON-NLS-1$
   }

   /**
    * Return the image of a local cell.
    * 
    *@param element the log element to paint
    *@param columnIndex the index of the current column
    *@return The image of that cell
    */
   private Image getColumnImage(HighlightElement element, int columnIndex) {
      String key; // Key of the currently used image

      if (columnIndex == HighlightTableViewer.ColumnNames.ENABLE.ordinal()) {
         key = ""; //$NON-NLS-1$
         if (element.isEnable()) {
            key = "/icons/checked.png"; //$NON-NLS-1$
         } else {
            key = "/icons/unchecked.png"; //$NON-NLS-1$
         }
         // The ENABLE column shows only a checked or unchecked icon and no text.
         return imageRegistry.get(key);
      }
      return null;
   }

   /**
    * Return the background color of a local cell.
    * 
    *@param element the log element to paint
    *@param columnIndex the index of the current column
    *@return The background color of that cell
    */
   private Color getColumnColor(HighlightElement element, int columnIndex) {
      if (columnIndex == HighlightTableViewer.ColumnNames.COLOR.ordinal()) {
         RGB elementRGBColor = element.getColor();
         // The background previews the element's own color.
         RGB key = new RGB(elementRGBColor.red, elementRGBColor.green, elementRGBColor.blue);
         Color color = colorCache.get(key);
         if (color == null) {
            color = new Color(Display.getCurrent(), key);
            colorCache.put(key, color);
         }
         return color;
      }
      // All other columns get a white background.
      return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
   }
}
