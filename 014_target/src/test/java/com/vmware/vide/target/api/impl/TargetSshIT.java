package com.vmware.vide.target.api.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSchException;
import com.vmware.vide.target.api.ICommandOutputListener;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.target.utils.path.RemotePath;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An ssh target at the local sshd of .ci/setup-sshd.sh (VMWB_TEST_SSH_HOST,
 * VMWB_TEST_SSH_USER, VMWB_TEST_SSH_PASSWORD; port 22).
 */
public class TargetSshIT {

   private static ITargetManager manager;
   private static ITarget target;

   @BeforeClass
   public static void defineTarget() throws Exception {
      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
      Assume.assumeNotNull(password);
      manager = TargetManagerPlugin.getTheTargetManager();
      manager.init();
      target = manager.createTarget(ITargetManager.TARGET_TYPE_SSH, "ssh-it",
            System.getenv().getOrDefault("VMWB_TEST_SSH_HOST", "localhost"));
      target.setUserId(System.getenv().getOrDefault("VMWB_TEST_SSH_USER", "vmwbtest"));
      target.setPassword(password, true);
   }

   @AfterClass
   public static void deleteTarget() {
      if (target != null) {
         manager.removeTarget(target);
      }
   }

   private static List<String> run(String command, int expectedRc) throws Exception {
      List<String> lines = new ArrayList<String>();
      ICommandOutputListener listener = e -> lines.addAll(Arrays.asList(e.getOutputLines()));
      assertEquals(expectedRc, target.executeCommand(command, listener, null));
      Thread.sleep(200); // the reader thread may still be handing on the last line
      return lines;
   }

   @Test
   public void commandOutputAndExitStatus() throws Exception {
      assertTrue(run("uname -a", 0).get(0).startsWith("Linux"));
      assertTrue(run("ls /nonexistent-vmwb-dir", 2).get(0).contains("No such file or directory"));
   }

   @Test
   public void copyToTargetAndBack() throws Exception {
      String dirPath = "/tmp/vmwb-it-" + System.nanoTime();
      assertTrue(target.getTargetFile(dirPath, null).mkdirs(null));
      File local = new File(Files.createTempDirectory("it").toFile(), "it file.txt");
      Files.write(local.toPath(), "hello target".getBytes());
      target.uploadFile(local, dirPath + "/", null);

      ITargetFile dir = target.getTargetFile(dirPath, null);
      assertArrayEquals(new String[] { "it file.txt" }, dir.list(null));
      ITargetFile file = dir.listFiles(null)[0];
      assertTrue(file.isFile());
      assertEquals(12, file.length());
      RemotePath path = new RemotePath(file);
      assertEquals("it file.txt", path.lastSegment());
      assertEquals(dirPath, path.removeLastSegments(1).toString());
      assertEquals("hello", new String(target.readRemoteFile(file.getAbsolutePath(), 5, null)));

      File back = Files.createTempDirectory("back").toFile();
      target.downloadFile(file.getAbsolutePath(), back, null);
      assertEquals("hello target", new String(Files.readAllBytes(new File(back, "it file.txt").toPath())));

      dir.delete(null);
      assertFalse(target.getTargetFile(dirPath, null).exists());
   }

   @Test
   public void unknownNameAndWrongPassword() throws Exception {
      assertNull(manager.findTarget("no-such-target"));
      ITarget bad = manager.createTarget(ITargetManager.TARGET_TYPE_SSH, "ssh-it-bad", target.getHostName());
      try {
         bad.setUserId(target.getUserId());
         bad.setPassword("wrong-password", false);
         bad.executeCommand("true", null, null);
         fail("wrong password accepted");
      } catch (JSchException e) {
         // "Auth fail", or the server's "Too many authentication failures"
         assertFalse(bad.isConnected());
      } finally {
         manager.removeTarget(bad);
      }
   }
}
