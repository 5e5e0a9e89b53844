package com.vmware.vide.project.vib;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.common.EventManager;

/**
 * Responsible for managing the VIBProperty
 *
 */
public class PropertyManager extends EventManager {
   /**
    * The property set is fixed when the manager is created. The getter returns this same array, so
    * changes made by callers affect the manager.
    */
   private VIBProperty[] allproperties = VIBProperty.createAllProperties(this);

   public VIBProperty[] getAllProperties() {
      return allproperties;
   }

   /**
    * Set the VIB file info to the matched vibproperty
    *
    * @param vibinfo the VIB file info to assign
    */
   public void setInput(VIBFileInfo vibinfo) {
      // A null input is ignored and leaves every binding unchanged.
      if (vibinfo == null) {
         return;
      }
      // Every property sharing the root gets the info. If none match, nothing is bound.
      for (VIBProperty vibproperty : allproperties) {
         if (vibproperty.getRootNodeName().equals(vibinfo.getRootNodeName())) {
            vibproperty.setVIBInfo(vibinfo);
         }
      }
   }

   /**
    * Get the VIBProperty with the specified node name
    *
    * @param propertynodename the node name to look for
    * @return the matching property, or null if none matches
    */
   public VIBProperty getProperty(String propertynodename) {
      // Exact match on the full node name, for example "bulletin.platforms". The first match wins.
      for (VIBProperty property : allproperties) {
         if (property.getNodeNames().equals(propertynodename)) {
            return property;
         }
      }
      return null;
   }

   /**
    * Get the vibproperty which supports hyperlink
    *
    * @return the properties that support hyperlinks
    */
   public VIBProperty[] getHyperlinkProperties() {
      List<VIBProperty> result = new ArrayList<VIBProperty>();
      for (VIBProperty vibproperty : allproperties) {
         if (vibproperty.isHyperlinkProperty()) {
            result.add(vibproperty);
         }
      }
      // Returns an empty array, not null, when no property supports hyperlinks.
      return result.toArray(new VIBProperty[result.size()]);
   }

   public boolean hasTheRoot(String root) {
      for (VIBProperty vibproperty : allproperties) {
         if (vibproperty.getRootNodeName().equals(root)) {
            return true;
         }
      }
      return false;
   }

   /**
    * register a listener on the vibproperty changed event
    *
    * @param listener
    */
   public void addVIBPropertyListener(VIBPropertyListener listener) {
      addListenerObject(listener);
   }

   /**
    * remove the listener on the vibproperty changed event
    *
    * @param listener
    */
   public void removeVIBPropertyListener(VIBPropertyListener listener) {
      removeListenerObject(listener);
   }

   /**
    * fire a vibproperty changed event
    *
    * @param property the vibproperty which changed
    */
   public void fireVIBPropertyChanged(VIBProperty property) {
      // Each listener gets its own event object. A listener that throws stops delivery to the
      // remaining listeners.
      for (Object object : getListeners()) {
         ((VIBPropertyListener)object).changed(new VIBPropertyChangedEvent(property));
      }
   }
}
