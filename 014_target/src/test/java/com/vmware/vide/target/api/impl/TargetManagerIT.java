package com.vmware.vide.target.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.util.Arrays;

import org.junit.Test;

/**
 * Define, list, find and delete a target of the headless manager; the target and its
 * password (secure storage) come back in a manager started afresh.
 */
public class TargetManagerIT {

   @Test
   public void defineListFindDeleteAndRestart() throws Exception {
      ITargetManager manager = TargetManagerPlugin.getTheTargetManager();
      manager.init();
      assertTrue(manager instanceof TargetManager);
      String name = "it-target-" + System.nanoTime();
      ITarget target = manager.createTarget(ITargetManager.TARGET_TYPE_SSH, name, "it-host");
      target.setUserId("it-user");
      target.setPassword("it-password", true);
      assertTrue(Arrays.asList(manager.getTargets()).contains(target));
      assertSame(target, manager.findTarget(name));

      manager.cleanup(); // as when the bundle stops
      TargetManager restarted = new TargetManager();
      restarted.init();
      ITarget again = restarted.findTarget(name);
      assertEquals("it-host", again.getHostName());
      assertEquals(ITargetManager.TARGET_TYPE_SSH, again.getTargetType());
      assertTrue(again.isSupportSsh());
      assertEquals("it-user", again.getUserId());
      assertEquals("it-password", again.getPassword(false));

      manager.removeTarget(target);
      assertNull(manager.findTarget(name));
   }
}
