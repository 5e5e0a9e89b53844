package com.vmware.vide.vxmleditor.model;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * @brief This class defines a XML node label provider for JFace.<p>
 * 
 * <li> getText()  returns the text of the input XML node to String.
 * <li> getImage() returns the JFace image of the input XML node to SWT Image.
 */
public class XMLLabelProvider extends LabelProvider {
   
   public String getText(Object element) {
      if(element instanceof XMLNode) {
         String text = ((XMLNode)element).getText();
         return text.trim();
      }
      
      return element.toString();
   }
   
   public Image getImage(Object element) {
      if(element instanceof XMLNode)
         return ((XMLNode)element).getImage();
      
      return null;
   }
}
