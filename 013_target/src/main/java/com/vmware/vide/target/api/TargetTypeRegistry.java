/*
 * Holds the current target types and two lookup maps built from them, one keyed by id and one by
 * RSE system type id. rebuildTargetList replaces the list with a copy of its argument and then
 * rebuilds both maps, so the maps follow the latest list. The rebuild and the lookups are
 * synchronized on the registry. getTargetsFromExtensions is a static helper that gathers types
 * from factory extensions without touching this state.
 */
package com.vmware.vide.target.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetTypeRegistry {
   private static final Logger logger = LoggerFactory.getLogger(TargetTypeRegistry.class);

   // automatically synced lists from various sources
   private List<TargetType> availableTargetTypes = new ArrayList<TargetType>();

   // internal maps for faster lookups
   private Map<String, TargetType> rseSystemTypeToTargetTypeMap = new HashMap<String, TargetType>();

   /**
    * syncLookupMaps replaces both maps together; they start empty, so every lookup returns null
    * before the first rebuild.
    */
   private Map<String, TargetType> targetTypeIdToTargetTypeMap = new HashMap<String, TargetType>();

   /**
    * Construct TargetType collection from the given list.
    */
   public synchronized void rebuildTargetList(List<TargetType> configfileTargets) {
      logger.info("Reloading available targets");

      // copy the list so that later changes to the passed list don't affect this one
      availableTargetTypes = new ArrayList<TargetType>();
      availableTargetTypes.addAll(configfileTargets);

      // rebuild maps that are automatically synced from above
      syncLookupMaps();
   }

   /**
    * Query extension registry for targets requested by extension writers.
    * 
    * @return List<TargetType>
    */
   public static List<TargetType> getTargetsFromExtensions() {
      List<TargetType> targetExtensions = new ArrayList<TargetType>();

      IExtensionRegistry reg = Platform.getExtensionRegistry();
      // The class attribute of each configuration element must name an ITargetTypeFactory; every
      // type it returns is appended in extension order.
      IExtensionPoint ep = reg.getExtensionPoint("com.vmware.vide.target.api.targettypefactory");

      if (ep != null) {
         IExtension[] extensions = ep.getExtensions();
         for (IExtension ext : extensions) {
            String contributorName = ext.getContributor().getName();
            IConfigurationElement[] ce = ext.getConfigurationElements();
            for (IConfigurationElement ele : ce) {
               try {
                  Object o = ele.createExecutableExtension("class");
                  ITargetTypeFactory factory = (ITargetTypeFactory) o;
                  for (TargetType t : factory.getTargetTypes()) {
                     logger.info("Adding TargetType extension contributor={} id={} rseSystemType={}",
                           contributorName, t.getId(), t.getRseSystemTypeId());
                     targetExtensions.add(t);
                  }
               } catch (CoreException e1) {
                  logger.error("Unable to load equivalency check from {}", ele.getContributor()
                        .getName(), e1);
               }
            }

         }
      }
      return targetExtensions;
   }

   private void syncLookupMaps() {
      rseSystemTypeToTargetTypeMap = new HashMap<String, TargetType>();
      targetTypeIdToTargetTypeMap = new HashMap<String, TargetType>();

      for (TargetType t : availableTargetTypes) {
         String ttString = t.getRseSystemTypeId();
         // Types without an RSE system type id are left out of this map, so
         // lookupTargetTypeByRseSystemType never returns them.
         if (ttString != null) {
            rseSystemTypeToTargetTypeMap.put(t.getRseSystemTypeId(), t);
         }
         // When ids or RSE ids repeat, the later list entry overwrites the earlier one; two types
         // with id esx leave only the second in the map.
         targetTypeIdToTargetTypeMap.put(t.getId(), t);
      }
   }

   public synchronized List<TargetType> getAvailableTargetTypes() {
      // Returns the stored list itself; a rebuild swaps in a new list instead of changing this
      // one.
      return availableTargetTypes;
   }

   public synchronized TargetType lookupTargetTypeByRseSystemType(String rseSystemType) {
      return rseSystemTypeToTargetTypeMap.get(rseSystemType);
   }

   public synchronized TargetType lookupTargetTypeById(String id) {
      return targetTypeIdToTargetTypeMap.get(id);
   }

}
