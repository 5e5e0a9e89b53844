/*
 * Command handler whose execute performs no action and returns null as its result to the command
 * framework.
 */
package com.vmware.vide.wbis;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class AboutHandler extends AbstractHandler implements IHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        return null;
        
    }
}
