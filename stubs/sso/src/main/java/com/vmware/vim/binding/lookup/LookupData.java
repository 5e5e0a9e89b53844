/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.binding.lookup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The registry a stand-in lookup service serves, read as a properties file from its URI
 * (file: or http:):
 * <pre>
 * site=&lt;site of the lookup service&gt;
 * service.N.type=urn:sso:admin
 * service.N.site=&lt;site&gt;             (default: site)
 * service.N.protocol=vmomi
 * service.N.url=&lt;endpoint URI&gt;      (for urn:sso:admin: a PEM file of the trusted signing certificates)
 * service.N.sslTrustAnchor=&lt;base64 DER certificate of the endpoint&gt;
 * </pre>
 * N counts from 0.
 */
public class LookupData {
   private final String site;
   private final List<Service> services = new ArrayList<Service>();

   private LookupData(Properties props) {
      site = props.getProperty("site", "default");
      for (int n = 0; props.getProperty("service." + n + ".type") != null; n++) {
         String prefix = "service." + n + ".";
         ServiceEndpoint endpoint = new ServiceEndpoint(props.getProperty(prefix + "protocol"),
               URI.create(props.getProperty(prefix + "url")),
               props.getProperty(prefix + "sslTrustAnchor"));
         services.add(new Service(URI.create(props.getProperty(prefix + "type")),
               props.getProperty(prefix + "site", site), new ServiceEndpoint[] { endpoint }));
      }
   }

   public static LookupData load(URI uri) throws IOException {
      Properties props = new Properties();
      InputStream in = uri.toURL().openStream();
      try {
         props.load(in);
      } finally {
         in.close();
      }
      return new LookupData(props);
   }

   public String getSite() {
      return site;
   }

   public List<Service> getServices() {
      return services;
   }
}
