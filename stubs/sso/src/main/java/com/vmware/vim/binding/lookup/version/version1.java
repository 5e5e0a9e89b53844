/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.binding.lookup.version;

/**
 * Marks version 1 of the lookup service interface.
 */
public class version1 {
}
