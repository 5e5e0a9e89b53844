/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent {
   private final ManagedObjectReference lookupService;

   public ServiceContent(ManagedObjectReference lookupService) {
      this.lookupService = lookupService;
   }

   public ManagedObjectReference getLookupService() {
      return lookupService;
   }
}
