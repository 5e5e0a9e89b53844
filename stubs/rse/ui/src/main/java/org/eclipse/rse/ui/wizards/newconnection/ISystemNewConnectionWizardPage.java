/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.wizards.newconnection;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.rse.core.subsystems.ISubSystem;

/** An extra page of a new connection wizard; its values go into a subsystem of the new host. */
public interface ISystemNewConnectionWizardPage extends IWizardPage {
   boolean applyValues(ISubSystem subSystem);
}
