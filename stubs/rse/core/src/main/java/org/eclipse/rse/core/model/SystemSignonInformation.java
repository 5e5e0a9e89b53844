/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.model;

import org.eclipse.rse.core.IRSESystemType;

/** Host name, user id and password of one sign-on. */
public class SystemSignonInformation {
   private final String hostname;
   private final String userId;
   private String password;
   private final IRSESystemType systemType;

   public SystemSignonInformation(String hostname, String userId, String password, IRSESystemType systemType) {
      this.hostname = hostname;
      this.userId = userId;
      this.password = password;
      this.systemType = systemType;
   }

   public String getHostname() {
      return hostname;
   }

   public String getUserId() {
      return userId;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public IRSESystemType getSystemType() {
      return systemType;
   }
}
