package com.vmware.vide.target.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.target.api.impl.FileAttributes;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Paths as the target code hands them to a Unix shell (quoted) and reads them back (stat -t).
 */
public class PathRulesTest {

   private static String sh(String command) throws Exception {
      Process p = new ProcessBuilder("sh", "-c", command).start();
      String out = new String(p.getInputStream().readAllBytes());
      p.waitFor();
      return out;
   }

   @Test
   public void quotedPathReachesCommandUnchanged() throws Exception {
      String path = "/tmp/a b/it's $HOME `id` \"x\"\\*";
      assertEquals(path, sh("printf %s " + PathUtility.enQuoteUnix(path)));
   }

   @Test
   public void statTerseLineGivesAttributes() throws Exception {
      File dir = Files.createTempDirectory("stat dir").toFile();
      File file = new File(dir, "f 1.txt");
      Files.write(file.toPath(), "12345".getBytes());
      String path = file.getPath();
      FileAttributes attr = new FileAttributes(path, sh("stat -t " + PathUtility.enQuoteUnix(path)));
      assertTrue(attr.isFile());
      assertFalse(attr.isDir());
      assertEquals(5, attr.getSize());
      assertEquals(file.lastModified() / 1000 * 1000, attr.getModifiedTime());
      attr = new FileAttributes(dir.getPath(), sh("stat -t " + PathUtility.enQuoteUnix(dir.getPath())));
      assertTrue(attr.isDir());
   }
}
