/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.terminals;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.services.IService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/** Opens terminal sessions on a remote host. */
public interface ITerminalService extends IService {
   /**
    * Starts a session: an interactive shell when commandToRun is null, else that command. ptyType
    * null means no pseudo terminal.
    */
   ITerminalShell launchTerminal(String ptyType, String encoding, String[] environment,
                                 String initialWorkingDirectory, String commandToRun, IProgressMonitor monitor)
      throws SystemMessageException;
}
