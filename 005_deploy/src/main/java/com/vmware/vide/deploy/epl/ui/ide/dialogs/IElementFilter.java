package com.vmware.vide.deploy.epl.ui.ide.dialogs;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface defines a element filter that filters out the input elements
 * that don't meet the criteria defined by it.  The filtering criteria are
 * provided by the plugins extending the extension point that the element
 * filter defines.
 */
public interface IElementFilter {
    /**
     * Filters the input elements provided. The filtering criteria is defined by the extensions
     * of the extension point that this element filter object defines.
     * 
     * @param elements The elements to be filtered.  Any input element that doesn't meet the 
     *                 criteria is removed from this Collection.
     * 
     * @param progressMonitor A progress monitor to report the progress of the filtering
     *                        operation. 
     * 
     * @throws InterruptedException if the filtering operation has been canceled by the user 
     *                              from an associated progress monitor.
     */
    public void filterElements(Collection elements, IProgressMonitor progressMonitor) throws InterruptedException;

    /**
     * Filters the input elements provided. The filtering criteria is defined by the extensions
     * of the extension point that this element filter object defines.
     * 
     * @param elements The elements to be filtered. This is an IN/OUT parameter.
     *                 
     * @param progressMonitor A progress monitor to report the progress of the filtering
     *                        operation. 
     * 
     * @throws InterruptedException if the filtering operation has been canceled by the user 
     *                              from an associated progress monitor.
     */
    public void filterElements(Object[] elements, IProgressMonitor progressMonitor) throws InterruptedException;
}
