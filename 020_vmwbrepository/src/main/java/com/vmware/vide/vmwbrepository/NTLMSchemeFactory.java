/*
 * Lets Apache HttpClient create NTLM authentication schemes, each a new NTLMScheme over a new
 * JCIFSEngine; the parameters are not used.
 */
package com.vmware.vide.vmwbrepository;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

  public AuthScheme newInstance(final HttpParams params) {
    return new NTLMScheme(new JCIFSEngine());
  }
  
}
