/*
 * Checks that VMWBLSEntry splits single "ls -l" lines into name, size, owner, kind and
 * modification time, including names with spaces, the year-or-time date column, device lines and
 * symbolic links.
 */
package com.vmware.vide.rse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

/**
 * Reading the "ls -l" lines the vIDE file service lists folders with.
 */
public class VMWBLSEntryTest {

   @Test
   public void fileLineGivesNameSizeOwnerAndKind() {
      // The name holds a space, so it must be taken as everything after the date columns, not as
      // one whitespace-separated field.
      VMWBLSEntry entry = new VMWBLSEntry("-rw-r--r--    1 root     root       4096 Jan 12  2021 my file.vib");
      assertEquals("my file.vib", entry.getFilename());
      assertEquals(4096, entry.getSize());
      assertEquals("root", entry.getUId());
      assertFalse(entry.isDir());
      assertTrue(entry.getMtime() > 0);
   }

   @Test
   public void monthNamesAreReadInEnglishWhateverTheDefaultLocale() {
      Locale locale = Locale.getDefault();
      // The default locale is switched to German to show that "Mar" is matched with English month
      // names; finally restores it so later tests are unaffected.
      Locale.setDefault(Locale.GERMANY);
      try {
         assertTrue(new VMWBLSEntry("-rw-r--r-- 1 root root 10 Mar  5  2021 a.log").getMtime() > 0);
      } finally {
         Locale.setDefault(locale);
      }
   }

   @Test
   public void entryShownWithATimeIsNotInTheFuture() {
      // A time in place of the year means no year is given; the assertion expects a date that
      // would lie ahead of now to be placed in an earlier year.
      VMWBLSEntry entry = new VMWBLSEntry("-rw-r--r-- 1 root root 10 Dec 31 23:59 notes.txt");
      assertTrue(entry.getMtime() <= System.currentTimeMillis());
   }

   @Test
   public void deviceLineHasNoSizeAndLinkIsMarked() {
      // A character device shows "1, 3" where the size stands; the name is still found and the
      // size is expected as 0.
      VMWBLSEntry dev = new VMWBLSEntry("crw-rw-rw- 1 root root 1, 3 Mar  5 10:20 null");
      assertEquals("null", dev.getFilename());
      assertEquals(0, dev.getSize());
      VMWBLSEntry link = new VMWBLSEntry("lrwxrwxrwx 1 root root 7 Mar  5 10:20 bin -> usr/bin");
      assertTrue(link.getFileAttr().isLink);
   }
}
