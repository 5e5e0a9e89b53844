/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.http;

import java.security.cert.X509Certificate;

public class AuthVerifierFactory {
   public static AuthVerifier instance(X509Certificate[] trustedCertificates,
         int clockToleranceSec, int maxRequestAgeSec) {
      return new AuthVerifier(trustedCertificates, clockToleranceSec, maxRequestAgeSec);
    }
}
