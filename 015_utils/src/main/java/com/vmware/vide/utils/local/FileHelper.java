package com.vmware.vide.utils.local;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileHelper {

    /**
     * Copy source file to destination file
     *
     * @param srcfile
     * @param destpath
     * @param overwrite
     * @return true if successful
     * @throws Exception
     */
    public static boolean copyFile(final File srcfile, String destpath, final boolean overwrite)
            throws Exception {
        // Returns false without copying when the source is null or missing, or the destination is
        // null; I/O errors are thrown, not turned into false.
        if ((null == srcfile) || (!srcfile.exists()) || (null == destpath)) {
            return false;
        }

        final File destdir = new File(destpath);
        // When destpath names an existing directory, the file is copied into it under its own
        // name, e.g. "/out" becomes "/out/a.txt".
        if (destdir.isDirectory()) {
            destpath += File.separator + srcfile.getName();
        }
        final File destfile = new File(destpath);

        // If not to overwrite and the destination file already exists, we just return true
        if (!overwrite && destfile.exists()) {
            return true;
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(srcfile);
            // Opening the output stream truncates an existing destination file, so this must stay
            // after the overwrite check.
            out = new FileOutputStream(destfile);

            final byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
        return true;
    }

    /**
     * Delete the whole directory even though it is not empty
     *
     * @param dir
     * @return true if successful
     */
    public static boolean deleteDir(final File dir) {
        // Children are deleted depth-first so each directory is empty before its own delete. The
        // first failure stops the walk and leaves what was already removed deleted. dir must not
        // be null.
        if (dir.isDirectory()) {
            final String[] children = dir.list();
            for (final String element : children) {
                final boolean success = FileHelper.deleteDir(new File(dir, element));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Copy directory including all sub-directories and files. The destination directory will be
     * created by this function. Existing files in the destination are overwritten by the files
     * in the source directory.
     *
     * @param sourceFile
     * @param destinationFile
     * @return true if successful
     * @throws Exception
     */
    public static boolean copyDirectory(final File sourceFile, final File destinationFile)
            throws Exception {
        if (sourceFile == null || !sourceFile.exists() || destinationFile == null) {
            return false;
        }
        // The nested copy results are not checked, so true only means the walk finished, not that
        // every file was copied.
        if (sourceFile.isDirectory()) {
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }

            final String files[] = sourceFile.list();
            for (final String file : files) {
                final File srcFile = new File(sourceFile.getAbsolutePath(), file);
                final File destFile = new File(destinationFile.getAbsolutePath(), file);
                // Recursive usage for directory
                FileHelper.copyDirectory(srcFile, destFile);
            }
            return true;
        }
        // Call the method to copy files
        FileHelper.copyFile(sourceFile, destinationFile.getAbsolutePath(), true);
        return true;
    }

    /**
     * Collect the canonical paths of all files under the specified directory and its
     * sub-directories
     *
     * @param dir
     * @param filesList
     * @throws IOException
     */
    public static void getListOfFilesinDirectory(final File dir, final List<String> filesList)
            throws IOException {
        // dir must be an existing, listable directory, because listFiles returns null otherwise.
        final File[] dirFiles = dir.listFiles();
        for (final File file : dirFiles) {
            if (file.isDirectory()) {
                FileHelper.getListOfFilesinDirectory(file, filesList);
            }
            else {
                // Canonical paths resolve ".." and symbolic links, so the same file can appear
                // under a different path than it was reached by.
                filesList.add(file.getCanonicalPath());
            }
        }
    }

    public static boolean createZIPArchive(final String directory, String targetFile)
            throws IOException {
        // ".zip" is appended unless already present, e.g. "out" becomes "out.zip".
        targetFile = targetFile.endsWith(".zip") ? targetFile : targetFile + ".zip";
        final File dir = new File(directory);
        final File parent = dir.getCanonicalFile().getParentFile();
        final List<String> filesList = new ArrayList<String>();

        FileHelper.getListOfFilesinDirectory(dir, filesList);
        final ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(targetFile));
        try {
            final byte[] buf = new byte[1024];
            for (String fileName : filesList) {
                final FileInputStream in = new FileInputStream(fileName);
                try {
                    // Entry names start at the archived directory itself. For directory "/tmp/proj",
                    // file "/tmp/proj/a/b.txt" becomes "./proj/a/b.txt".
                    if (parent != null && fileName.startsWith(parent.getPath())) {
                        fileName = "./" + parent.toPath().relativize(new File(fileName).toPath());
                    }
                    // Zip entry names use "/" on every platform.
                    fileName = fileName.replace("\\", "/");
                    zipout.putNextEntry(new ZipEntry(fileName));
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        zipout.write(buf, 0, len);
                    }
                    zipout.closeEntry();
                }
                finally {
                    in.close();
                }
            }
            return true;
        }
        finally {
            zipout.close();
        }
    }

    /**
     * Collect the names of files accepted by the filter under the specified directory and its
     * sub-directories. Without a filter, all file paths are collected.
     *
     * @param dir
     * @param filesList
     * @param filter
     * @return -
     * @throws IOException
     */
    public static boolean getListOfFilesinDirectory(final File dir, final List<String> filesList,
            final FilenameFilter filter) throws IOException {
        // Without a filter the list holds canonical paths. With a filter it holds bare file names
        // only, without their directory.
        if (filter == null) {
            FileHelper.getListOfFilesinDirectory(dir, filesList);
            return true;
        }
        final List<File> files = new ArrayList<File>();
        FileHelper.findMatchingFiles(dir, filter, files);
        for (final File file : files) {
            filesList.add(file.getName());
        }
        return true;
    }

    /**
     * Regular Express file filter when list or find files under a directory
     */
    private static class RegExFileFilter implements FilenameFilter {

        Pattern p;

        public RegExFileFilter(final String regEx) {
            this.p = Pattern.compile(regEx);
        }

        @Override
        public boolean accept(final File dir, final String name) {
            // matches() needs the whole name to match, so ".*\\.txt" accepts "a.txt" but "txt"
            // alone does not accept it.
            if (this.p.matcher(name).matches()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Return a list of file names matching the regular expression under the specified
     * directory and its sub-directories
     *
     * @param directory
     * @param regExpression
     * @return -
     * @throws IOException
     */
    public static List<String> findFiles(final String directory, final String regExpression)
            throws IOException {
        final RegExFileFilter searchExtensionFilter = new RegExFileFilter(regExpression);
        final List<String> myFiles = new ArrayList<String>();
        FileHelper.getListOfFilesinDirectory(new File(directory), myFiles, searchExtensionFilter);
        return myFiles;
    }

    /**
     * Find files in an directory and its sub-directories which match the regular express and then
     * delete them
     *
     * @param directory
     * @param regExpression
     * @return -
     * @throws IOException
     */
    public static boolean findAndDeleteFile(final String directory, final String regExpression)
            throws IOException {
        final List<File> files = new ArrayList<File>();
        FileHelper.findMatchingFiles(new File(directory), new RegExFileFilter(regExpression), files);
        for (final File file : files) {
            // Stops at the first delete that fails; files deleted before that stay deleted.
            if (!file.delete()) {
                return false;
            }
        }
        return true;
    }

    private static void findMatchingFiles(final File dir, final FilenameFilter filter,
            final List<File> found) {
        // The filter sees names, not types, so matching subdirectories are collected too.
        for (final File f : dir.listFiles(filter)) {
            found.add(f);
        }
        // Recursion enters every subdirectory, whether or not its name passes the filter.
        for (final File sub : dir.listFiles()) {
            if (sub.isDirectory()) {
                FileHelper.findMatchingFiles(sub, filter, found);
            }
        }
    }

    /**
     * Saving lines of String into a temp file
     *
     * @param name
     * @param ext
     * @param lines
     * @return -
     * @throws IOException
     */
    public static File saveToTempFile(final String name, final String ext, final List<String> lines)
            throws IOException {
        File destFile = null;
        BufferedWriter writer = null;
        try {
            // A null directory means the default temporary directory. A null ext gives ".tmp".
            // name must have at least three characters.
            destFile = File.createTempFile(name, ext, null);
            destFile.deleteOnExit();
            final FileWriter fileWriter = new FileWriter(destFile);
            writer = new BufferedWriter(fileWriter);
            for (final String s : lines) {
                writer.write(s);
                // Lines always end with "\n", whatever the platform separator is.
                writer.write("\n");
            }
            writer.close();
            return destFile;
        }
        finally {
            // Close errors are swallowed so they never replace the returned file or an earlier
            // exception.
            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (final Exception e) {
            }
        }
    }

    /**
     * Find the subfolder which contains the first file matched by the patterns given, searching
     * breadth-first. The subfolder is returned as a path relative to topDir. Return null if no
     * files are matched to any pattern.
     *
     * @param topDir
     * @param fileNamePatterns
     * @return -
     */
    public static String findFileNamePatternLocation(final File topDir,
            final String[] fileNamePatterns) {
        final List<Pattern> patterns = new ArrayList<Pattern>();
        for (final String pattern : fileNamePatterns) {
            patterns.add(Pattern.compile(pattern));
        }

        // The search is breadth-first, so the shallowest match wins. topDir itself is tested
        // first, so a matching topDir name yields "..".
        final Queue<File> files = new LinkedList<File>();
        files.add(topDir);
        while (true) {
            if (files.isEmpty()) {
                return null;
            }
            final File file = files.poll();
            // Patterns are tried in array order for each file, but the first file in search order
            // wins, not the first pattern. For topDir "/w", a match at "/w/a/b/x.txt" returns
            // "a/b" in OS separators; a match directly in "/w" returns "".
            for (final Pattern p : patterns) {
                if (p.matcher(file.getName()).matches()) {
                    final IPath topPath = new Path(topDir.getAbsolutePath());
                    final IPath path = new Path(file.getParentFile().getAbsolutePath());
                    return path.makeRelativeTo(topPath).toOSString();
                }
            }
            if (file.isDirectory()) {
                // listFiles may return null for an unreadable directory.
                final File[] listed = file.listFiles();
                if (listed != null) {
                    for (final File f : listed) {
                        files.add(f);
                    }
                }
            }

        }
    }
}
