/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.binding.lookup;

/**
 * Root object of a lookup service.
 */
public class ServiceInstance {
   private final ServiceContent content;

   public ServiceInstance(ServiceContent content) {
      this.content = content;
   }

   public ServiceContent retrieveServiceContent() {
      return content;
   }
}
