/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;

public class VmomiClientFactory {
   public static AdminClientFactory createAdminClientFactory(final VmomiClientConfiguration config) {
      return new AdminClientFactory() {
         @Override
         public AdminClient createAdminClient() {
            return new AdminClient(config.getServiceUri());
         }
      };
   }
}
