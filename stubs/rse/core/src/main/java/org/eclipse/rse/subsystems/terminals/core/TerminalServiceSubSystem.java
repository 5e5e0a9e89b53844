/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.terminals.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.SubSystem;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.services.terminals.ITerminalService;

/** A subsystem that opens terminal sessions through its terminal service. */
public class TerminalServiceSubSystem extends SubSystem {
   private final ITerminalService terminalService;

   public TerminalServiceSubSystem(IHost host, IConnectorService connectorService, ITerminalService terminalService) {
      super(host, connectorService);
      this.terminalService = terminalService;
   }

   public ITerminalService getTerminalService() {
      return terminalService;
   }

   @Override
   public void initializeSubSystem(IProgressMonitor monitor) throws SystemMessageException {
      terminalService.initService(monitor);
   }

   @Override
   public void uninitializeSubSystem(IProgressMonitor monitor) {
      terminalService.uninitService(monitor);
   }
}
