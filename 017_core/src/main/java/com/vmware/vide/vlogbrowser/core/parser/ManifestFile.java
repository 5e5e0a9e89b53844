package com.vmware.vide.vlogbrowser.core.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The list of files staged for a .logx, kept in its staging directory so that a log can be loaded
 * again without staging its files anew. The first line names the .logx file; each other line
 * holds one staged file: target path, host, source path, archive, time, size, separator and
 * inverted-sort flag, separated by tabs.
 */
public class ManifestFile {
   public static final String MANIFEST_FILE_NAME = "manifest.txt";
   private static final String CONFIG_PREFIX = "config=";

   private final File file;
   private final String configFilePath;

   /**
    * @param stagingDir the staging directory of the .logx
    * @param configFilePath the .logx file
    * @param initNew true to start a new, empty manifest at once
    */
   public ManifestFile(String stagingDir, String configFilePath, boolean initNew)
         throws IOException {
      this.file = new File(stagingDir, MANIFEST_FILE_NAME);
      this.configFilePath = configFilePath;
      if (initNew) {
         initNewManifestFile(configFilePath);
      }
   }

   /**
    * True for an existing file that starts like a manifest.
    */
   public static boolean isLegalManifest(File file) {
      if (file == null || !file.isFile()) {
         return false;
      }
      try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
         String first = reader.readLine();
         return first != null && first.startsWith(CONFIG_PREFIX);
      } catch (IOException e) {
         return false;
      }
   }

   public File getFile() {
      return file;
   }

   /**
    * True when the manifest belongs to this .logx and all its staged files are still there.
    */
   public boolean isValidFileList() {
      if (!isLegalManifest(file)) {
         return false;
      }
      try {
         List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
         if (!lines.get(0).equals(CONFIG_PREFIX + configFilePath)) {
            return false;
         }
         for (RAFile f : getFileList()) {
            if (!new File(f.getTargetFilePath(true)).isFile()) {
               return false;
            }
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void initNewManifestFile(String configFilePath) throws IOException {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), (CONFIG_PREFIX + configFilePath + "\n").getBytes(StandardCharsets.UTF_8));
   }

   public List<RAFile> getFileList() throws IOException {
      List<RAFile> result = new ArrayList<RAFile>();
      if (!isLegalManifest(file)) {
         return result;
      }
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      for (String line : lines.subList(1, lines.size())) {
         String[] parts = line.split("\t", -1);
         if (parts.length < 8) {
            continue;
         }
         RAFile f = new RAFile();
         f.setTargetFilePath(parts[0]);
         f.setSrcFileHost(parts[1]);
         f.setSrcFilePath(parts[2]);
         f.setSrcArchivePath(parts[3].isEmpty() ? null : parts[3]);
         f.setSrcFileTimestamp(parts[4].isEmpty() ? null : new Date(Long.parseLong(parts[4])));
         f.setSizeInBytes(Integer.parseInt(parts[5]));
         f.setSrcSeparator(parts[6].isEmpty() ? '/' : parts[6].charAt(0));
         f.setSeqNumInvertedForSort(Boolean.parseBoolean(parts[7]));
         result.add(f);
      }
      return result;
   }

   /**
    * Appends the staged files of the list (those not canceled), starting a manifest if there is
    * none.
    */
   public void addRAFiles(List<RAFile> raFiles) throws IOException {
      if (!isLegalManifest(file)) {
         initNewManifestFile(configFilePath);
      }
      try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
            StandardOpenOption.APPEND)) {
         for (RAFile f : raFiles) {
            if (f.isCanceled() || f.getTargetFilePath(true) == null) {
               continue;
            }
            w.write(f.getTargetFilePath(true) + "\t" + f.getSrcFileHost() + "\t" + f.getSrcFilePath()
                  + "\t" + (f.getSrcArchivePath() == null ? "" : f.getSrcArchivePath()) + "\t"
                  + (f.getSrcFileTimestamp() == null ? "" : f.getSrcFileTimestamp().getTime()) + "\t"
                  + f.getSizeInBytes() + "\t" + f.getSrcSeparator() + "\t"
                  + f.isSeqNumInvertedForSort() + "\n");
         }
      }
   }
}
