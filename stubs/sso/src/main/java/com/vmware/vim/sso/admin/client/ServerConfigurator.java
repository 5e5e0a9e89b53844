/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.admin.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Server settings of the SSO admin service. The stand-in service URI names a PEM (or DER) file of
 * the certificates that sign tokens.
 */
public class ServerConfigurator {
   private final URI serviceUri;

   ServerConfigurator(URI serviceUri) {
      this.serviceUri = serviceUri;
   }

   public Set<X509Certificate> getTrustedCertificates() {
      Set<X509Certificate> certs = new LinkedHashSet<X509Certificate>();
      try (InputStream in = serviceUri.toURL().openStream()) {
         for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
            certs.add((X509Certificate) cert);
         }
      } catch (IOException | CertificateException e) {
         throw new IllegalStateException("Unable to read trusted certificates from " + serviceUri, e);
      }
      return certs;
   }
}
