/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

/**
 * A registered service: its type, site and endpoints.
 */
public class Service {
   private final URI type;
   private final String site;
   private final ServiceEndpoint[] endpoints;

   public Service(URI type, String site, ServiceEndpoint[] endpoints) {
      this.type = type;
      this.site = site;
      this.endpoints = endpoints;
   }

   public URI getType() {
      return type;
   }

   public String getSite() {
      return site;
   }

   public ServiceEndpoint[] getEndpoints() {
      return endpoints;
   }
}
