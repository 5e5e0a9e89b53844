package com.vmware.vide.vlogbrowser.ws;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lets an HTTP client fetch log bundles over HTTPS from hosts that present their own self-signed
 * certificate, as ESX hosts do.
 */
public class WebClientDevWrapper {

   @SuppressWarnings("deprecation")
   public static DefaultHttpClient wrapClient(DefaultHttpClient client) {
      try {
         SSLSocketFactory factory = new SSLSocketFactory(new TrustSelfSignedStrategy(),
               SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
         client.getConnectionManager().getSchemeRegistry().register(
               new Scheme("https", 443, factory));
      } catch (Exception e) {
         // keep the default https scheme
      }
      return client;
   }
}
