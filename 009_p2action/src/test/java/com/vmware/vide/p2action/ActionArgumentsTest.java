/*
 * Unit tests that call the touchpoint actions' execute methods with plain parameter maps. They
 * check the status messages for conflicting options, missing arguments, missing sources and binary
 * files, and they check the environment expansion helper.
 */
package com.vmware.vide.p2action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/** The argument checks of the touchpoint actions, outside p2. */
public class ActionArgumentsTest {

   /**
    * Pairs are read two at a time: params("a", "1", "b", "2") gives {a=1, b=2}. An odd count fails
    * on the last key with an index error.
    */
   private static Map<String, Object> params(String... pairs) {
      Map<String, Object> m = new HashMap<>();
      for (int i = 0; i < pairs.length; i += 2) {
         m.put(pairs[i], pairs[i + 1]);
      }
      return m;
   }

   @Test
   public void copyfileIgnoreexisting() throws Exception {
      File source = File.createTempFile("source", ".txt");
      File target = File.createTempFile("target", ".txt");
      IStatus s = new CopyFileAction().execute(params("source", source.getPath(), "target", target.getPath(),
            "ignoreexisting", "true", "overwrite", "true"));
      assertEquals("The [copyfile] action specified the option [ignoreexisting] with [overwrite].", s.getMessage());
      // an existing target is kept as it is
      assertEquals(IStatus.OK, new CopyFileAction().execute(params("source", source.getPath(),
            "target", target.getPath(), "ignoreexisting", "true")).getSeverity());
      // Once the source is gone the same call fails, so the source must exist even when the target
      // is kept.
      source.delete();
      s = new CopyFileAction().execute(params("source", source.getPath(), "target", target.getPath(),
            "ignoreexisting", "true"));
      assertEquals("The [" + source.getAbsolutePath() + "] source file does not exist in the [copyfile] action.",
            s.getMessage());
   }

   @Test
   public void replaceAndUnlinkArguments() throws Exception {
      String dir = Files.createTempDirectory("replace").toString();
      IStatus s = new ReplaceAction().execute(params("targetDir", dir, "targetFile", "*.txt",
            "pattern1", "a", "replacement1", "b", "pattern2", "c"));
      assertEquals("Missing the replacement [replacement2] for the pattern [pattern2].", s.getMessage());
      // With no pattern at all and a relative folder, both problems come back as children of one
      // ERROR status, the missing pattern first.
      s = new ReplaceAction().execute(params("targetDir", "relative/dir", "targetFile", "*.txt"));
      assertEquals(IStatus.ERROR, s.getSeverity());
      assertEquals("Missing parameter [pattern]", s.getChildren()[0].getMessage());
      assertEquals("Specified path [relative/dir] is not absolute path", s.getChildren()[1].getMessage());
      // a file with a NUL byte is binary: left as it is, with a warning
      File text = new File(dir, "a.txt");
      File binary = new File(dir, "b.txt");
      Files.write(text.toPath(), "a\n".getBytes());
      byte[] bytes = { 'a', 0, 'a', '\n' };
      Files.write(binary.toPath(), bytes);
      // The replacement covers both *.txt files. a.txt becomes "b\n", while b.txt, which holds a
      // NUL, keeps every byte and is named in the returned message.
      s = new ReplaceAction().execute(params("targetDir", dir, "targetFile", "*.txt", "pattern1", "a", "replacement1", "b"));
      assertEquals("Binary file [" + binary.getAbsolutePath() + "] is specified.", s.getMessage());
      assertEquals("b\n", new String(Files.readAllBytes(text.toPath())));
      assertArrayEquals(bytes, Files.readAllBytes(binary.toPath()));
      // An empty map checks the path parameter of unlink.
      s = new UnlinkAction().execute(params());
      assertEquals("Parameter path is not set in the p2.inf call to unlink", s.getMessage());
   }

   @Test
   public void translateEnvWithoutClosingParenthesis() {
      // the missing ')' is reported on stderr; an unset variable expands to nothing
      assertEquals("/opt/", vIDEInstallHelper.translateEnv("/opt/(@env VMWB_NO_SUCH_VAR"));
      // Trailing spaces after the variable name give the same result.
      assertEquals("/opt/", vIDEInstallHelper.translateEnv("/opt/(@env VMWB_NO_SUCH_VAR  "));
   }
}
