package com.vmware.vide.utils.local;

import com.vmware.vide.utils.VIDEUtilPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Detects ZIP, plain TAR, gzip-compressed TAR and bzip2-compressed TAR by reading magic bytes from
 * the file content. The file name is not used for detection.
 */
public class ArchiveUtils {

    // ustar tarball magic bytes
    private static final byte[] PAX_USTAR_MAGIC = { 0x75, 0x73, 0x74, 0x61, 0x72, 0x00 };

    /**
     * 0x101 is 257, inside the first 512-byte tar header, so a tar candidate must be at least
     * TAR_MIN_HEADER_SIZE bytes long.
     */
    private static final int PAX_USTAR_MAGIC_OFFSET = 0x101;

    // GNU tar magic bytes
    private static final byte[] GNU_TAR_MAGIC = { 0x75, 0x73, 0x74, 0x61, 0x72, 0x20, 0x20, 0x00 };

    private static final int GNU_TAR_MAGIC_OFFSET = 0x101;

    private static final int TAR_MIN_HEADER_SIZE = 512;

    // BZIP2 file magic bytes
    private static final byte[] BZIP2_MAGIC1 = { 0x42, 0x5A };

    private static final int BZIP2_MAGIC1_OFFSET = 0x0;

    private static final byte[] BZIP2_MAGIC2 = { 0x31, 0x41, 0x59, 0x26, 0x53, 0x59 };

    private static final int BZIP2_MAGIC2_OFFSET = 0x4;

    /**
     * Files shorter than this are rejected as bzip2 before any magic bytes are compared.
     */
    private static final int BZIP2_MIN_HEADER_SIZE = 20;

    // GZIP file magic bytes
    private static final byte[] GZIP_MAGIC = { 0x1f, (byte) 0x8b };

    private static final int GZIP_MAGIC_OFFSET = 0x0;

    private static final int GZIP_MIN_HEADER_SIZE = 10;

    // ZIP file magic bytes
    private static final byte[] ZIP_MAGIC = { 0x50, 0x4b, 0x3, 0x4 };

    private static final int ZIP_MAGIC_OFFSET = 0x0;

    private static final int ZIP_MIN_HEADER_SIZE = 30;

    // I18N
    private static final String READ_IO_ERROR_MSG = "I/O Error on reading the archive file [%s].";

