package com.vmware.vide.vlogbrowser.core.model.util;

/**
 * Decides which elements of a filtered list are shown.
 */
public interface IFilter<E> {
   /**
    * @param element an element of the unfiltered list
    * @param index its index in the unfiltered list
    * @return true to show the element
    */
   boolean accept(E element, int index);
}
