/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Arrays;
import java.util.List;

/**
 * Records the binding packages a client will use.
 */
public class VmodlContext {
   private static List<String> packages;

   public static void initContext(String[] packageNames) {
      packages = Arrays.asList(packageNames);
   }

   public static List<String> getPackages() {
      return packages;
   }
}
