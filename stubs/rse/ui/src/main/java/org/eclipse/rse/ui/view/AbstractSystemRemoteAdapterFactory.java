/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.view;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.views.properties.IPropertySource;

/** Base class of the factories that give remote objects their view adapters. */
public abstract class AbstractSystemRemoteAdapterFactory implements IAdapterFactory {

   public Class<?>[] getAdapterList() {
      return new Class<?>[] { ISystemViewElementAdapter.class, ISystemRemoteElementAdapter.class, IPropertySource.class };
   }
}
