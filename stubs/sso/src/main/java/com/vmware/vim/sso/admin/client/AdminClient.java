/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.admin.client;

import java.net.URI;

/**
 * Client of the SSO admin service at the given URI (see ServerConfigurator).
 */
public class AdminClient {
   private final URI serviceUri;

   public AdminClient(URI serviceUri) {
      this.serviceUri = serviceUri;
   }

   public ServerConfigurator getServerConfigurator() {
      return new ServerConfigurator(serviceUri);
   }
}
