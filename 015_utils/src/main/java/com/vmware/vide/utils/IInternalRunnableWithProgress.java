/*
 * Declares one callback that does work while reporting progress through an Eclipse progress
 * monitor.
 */
package com.vmware.vide.utils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IInternalRunnableWithProgress {
    void run(IProgressMonitor monitor) throws InvocationTargetException,
    InterruptedException;
}
