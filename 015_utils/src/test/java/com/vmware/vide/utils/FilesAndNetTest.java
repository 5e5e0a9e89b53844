/*
 * Exercises the utility classes on real input: the JSON parser reading a buffered byte stream,
 * archive type checks and a name search inside zip, tar, gzip-tar and bzip2-tar files, the host
 * and Base64 helpers, and deletion by pattern through subfolders. Files are made under the
 * TemporaryFolder rule, so each test gets a fresh folder that JUnit removes afterwards. The tar
 * helper writes the same two entries for all three tar formats, so every format must give the same
 * search results.
 */
package com.vmware.vide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.utils.json.Json;
import com.vmware.vide.utils.json.ParserException;
import com.vmware.vide.utils.local.ArchiveUtils;
import com.vmware.vide.utils.local.FileHelper;
import com.vmware.vide.utils.net.NetUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JSON parsing, archive detection and search, zip creation and the network helpers. */
public class FilesAndNetTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Encodes the text in the given charset and hands the parser only bytes, so the parser must
    * work out the encoding itself, as the UTF-16LE case below needs.
    */
   private static Object json(String text, String charset) throws Exception {
      return Json.parse(new BufferedInputStream(new ByteArrayInputStream(text.getBytes(charset))));
   }

   @Test
   public void parsesJson() throws Exception {
      Map<?, ?> m = (Map<?, ?>) json("{\"version\": 12, \"list\": [\"a\\u00e9\", 1.5, true, null, {}]}", "UTF-8");
      // A whole number comes back as a BigInteger, while 1.5 in the list must equal a Double.
      assertEquals(BigInteger.valueOf(12), m.get("version"));
      List<?> l = (List<?>) m.get("list");
      // Only the first four elements are compared by value; the fifth, an empty object, is checked
      // just by type on the next line.
      assertEquals(Arrays.asList("a\u00e9", 1.5, true, null), l.subList(0, 4));
      assertTrue(l.get(4) instanceof Map);
      // UTF-16 input is detected from its first bytes
      assertEquals(Arrays.asList("x"), json("[\"x\"]", "UTF-16LE"));
   }

   @Test(expected = ParserException.class)
   public void rejectsTrailingSeparator() throws Exception {
      // A comma before the closing brace must raise ParserException rather than be skipped.
      json("{\"a\": 1,}", "UTF-8");
   }

   @Test
   public void findsFilesInArchivesItDetects() throws Exception {
      File dir = tmp.newFolder("proj");
      new File(dir, "conf").mkdir();
      Files.writeString(new File(dir, "conf/vmware.xml").toPath(), "<kit/>");
      Files.writeString(new File(dir, "readme.txt").toPath(), "text");

      File zip = new File(tmp.getRoot(), "proj.zip");
      // The second argument is the archive path without its extension, and the result proj/conf
      // below shows that entries are stored under the folder's own name.
      assertTrue(FileHelper.createZIPArchive(dir.getCanonicalPath(), new File(tmp.getRoot(), "proj").getPath()));
      assertTrue(ArchiveUtils.isZipFile(zip));
      assertEquals("proj/conf", ArchiveUtils.findFileNamePatternInArchive(zip, new String[] { "vm.*\\.xml" }));

      File tar = new File(tmp.getRoot(), "p.tar");
      File tgz = new File(tmp.getRoot(), "p.tgz");
      File tbz = new File(tmp.getRoot(), "p.tar.bz2");
      tar(new FileOutputStream(tar));
      tar(new GZIPOutputStream(new FileOutputStream(tgz)));
      // Ant's CBZip2OutputStream does not write the BZ signature, so it is written to the file
      // first; without it the file would not be seen as bzip2.
      FileOutputStream bz = new FileOutputStream(tbz);
      bz.write("BZ".getBytes());
      tar(new CBZip2OutputStream(bz));
      // Each check is paired with a negative one, so a detector that accepted any archive would
      // fail here.
      assertTrue(ArchiveUtils.isTarFile(tar) && !ArchiveUtils.isZipFile(tar));
      assertTrue(ArchiveUtils.isGZipTarFile(tgz) && !ArchiveUtils.isTarFile(tgz));
      assertTrue(ArchiveUtils.isBZip2TarFile(tbz) && !ArchiveUtils.isGZipTarFile(tbz));
      for (File f : new File[] { tar, tgz, tbz }) {
         assertTrue(f.getName(), ArchiveUtils.isArchive(f));
         // Patterns are tried in order; none matches no entry, so vmware.xml decides and its
         // folder kit/conf is returned.
         assertEquals("kit/conf", ArchiveUtils.findFileNamePatternInArchive(f, new String[] { "none", "vmware\\.xml" }));
         // When no pattern matches any entry the search returns null.
         assertNull(ArchiveUtils.findFileNamePatternInArchive(f, new String[] { "none" }));
      }
      // A plain text file is not taken for an archive.
      assertFalse(ArchiveUtils.isArchive(new File(dir, "readme.txt")));
   }

   /** Writes kit/readme.txt and kit/conf/vmware.xml as a tar to out. */
   private static void tar(OutputStream out) throws Exception {
      // Closing the tar stream also closes the stream it wraps, which ends the gzip or bzip2 data.
      try (TarOutputStream tos = new TarOutputStream(out)) {
         for (String name : new String[] { "kit/readme.txt", "kit/conf/vmware.xml" }) {
            byte[] data = name.getBytes(StandardCharsets.UTF_8);
            TarEntry e = new TarEntry(name);
            // The size must be set before putNextEntry because the header written there records
            // it; the data is the entry name's own bytes.
            e.setSize(data.length);
            tos.putNextEntry(e);
            tos.write(data);
            tos.closeEntry();
         }
      }
   }

   @Test
   public void netUtils() {
      assertTrue(NetUtils.isLocalHost("localhost"));
      assertTrue(NetUtils.isLocalHost("127.0.0.2"));
      assertFalse(NetUtils.isLocalHost("192.0.2.1"));
      // Null gives false rather than an exception.
      assertFalse(NetUtils.isLocalHost(null));
      String line = "vmwjava.php?productId=wb\t3";
      // The fixed expected text pins the exact encoding of a line holding a tab, ? and =; the next
      // line checks that decoding gives the line back.
      assertEquals("dm13amF2YS5waHA/cHJvZHVjdElkPXdiCTM=", NetUtils.base64encode(line));
      assertEquals(line, NetUtils.base64decode(NetUtils.base64encode(line)));
   }

   @Test
   public void deletesMatchingFilesInSubdirectories() throws Exception {
      File dir = tmp.newFolder("logs");
      new File(dir, "old").mkdir();
      File top = new File(dir, "a.log");
      File deep = new File(dir, "old/b.log");
      Files.writeString(top.toPath(), "a");
      Files.writeString(deep.toPath(), "b");
      // Both the top-level and the nested log file must go, so the search descends into
      // subfolders.
      assertTrue(FileHelper.findAndDeleteFile(dir.getPath(), ".*\\.log"));
      assertFalse(top.exists() || deep.exists());
   }
}
