/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.http;

import java.io.InputStream;

/**
 * The HTTP request a token is presented with.
 */
public interface Request {
   enum Method {
      GET, POST, PUT, DELETE, HEAD, OPTIONS
   }

   Method method();

   String requestURI();

   String hostName();

   int port();

   InputStream payload();
}
