package com.vmware.vide.target.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.vide.target.api.impl.ssh.RemoteProcess;
import com.vmware.vide.target.api.impl.ssh.SshConnectionManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * scp rules against the local sshd of .ci/setup-sshd.sh (skipped when VMWB_TEST_SSH_PASSWORD is
 * unset): a directory destination gets the remote file's name, maxSize cuts the read, and a
 * missing remote file fails.
 */
public class ScpHelperTest {

   private static SshConnectionManager ssh;

   @BeforeClass
   public static void connect() throws Exception {
      String password = System.getenv("VMWB_TEST_SSH_PASSWORD");
      Assume.assumeNotNull(password);
      ssh = new SshConnectionManager(System.getenv().getOrDefault("VMWB_TEST_SSH_HOST", "localhost"),
            System.getenv().getOrDefault("VMWB_TEST_SSH_USER", "vmwbtest"), password);
      ssh.connect();
   }

   @AfterClass
   public static void disconnect() throws Exception {
      if (ssh != null) {
         ssh.disconnect();
      }
   }

   @Test
   public void copiesIntoDirectoryUnderRemoteName() throws Exception {
      File local = Files.createTempFile("scp", ".txt").toFile();
      Files.write(local.toPath(), "hello scp".getBytes());
      String remote = "/tmp/vmwb scp " + System.nanoTime() + ".txt";
      ScpHelper.scpTo(ssh.getSession(), local.getPath(), remote, null);
      try {
         File dir = Files.createTempDirectory("scp").toFile();
         ScpHelper.scpFrom(ssh.getSession(), remote, dir.getPath(), null);
         File back = new File(dir, new File(remote).getName());
         assertEquals("hello scp", new String(Files.readAllBytes(back.toPath())));
         assertArrayEquals("hello".getBytes(), ScpHelper.scpFrom(ssh.getSession(), remote, 5, null));
      } finally {
         RemoteProcess rm = new RemoteProcess(null, ssh.getSession(), "rm -f " + PathUtility.enQuoteUnix(remote));
         rm.run();
         rm.waitFor();
      }
   }

   @Test
   public void missingRemoteFileFails() throws Exception {
      try {
         ScpHelper.scpFrom(ssh.getSession(), "/nonexistent/vmwb.txt", Files.createTempDirectory("scp").toString(), null);
         fail("no error for a missing remote file");
      } catch (IOException e) {
         assertEquals("Asking sink mode from remote failed", e.getMessage());
      }
   }
}
