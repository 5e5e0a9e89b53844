/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class ServiceEndpoint {
   public enum EndpointProtocol {
      vmomi, wsTrust, rest
   }

   private final String protocol;
   private final URI url;
   private final String sslTrustAnchor;

   public ServiceEndpoint(String protocol, URI url, String sslTrustAnchor) {
      this.protocol = protocol;
      this.url = url;
      this.sslTrustAnchor = sslTrustAnchor;
   }

   public String getProtocol() {
      return protocol;
   }

   public URI getUrl() {
      return url;
   }

   /**
    * Base64 DER certificate of the endpoint.
    */
   public String getSslTrustAnchor() {
      return sslTrustAnchor;
   }
}
