/*
 * Looks up RSE hosts and target-manager targets by host name. It also stores and reads sign-on
 * passwords through RSE's PasswordPersistenceManager, keyed by system type, host name and user.
 * Each system-type string is first turned into an IRSESystemType by getSystemType.
 */
package com.vmware.vide.rse.util;

import com.vmware.vide.rse.exception.HostNotFoundException;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.PasswordPersistenceManager;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.model.SystemSignonInformation;

public class RSEUtils {
   private RSEUtils() {
   }

   public static IHost getHostByName(String hostName)
         throws HostNotFoundException {
      ISystemRegistry registry = RSECorePlugin.getTheSystemRegistry();
      IHost[] hosts = registry.getHosts();
      for (IHost host : hosts) {
         // Matching is exact and case-sensitive. The first registered host with that name wins,
         // and no match throws instead of returning null.
         if (host.getHostName().equals(hostName)) {
            return host;
         }
      }

      throw new HostNotFoundException(
            "Could not find vCenter Orchestrator host : " + hostName);
   }

   public static ITarget getTargetFromHost(IHost host) {
      ITarget[] targets = TargetManagerPlugin.getTheTargetManager().getTargets();

      for (ITarget target : targets) {
         String hostName = host.getHostName();
         // Unlike getHostByName, this compares case-insensitively, and it returns null when no
         // target matches.
         if (target.getHostName().equalsIgnoreCase(hostName)) {
            return target;
         }
      }

      return null;
   }

   public static void persistPassword(String hostName, String username,
         String password, String systemType) {
      IRSESystemType type = getSystemType(systemType);
      SystemSignonInformation ssi = new SystemSignonInformation(hostName,
            username, password, type);
      PasswordPersistenceManager.getInstance().add(ssi, true);
   }

   public static Map<String, String> getCredentials(String hostName,
         String username, String systemType) {
      Map<String, String> credentials = new HashMap<String, String>();
      IRSESystemType type = getSystemType(systemType);
      PasswordPersistenceManager manager = PasswordPersistenceManager
            .getInstance();
      // The map holds at most one entry, keyed by the stored user id. It is empty when nothing is
      // saved for that type, host and user.
      SystemSignonInformation ssi = manager.find(type, hostName, username);
      if (ssi != null) {
         credentials.put(ssi.getUserId(), ssi.getPassword());
      }
      return credentials;
   }

   public static IRSESystemType getSystemType(String systemType) {
      IRSESystemType type = RSECorePlugin.getTheCoreRegistry()
            .getSystemTypeById(systemType);
      return type;
   }
}
