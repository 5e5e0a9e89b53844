/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.binding.lookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds registered services by type, endpoint protocol and site.
 */
public class LookupService {
   private final LookupData data;

   public LookupService(LookupData data) {
      this.data = data;
   }

   public String getViSite() {
      return data.getSite();
   }

   public Service[] find(SearchCriteria criteria) {
      List<Service> found = new ArrayList<Service>();
      for (Service service : data.getServices()) {
         if (criteria.serviceType != null && !criteria.serviceType.equals(service.getType())) {
            continue;
         }
         if (criteria.viSite != null && !criteria.viSite.equals(service.getSite())) {
            continue;
         }
         List<ServiceEndpoint> endpoints = new ArrayList<ServiceEndpoint>();
         for (ServiceEndpoint endpoint : service.getEndpoints()) {
            if (criteria.endpointProtocol == null
                  || criteria.endpointProtocol.equals(endpoint.getProtocol())) {
               endpoints.add(endpoint);
            }
         }
         if (!endpoints.isEmpty()) {
            found.add(new Service(service.getType(), service.getSite(),
                  endpoints.toArray(new ServiceEndpoint[endpoints.size()])));
         }
      }
      return found.toArray(new Service[found.size()]);
   }
}
