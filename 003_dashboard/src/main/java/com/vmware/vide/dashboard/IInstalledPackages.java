/*
 * Reports two string lists: installed certs and installed devkits.
 */
package com.vmware.vide.dashboard;

import java.util.List;

public interface IInstalledPackages {
   List<String> getInstalledCerts();
   List<String> getInstalledDevkits();
}
