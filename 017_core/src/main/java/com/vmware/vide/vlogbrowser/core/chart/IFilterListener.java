/*
 * Callback interface whose single method receives an IFilteredList of the listener's element type.
 */
package com.vmware.vide.vlogbrowser.core.chart;

import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;

public interface IFilterListener<E> {
   void filterPerformed(IFilteredList<E> list);
}
