/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.subsystems.terminals.core;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.SubSystemConfiguration;
import org.eclipse.rse.services.terminals.ITerminalService;

/** Makes terminal subsystems over the terminal service of createTerminalService. */
public abstract class TerminalServiceSubSystemConfiguration extends SubSystemConfiguration {

   public abstract ITerminalService createTerminalService(IHost host);

   @Override
   public ISubSystem createSubSystemInternal(IHost host) {
      return new TerminalServiceSubSystem(host, getConnectorService(host), createTerminalService(host));
   }

   @Override
   public boolean supportsFilters() {
      return false;
   }
}
