/*
 * Holds the ordered highlight entries and pushes each add, remove and change to every registered
 * IHighlightListViewer. Elements keep insertion order, while listeners have no fixed order.
 */
package com.vmware.vide.vlogbrowser.ui.dialogs.highlight;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.RGB;

/**
 * Container of all the Highlight keyword elements.
 */
public class HighlightElementList {
   // ///////////////////////////////////////////
   // MEMBERS /////////////////////////////////
   private List<HighlightElement> elements = new ArrayList<HighlightElement>();
   /**
    * In a set, a viewer registered twice is still called only once per event.
    */
   private Set<IHighlightListViewer> changeListeners = new HashSet<IHighlightListViewer>();

   // ///////////////////////////////////////////
   // PUSBLIC METHODS /////////////////////////
   /**
    * Creates empty element within the list.
    */
   public HighlightElement createElement() {
      // Field values are whatever HighlightElement's no-argument constructor sets.
      HighlightElement highlightElement = new HighlightElement();
      // Listeners run after the element is already in the list.
      addElement(highlightElement);

      return highlightElement;
   }

   /**
    * Creates an element with the given values within the list.
    */
   public void createElement(boolean enable, String keyword, RGB color) {
      // When the loader builds a fresh list, no listener is registered yet, so only the list
      // grows.
      HighlightElement highlightElement = new HighlightElement(enable, keyword, color);
      addElement(highlightElement);
   }

   /**
    * Adds an element to the list and notifies the listeners.
    */
   public void addElement(HighlightElement highlightElement) {
      // Duplicates are allowed; each element is appended at the end.
      elements.add(highlightElement);

      Iterator<IHighlightListViewer> iterator = changeListeners.iterator();
      while (iterator.hasNext()) {
         IHighlightListViewer highlightListViewer = iterator.next();
         highlightListViewer.addHighlightElement(highlightElement);
      }
   }

   /**
    * Removes an element from the list.
    */
   public void removeElement(HighlightElement element) {
      // Only the first equal occurrence is removed. Listeners are notified even if the element was
      // not in the list.
      elements.remove(element);

      Iterator<IHighlightListViewer> iterator = changeListeners.iterator();
      while (iterator.hasNext()) {
         IHighlightListViewer viewer = iterator.next();
         viewer.removeHighlightElement(element);
      }
   }

   /**
    * Signals which element was changed.
    */
   public void elementChanged(HighlightElement element) {
      // The list itself does not change; the caller has already changed the element's fields.
      Iterator<IHighlightListViewer> iterator = changeListeners.iterator();
      while (iterator.hasNext()) {
         IHighlightListViewer viewer = iterator.next();
         viewer.updateHighlightElement(element);
      }
   }

   // ///////////////////////////////////////////
   // PUSBLIC METHODS ///////////////////////
   public void removeChangeListener(IHighlightListViewer viewer) {
      changeListeners.remove(viewer);
   }

   public void addChangeListener(IHighlightListViewer viewer) {
      changeListeners.add(viewer);
   }

   /**
    * This is the live list, not a copy, so changes made through it reach no listener.
    */
   public List<HighlightElement> getElements() {
      return elements;
   }

   public HighlightElement getLastElement() {
      // An empty list gives null. The remove handler relies on this: removing the only row leads
      // to setSelection(null), which clears the selection.
      if (!elements.isEmpty()) {
         return elements.get(elements.size() - 1);
      } else {
         return null;
      }
   }
}
