package com.vmware.vide.target.api;

/**
 * The target types named by the ITargetManager.TARGET_TYPE_* constants, registered on the
 * targettypefactory extension point. The RSE system type ids tie each type to the RSE hosts of
 * the workbench target manager.
 */
public class DefaultTargetTypeFactory implements ITargetTypeFactory {

   public TargetType[] getTargetTypes() {
      return new TargetType[] {
         new TargetType(ITargetManager.TARGET_TYPE_ESX, ITargetManager.TARGET_TYPE_ESX_DESC, true,
               "vide.rse.systemtype.esx", true),
         new TargetType(ITargetManager.TARGET_TYPE_VC, ITargetManager.TARGET_TYPE_VC_DESC, false,
               "vide.rse.systemtype.vc", false),
         new TargetType(ITargetManager.TARGET_TYPE_VCVA, ITargetManager.TARGET_TYPE_VCVA_DESC,
               true, "vide.rse.systemtype.vcva", true),
         new TargetType(ITargetManager.TARGET_TYPE_LINUX, ITargetManager.TARGET_TYPE_LINUX_DESC,
               true, "org.eclipse.rse.systemtype.linux", true),
         new TargetType(ITargetManager.TARGET_TYPE_SSH, ITargetManager.TARGET_TYPE_SSH_DESC, true,
               "vide.rse.systemtype.ssh", true),
         new TargetType(ITargetManager.TARGET_TYPE_VMSSH, ITargetManager.TARGET_TYPE_VMSSH_DESC,
               true, null, true),
         new TargetType(ITargetManager.TARGET_TYPE_WIN, ITargetManager.TARGET_TYPE_WIN_DESC, true,
               "org.eclipse.rse.systemtype.windows", false),
         new TargetType(ITargetManager.TARGET_TYPE_LOCAL, ITargetManager.TARGET_TYPE_LOCAL_DESC,
               true, "org.eclipse.rse.systemtype.local", false) };
   }
}
