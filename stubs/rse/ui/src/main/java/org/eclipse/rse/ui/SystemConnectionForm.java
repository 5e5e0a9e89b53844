/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui;

import org.eclipse.rse.core.IRSESystemType;

/** The connection fields of a new connection page; tells which system type they are for. */
public class SystemConnectionForm {
   private IRSESystemType systemType;

   public IRSESystemType getSystemType() {
      return systemType;
   }

   public void setSystemType(IRSESystemType systemType) {
      this.systemType = systemType;
   }
}
