/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.admin.client;

public interface AdminClientFactory {
   AdminClient createAdminClient();
}