    /**
     * Find the directory containing the matching file name pattern in the archive.
     * 
     * This method will internally detect the archive type. It only supports ZIP, TAR, TAR.GZ, and TAR.BZ2, and the
     * corresponding filename extension: .zip, .tar, .tar.gz, .tgz, and .tar.bz2
     * 
     * @param file
     * @param patterns
     * @return The containing directory of the file matching any one of the patterns.
     */
    public static String findFileNamePatternInArchive(File file, String[] patterns) {
        // All patterns are compiled before the file is opened, so a malformed pattern throws even
        // for a file that is not an archive.
        List<Pattern> patternList = new ArrayList<Pattern>();
        for (String pattern : patterns) {
            patternList.add(Pattern.compile(pattern));
        }

        try {
            // Formats are tried in this order. The first match decides how the file is read, and
            // an unrecognised file falls through to return null.
            if (ArchiveUtils.isZipFile(file)) {
                ZipFile zFile = null;
                try {
                    zFile = new ZipFile(file);
                    return searchFileNamePatternsInZipEntries(zFile, patternList);
                } finally {
                    if (zFile != null) {
                        zFile.close();
                    }
                }
            } else if (ArchiveUtils.isTarFile(file)) {
                TarInputStream tis = null;
                try {
                    tis = new TarInputStream(new FileInputStream(file));
                    return searchFileNamePatternsInTarEntries(tis, patternList);
                } finally {
                    if (tis != null) {
                        tis.close();
                    }
                }
            } else if (ArchiveUtils.isGZipTarFile(file)) {
                TarInputStream tis = null;
                try {
                    tis = new TarInputStream(new GZIPInputStream(new FileInputStream(file)));
                    return searchFileNamePatternsInTarEntries(tis, patternList);
                } finally {
                    if (tis != null) {
                        tis.close();
                    }
                }
            } else if (ArchiveUtils.isBZip2TarFile(file)) {
                TarInputStream tis = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // CBZip2InputStream expects the two-byte bzip2 signature to be consumed
                    // already, so it is read off here before wrapping.
                    fis.read(new byte[2]);
                    tis = new TarInputStream(new CBZip2InputStream(fis));
                    return searchFileNamePatternsInTarEntries(tis, patternList);
                } finally {
                    if (tis != null) {
                        tis.close();
                    } else if (fis != null) {
                        fis.close();
                    }
                }
            }
        } catch (IOException e) {
            ILog logger = VIDEUtilPlugin.getDefault().getLog();
            IStatus status = new Status(IStatus.ERROR, "com.vmware.vide.utils", String.format(
                    READ_IO_ERROR_MSG, file.getName()), e);
            logger.log(status);
        }
        return null;
    }

    /**
     * Return true if the given file is an archive file
     * 
     * @param f
     * @return
     */
    public static boolean isArchive(File f) {
        if (ArchiveUtils.isZipFile(f)) {
            return true;
        }
        if (ArchiveUtils.isTarFile(f)) {
            return true;
        }
        if (ArchiveUtils.isGZipTarFile(f)) {
            return true;
        }
        if (ArchiveUtils.isBZip2TarFile(f)) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the given file is an archive file
     * 
     * @param path
     * @return
     */
    public static boolean isArchive(String path) {
        return isArchive(new File(path));
    }

    /**
     * Checks only the name, case-insensitively, and never looks at the content. For example,
     * "A.TAR.GZ" passes and ".tar.xz" does not.
     */
    public static boolean isSupportedArchiveFilename(String path) {
        path = path.toLowerCase();
        if (!path.endsWith(".zip") && !path.endsWith(".tgz") && !path.endsWith(".tar.gz")
                && !path.endsWith(".tar.bz2") && !path.endsWith(".tar")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the parent path of the first entry, in archive order, whose last path segment fully
     * matches any pattern. An entry at the archive root yields an empty string.
     */
    private static String searchFileNamePatternsInZipEntries(ZipFile zFile,
            List<Pattern> patternList) throws IOException {
        Enumeration<?> entries = zFile.getEntries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
            String fileName = zipEntry.getName();
            IPath path = new Path(fileName);
            for (Pattern p : patternList) {
                if (p.matcher(path.lastSegment()).matches()) {
                    return path.removeLastSegments(1).toOSString();
                }
            }
        }
        return null;
    }

    /**
     * Returns the parent directory name that contains one of the file name pattern. If none of the file patterns match,
     * it will return null indicating not found.
     * 
     * @param archiveFile
     *            File archive to be searched
     * @param patternList
     *            File name patterns
     * @return Parent directory name containing one of the matched file name pattern.
     * @throws IOException
     */
    public static String searchFileNamePatternsInZipEntries(File archiveFile,
            List<Pattern> patternList) throws IOException {
        ZipFile zFile = new ZipFile(archiveFile);
        try {
            return searchFileNamePatternsInZipEntries(zFile, patternList);
        } finally {
            zFile.close();
        }
    }

    /**
     * Reads entries sequentially until the first match, so the stream is left part-way through.
     * The caller owns and closes it.
     */
    private static String searchFileNamePatternsInTarEntries(TarInputStream tis,
            List<Pattern> patternList) throws IOException {
        TarEntry tarEntry = null;
        while ((tarEntry = tis.getNextEntry()) != null) {
            IPath path = new Path(tarEntry.getName());
            if (path.lastSegment() == null) {
                continue;
            }
            for (Pattern p : patternList) {
                if (p.matcher(path.lastSegment()).matches()) {
                    return path.removeLastSegments(1).toOSString();
                }
            }
        }
        return null;
    }

    private static void logFileReadError(File f, Exception e) {
        ILog logger = VIDEUtilPlugin.getDefault().getLog();
        IStatus status = new Status(IStatus.ERROR, "com.vmware.vide.utils", String.format(
                READ_IO_ERROR_MSG, f.getName()), e);
        logger.log(status);
    }

    /**
     * Returns true if the given file is a ZIP file.
     * 
     * @param f
     * @return
     */
    public static boolean isZipFile(File f) {
        byte[] header = null;
        try {
            header = readBytes(f, ZIP_MIN_HEADER_SIZE);
        } catch (IOException e) {
            // An unreadable file counts as "not ZIP" after logging, so isArchive keeps trying the
            // other formats.
            logFileReadError(f, e);
            return false;
        }

        // A null header means the file is shorter than ZIP_MIN_HEADER_SIZE.
        if (header == null) {
            return false;
        }
        if (compareBytes(header, ZIP_MAGIC_OFFSET, ZIP_MAGIC)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the given file is a TAR file. For a bzip2 tar file, or gzip tar file, they are not TAR format
     * themselves.
     * 
     * @param f
     * @return
     */
    public static boolean isTarFile(File f) {
        byte[] header = null;

        try {
            header = readBytes(f, TAR_MIN_HEADER_SIZE);
        } catch (IOException e) {
            logFileReadError(f, e);
            return false;
        }

        if (header == null) {
            return false;
        }

        // Try to match GNU tar style header.
        if (compareBytes(header, GNU_TAR_MAGIC_OFFSET, GNU_TAR_MAGIC)) {
            return true;
        }

        // Try to match ustar tar style header.
        if (compareBytes(header, PAX_USTAR_MAGIC_OFFSET, PAX_USTAR_MAGIC)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the given file is a GZIP file. If it's a gzip file, then it might be a normal gzip, tgz (gzipped
     * tar), or regular files gzipped into a file.
     * 
     * @param f
     * @return
     */
    public static boolean isGZipFile(File f) {
        byte[] header = null;
        try {
            header = readBytes(f, GZIP_MIN_HEADER_SIZE);
        } catch (IOException e) {
            logFileReadError(f, e);
            return false;
        }

        if (header == null) {
            return false;
        }

        if (compareBytes(header, GZIP_MAGIC_OFFSET, GZIP_MAGIC)) {
            return true;
        }
        return false;
    }

    /**
     * Returns ture if the given file is a bzip2 file. If it's a bzip2 file, then it might be a normal bzip2, tar.bz2
     * (bzipped tar), or regular files bzipped into a file.
     * 
     * @param f
     * @return
     */
    public static boolean isBZip2File(File f) {
        byte[] header = null;

        try {
            header = readBytes(f, BZIP2_MIN_HEADER_SIZE);
        } catch (IOException e) {
            logFileReadError(f, e);
            return false;
        }
        if (header == null) {
            return false;
        }

        // Both signature parts must match. Bytes 2 and 3 are not compared, so any value there is
        // accepted.
        if (compareBytes(header, BZIP2_MAGIC1_OFFSET, BZIP2_MAGIC1)
                && compareBytes(header, BZIP2_MAGIC2_OFFSET, BZIP2_MAGIC2)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when a single read yields fewer than count bytes, which callers treat as "not
     * this format". The stream is always closed.
     */
    private static byte[] readBytes(File f, int count) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            byte[] buffer = new byte[count];
            int c = fis.read(buffer);
            if (c < count) {
                return null;
            }
            return buffer;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Returns false instead of throwing when the pattern would run past the end of buff.
     */
    private static boolean compareBytes(byte[] buff, int offset, byte[] patterns) {
        for (byte b : patterns) {
            if (offset >= buff.length) {
                return false;
            }
            if (buff[offset++] != b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the file is compressed using GZIP (GNU zip) compression, and its content is a list of tar
     * records. This type of file is often referred as tgz or tar.gz file.
     * 
     * @param f
     * @return
     */
    public static boolean isGZipTarFile(File f) {
        // The cheap gzip magic check runs first, so non-gzip files are never decompressed.
        if (!isGZipFile(f)) {
            return false;
        }

        GZIPInputStream gzis = null;
        FileInputStream fis = null;
        byte[] b = null;

        try {
            fis = new FileInputStream(f);
            gzis = new GZIPInputStream(fis);
            // The first 512 decompressed bytes are treated as a tar header and checked with the
            // same magic tests as isTarFile.
            b = new byte[512];
            int s = 0;
            int r;
            while (s < b.length && (r = gzis.read(b, s, b.length - s)) > 0) {
                s += r;
            }
            if (s < 512) {
                return false;
            }
        } catch (IOException e) {
            logFileReadError(f, e);
        } finally {
            if (gzis != null) {
                try {
                    gzis.close();
                } catch (IOException e) {
                    // Ignore
                    return false;
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore
                    return false;
                }
            }
        }
        if (b == null) {
            return false;
        }

        if (compareBytes(b, GNU_TAR_MAGIC_OFFSET, GNU_TAR_MAGIC)) {
            return true;
        }
        if (compareBytes(b, PAX_USTAR_MAGIC_OFFSET, PAX_USTAR_MAGIC)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the file is compressed using bzip2 compression, and its content is a list of tar records. This
     * type of file is often referred as tar.bzip2 or tar.bz2 file.
     * 
     * @param f
     * @return
     */
    public static boolean isBZip2TarFile(File f) {
        // The cheap bzip2 magic check runs first, so non-bzip2 files are never decompressed.
        if (!isBZip2File(f)) {
            return false;
        }

        CBZip2InputStream bz2is = null;
        FileInputStream fis = null;
        byte[] b = null;

        try {
            fis = new FileInputStream(f);
            // Skips the two-byte signature that CBZip2InputStream expects to have been consumed
            // already.
            fis.read(new byte[2]);
            bz2is = new CBZip2InputStream(fis);
            b = new byte[512];
            int s = bz2is.read(b);
            // Decompressed content shorter than one 512-byte tar header cannot be a tar.
            if (s < TAR_MIN_HEADER_SIZE) {
                return false;
            }
        } catch (IOException e) {
            logFileReadError(f, e);
        } finally {
            if (bz2is != null) {
                try {
                    bz2is.close();
                } catch (IOException e) {
                    // Ignore
                    return false;
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore
                    return false;
                }
            }
        }
        if (b == null) {
            return false;
        }

        if (compareBytes(b, GNU_TAR_MAGIC_OFFSET, GNU_TAR_MAGIC)) {
            return true;
        }
        if (compareBytes(b, PAX_USTAR_MAGIC_OFFSET, PAX_USTAR_MAGIC)) {
            return true;
        }

        return false;
    }
}
