package com.vmware.vide.target.api.impl;

import com.vmware.vide.target.TargetPlugin;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.ITargetManagerProvider;

/**
 * Hands the headless target manager, created when this bundle starts, to TargetManagerPlugin
 * (registered on com.vmware.vide.target.api.provider with headless="true").
 */
public class TargetManagerProvider implements ITargetManagerProvider {

   public ITargetManager getTargetManager() {
      return TargetPlugin.getDefault().getTargetManager();
   }
}
