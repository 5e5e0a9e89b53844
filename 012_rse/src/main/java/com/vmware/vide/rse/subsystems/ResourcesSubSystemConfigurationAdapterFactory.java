/*
 * Supplies the view adapter that gives the resources subsystem configuration its images. It holds
 * one adapter instance, shared by every request. The subsystem itself gets the host icon. Each
 * filter gets an icon chosen by comparing its type with the list-type constants. getAdapter
 * answers only for a ResourcesSubSystemConfiguration asked for an ISubSystemConfigurationAdapter,
 * and gives null otherwise.
 */
package com.vmware.vide.rse.subsystems;

import com.vmware.vide.rse.RSEResources;
import com.vmware.vide.rse.VIDERSEPlugin;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rse.core.filters.ISystemFilter;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;
import org.eclipse.rse.ui.view.ISubSystemConfigurationAdapter;

/**
 * Gives the resources subsystem configuration its icons in the Remote Systems view.
 */
public class ResourcesSubSystemConfigurationAdapterFactory implements IAdapterFactory {
   /**
    * Holds no state, so one instance serves every configuration object.
    */
   private final ISubSystemConfigurationAdapter adapter = new ISubSystemConfigurationAdapter() {
      public ImageDescriptor getImage(ISubSystemConfiguration configuration) {
         return VIDERSEPlugin.getDefault().getImageDescriptor(VIDERSEPlugin.ICON_ID_HOST);
      }

      public ImageDescriptor getSystemFilterImage(ISystemFilter filter) {
         String type = filter.getType();
         // Virtual machine lists, and any type not matched below, get the VM list icon.
         String id = VIDERSEPlugin.ICON_ID_VMLIST_FILTER;
         // Datastore lists share the LUN list icon.
         if (RSEResources.LUNList_FilterType.equals(type) || RSEResources.DSList_FilterType.equals(type)) {
            id = VIDERSEPlugin.ICON_ID_LUNLIST_FILTER;
         } else if (RSEResources.HBAList_FilterType.equals(type)) {
            id = VIDERSEPlugin.ICON_ID_HBALIST_FILTER;
         } else if (RSEResources.VSwitchList_FilterType.equals(type)) {
            id = VIDERSEPlugin.ICON_ID_VSLIST_FILTER;
         } else if (RSEResources.PNicList_FilterType.equals(type)) {
            id = VIDERSEPlugin.ICON_ID_NICLIST_FILTER;
         }
         return VIDERSEPlugin.getDefault().getImageDescriptor(id);
      }
   };

   /**
    * The cast is unchecked, but adapterType has just been compared with
    * ISubSystemConfigurationAdapter, which the adapter implements.
    */
   @SuppressWarnings("unchecked")
   public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
      if (adaptableObject instanceof ResourcesSubSystemConfiguration && adapterType == ISubSystemConfigurationAdapter.class) {
         return (T) adapter;
      }
      // Null tells the platform this factory has no adapter for that pair.
      return null;
   }

   public Class<?>[] getAdapterList() {
      return new Class<?>[] { ISubSystemConfigurationAdapter.class };
   }
}
