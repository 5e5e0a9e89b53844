/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.view;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rse.core.filters.ISystemFilter;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;

/** UI of a subsystem configuration: the icons of its subsystems and filters. */
public interface ISubSystemConfigurationAdapter {
   ImageDescriptor getImage(ISubSystemConfiguration configuration);

   ImageDescriptor getSystemFilterImage(ISystemFilter filter);
}
