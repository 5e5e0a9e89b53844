package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

/**
 * Interface that contains some method that may be implemented by views listening changes within a
 * HighlightElementList.
 */
public interface IHighlightListViewer {
   
   /**
    * Called after the element has been appended to the list.
    */
   public void addHighlightElement(HighlightElement element);
   
   /**
    * Called after the element has been removed from the list.
    */
   public void removeHighlightElement(HighlightElement element);
   
   /**
    * Called after the element was changed in place; list membership is unchanged.
    */
   public void updateHighlightElement(HighlightElement element);

}
