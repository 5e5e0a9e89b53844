/*
 * Carries a change-type code and the targets it applies to; the array is kept and handed out as
 * given, without a copy.
 */
package com.vmware.vide.target.api.impl;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetChangedEvent;

public class TargetChangedEvent implements ITargetChangedEvent {
   private int type;
   private ITarget[] sources;

   public TargetChangedEvent(int type, ITarget[] sources) {
      this.type = type;
      this.sources = sources;
   }

   public int getType() {
      return type;
   }

   public ITarget[] getSources() {
      return sources;
   }
}
