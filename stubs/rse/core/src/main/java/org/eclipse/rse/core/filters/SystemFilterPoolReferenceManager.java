/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rse.core.model.SystemChildrenContentsType;
import org.eclipse.rse.core.subsystems.ISubSystem;

/** Keeps the pools of one subsystem and one reference object per filter. */
public class SystemFilterPoolReferenceManager implements ISystemFilterPoolReferenceManager {
   private final List<ISystemFilterPool> pools = new ArrayList<ISystemFilterPool>();
   private final Map<ISystemFilter, ISystemFilterReference> references = new HashMap<ISystemFilter, ISystemFilterReference>();

   public synchronized ISystemFilterPool[] getReferencedSystemFilterPools() {
      return pools.toArray(new ISystemFilterPool[pools.size()]);
   }

   public synchronized void addReferenceToSystemFilterPool(ISystemFilterPool pool) {
      if (pool != null && !pools.contains(pool)) {
         pools.add(pool);
      }
   }

   public synchronized ISystemFilterReference getSystemFilterReference(ISubSystem subSystem, ISystemFilter filter) {
      ISystemFilterReference ref = references.get(filter);
      if (ref == null) {
         ref = new Reference(subSystem, filter);
         references.put(filter, ref);
      }
      return ref;
   }

   public synchronized ISystemFilterReference[] getSystemFilterReferences(ISubSystem subSystem) {
      List<ISystemFilterReference> refs = new ArrayList<ISystemFilterReference>();
      for (ISystemFilterPool pool : pools) {
         for (ISystemFilter filter : pool.getFilters()) {
            refs.add(getSystemFilterReference(subSystem, filter));
         }
      }
      return refs.toArray(new ISystemFilterReference[refs.size()]);
   }

   private static class Reference implements ISystemFilterReference {
      private final ISubSystem subSystem;
      private final ISystemFilter filter;
      private Object[] contents;

      Reference(ISubSystem subSystem, ISystemFilter filter) {
         this.subSystem = subSystem;
         this.filter = filter;
      }

      public ISystemFilter getReferencedFilter() {
         return filter;
      }

      public ISubSystem getSubSystem() {
         return subSystem;
      }

      public String getName() {
         return filter.getName();
      }

      /**
       * The type argument is ignored in this stub, so each reference keeps a single cached array,
       * unlike RSE, whose filter references cache contents separately for each contents type.
       */
      public synchronized Object[] getContents(SystemChildrenContentsType type) {
         return contents;
      }

      public synchronized void setContents(SystemChildrenContentsType type, Object[] contents) {
         this.contents = contents;
      }

      @Override
      public String toString() {
         return filter.getName();
      }
   }
}
