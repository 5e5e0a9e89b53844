package com.vmware.vide.cli.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Provides methods for path and url manipulations.
 */
public class PathUtils {

   public static final String DIR_SEP = System.getProperty("file.separator");

   /**
    * This is a literal, not a regex: "/./" on Unix and "\.\" on Windows, used with String.replace.
    */
   public static final String REDUNDANT_SEP_PATTERN = DIR_SEP + "." + DIR_SEP;

   /**
    * Returns true if the given path is inside a Jar/Zip archive; false
    * otherwise.
    *
    * @param path A path/url.
    * @return
    */
   public static boolean isPathInsideArchive(String path) {
      if (path != null && !path.isEmpty()) {
         // Only the first '!' counts, and it must be neither the first nor the last character.
         // E.g. "a.jar!/x" is true, while "a.jar!" and "!x" are false.
         int index = path.indexOf('!');
         return index > 0 && index < path.length() - 1;
      }
      return false;
   }

   /**
    * Returns true if the given path/url is absolute; false otherwise.
    *
    * A path or continuous part of it is regarded absolute,
    * where it is bound explicitly to a storage location or
    * a filesystem root directory.
    *
    * - Unix- and POSIX-like systems -
    *
    * Absolute:
    * /foo
    * &#47;foo
    *
    * Relative:
    * foo
    * foo/bar
    *
    * - Windows-like systems -
    *
    * Absolute:
    * \\Server2\Share\Test\Foo.txt
    * C:\Projects\apilibrary\apilibrary.sln
    * D:/Work/apilibrary.sln
    * A:/work/env.bat
    *
    * Relative:
    * \foo
    * foo\bar
    *
    * @param path A path/url.
    *
    * @return
    */
   public static boolean isAbsolutePathOnArtibraryOS(String path) {
      if (path == null) throw new IllegalArgumentException("path cannot be null");

      //POSIX path
      if (path.startsWith("/")) return true;

      //Windows share path
      if (path.startsWith("\\\\")) return true;

      //Windows drive path
      if (path.matches("[A-Za-z]\\:[\\\\/].*")) return true;

      // A drive letter with no separator after it, as in "C:" or "C:foo", falls through to
      // relative.
      return false;
   }

   /**
    * Builds a URL by joining the given segments of the URL with slashes.
    * A leading slash of a segment is dropped if the result built so far
    * already ends with a slash.
    *
    * @param segs the segments of the URL to be joined.
    *
    * @return
    */
   public static String buildUrl(String ... segs) {
      // A null array yields "". Null or empty segments are skipped below, so all-empty input also
      // gives "".
      if (segs == null) {
         return "";
      }
      StringBuilder result = new StringBuilder();
      for (String seg : segs) {
         if (seg == null || seg.length() <= 0) continue;
         if (result.length() == 0 || result.charAt(result.length() - 1) == '/') {
            //ok
         } else {
            result.append("/");
         }
         if (seg.charAt(0) == '/' && result.length() > 0 && result.charAt(result.length() - 1) == '/') {
            seg = seg.substring(1);
         }
         result.append(seg);
      }
      return result.toString();
   }

   /**
    * Builds a path by joining the given non-empty segments of the path.
    * @param segs
    * @return
    */
   public static String buildPath(String ... segs) {
      List<String> nonEmptySegs = new ArrayList<String>();
      // segs itself must not be null. Separators are not deduplicated: ("a/", "b") gives "a//b" on
      // Unix. No usable segments give "".
      for (String seg : segs) {
         if (seg == null || seg.isEmpty()) continue;
         nonEmptySegs.add(seg);
      }
      return StringUtils.join(nonEmptySegs.iterator(), DIR_SEP);
   }

   /**
    * Transforms Win or Unix path separators into the ones
    * of the hosting operating system.
    *
    * Defaults to null if a null is passed as input.
    *
    * @param path a path potentially non-compliant with the dir separator of the operating system.
    * @return
    */
   public static String toCurrentOsDirSeps(String path) {
      if (path == null) return null;
      // Separators are unified first so the redundant-segment pattern matches both styles. One
      // replace pass is non-overlapping: "a/././b" becomes "a/./b", and a leading "./" stays.
      String ret = path.replace("\\", DIR_SEP)
                       .replace("/", DIR_SEP)
                       .replace(REDUNDANT_SEP_PATTERN, DIR_SEP);
      return ret;
   }

   /**
    * Converts non-unix seps to unix seps.
    *
    * Defaults to null if a null is passed as input.
    *
    * @param path
    * @return
    */
   public static String toUnixDirSeps(String path) {
      if (path == null) return null;
      // One non-overlapping pass, as in toCurrentOsDirSeps, so a leading "./" is kept.
      return path.replace("\\", "/").replace("/./", "/");
   }

   /**
    * Appends a trailing dir separator.
    *
    * Defaults to null if a null is passed as input.
    *
    * @param path
    * @return
    */
   public static String toPathEndingInDirSep(String path) {
      if (path == null) return null;
      // Converting first lets a trailing '/' or '\' count as the separator on any OS. An empty
      // path becomes DIR_SEP alone.
      String result = toCurrentOsDirSeps(path);
      if (!result.endsWith(DIR_SEP)) {
         result += DIR_SEP;
      }
      return result;
   }

   /**
    * Appends a trailing Unix dir separator.
    *
    * Defaults to null if a null is passed as input.
    *
    * @param path
    * @return
    */
   public static String toPathEndingInUnixDirSep(String path) {
      if (path == null) return null;
      int l = path.length();
      // Backslashes are neither converted nor recognized, so "a\" becomes "a\/". An empty path
      // becomes "/".
      if (l > 0 && path.charAt(l - 1) == '/') {
         return path;
      }
      return path + '/';
   }

   /**
    * Removes trailing dir separator.
    *
    * Defaults to null if a null is passed as input.
    *
    * @param path
    * @return
    */
   public static String toPathWithoutTrailingDirSep(String path) {
      if (path == null) return null;
      int l = path.length();
      // Strips one separator of either style: "a//" gives "a/", and "/" gives "".
      if (l > 0 && (path.charAt(l - 1) == '/' || path.charAt(l - 1) == '\\')) {
         return path.substring(0, l - 1);
      }
      return path;
   }

   /**
    * Normalizes a relative path: removes "current dir" segments
    * (/./, \.\, a leading ./ or .\ and a lone .), converts the dir
    * separators and removes a trailing dir separator.
    *
    * Defaults to empty string if a null or empty string is passed
    * in.
    *
    * @param path
    * @param unixSeps use Unix dir separators
    * @return
    */
   public static String toNormalizedRelativePath(String path, boolean unixSeps) {
      if (path == null || path.isEmpty()) return "";
      // Both styles are removed regardless of unixSeps, before any conversion.
      String ret = path.replace("/./", "/").replace("\\.\\", "\\");

      //the leading "current dir" segment
      if (ret.startsWith("./")) {
         ret = ret.substring(2);
      } else
      if (ret.startsWith(".\\")) {
         ret = ret.substring(2);
      } else
      if (ret.equals(".")) {
         return "";
      }

      // Reached for an input of exactly "./" or ".\".
      if (ret.isEmpty()) return ret;

      ret = unixSeps ? toUnixDirSeps(ret) : toCurrentOsDirSeps(ret);
      // Runs after conversion, so one trailing separator of either style is removed. E.g. "./a/b/"
      // gives "a/b" with unixSeps.
      ret = toPathWithoutTrailingDirSep(ret);
      return ret;
   }

   /**
    * Escapes spaces to make the path parsable by cli utilities that accept path args.
    *
    * @param path
    * @return
    */
   public static String toPathWithSpacesEscaped(String path) {
      // Only spaces are escaped; other characters pass through.
      return path != null ? path.replace(" ", "\\ ") : null;
   }

   /**
    * Transforms an absolute path considered identified by <i>absolutePath</i> to refer
    * to a new position.
    *
    * @param absolutePath Must not be relative (the caller is responsible for throwing exceptions).
    *
    * @param oldBase The base path which is prefix of the old path.
    *
    * @param newBase The new base path to be used instead.
    *
    * @return the new path, or <i>absolutePath</i> unchanged if it does not start with <i>oldBase</i>.
    */
   public static String subtractRelativePath(String absolutePath, String oldBase, String newBase) {
      if (absolutePath == null) throw new IllegalArgumentException("absolutePath cannot be null");
      String ret = absolutePath;
      // This is a plain string prefix match, not segment-aware: oldBase "/a" also matches "/ab/c",
      // giving newBase + "b/c". A path equal to oldBase is returned unchanged.
      if (oldBase != null && absolutePath.indexOf(oldBase) == 0 && absolutePath.length() > oldBase.length()) {
         ret = absolutePath.substring(oldBase.length());
         ret = newBase + ret;
      }
      return ret;
   }

   /**
    * Returns the name of the file pointed by the given path.
    *
    * @param path A full/relative path.
    *
    * @return A file name, empty if the path ends with a dir separator.
    */
   public static String toFileName(String path) {
      if (path == null) return null;

      //For uniformity lets map Win back-slashes to forward-slashes:
      String normPath = path.replace('\\', '/');

      //* Jar URL edge case is included.
      int bangIndx = normPath.indexOf('!');

      // The name starts after the last '/' or after the first '!', whichever is later. E.g.
      // "a.jar!b" gives "b" and "d/a.jar!/x/y.txt" gives "y.txt". A '!' at index 0 is ignored once
      // a '/' exists.
      int separatorIndex = normPath.lastIndexOf('/');
      if (separatorIndex < 0) {
         if (bangIndx >= 0) {
            separatorIndex = bangIndx + 1;
         } else {
            separatorIndex = 0;
         }
      } else {
         separatorIndex++;
         // ++bangIndx runs only when bangIndx > 0, moving it just past the '!'.
         if (bangIndx > 0 && separatorIndex < ++bangIndx) {
            separatorIndex = bangIndx;
         }
      }

      return normPath.substring(separatorIndex, normPath.length());
   }

   /**
    * Returns the name of the top most archive pointed by the given path.
    *
    * In a full nested-archive path, the substring before the first ! character
    * is a valid path on the filesystem. This the full path to the archive
    * of the top most level.
    *
    * @param path A full/relative path.
    *
    * @return File name of the archive located within the filesystem directly.
    */
   public static String toArchiveFileName(String path) {
      if (path == null) return null;

      //For uniformity lets map Win back-slashes to forward-slashes:
      String normPath = path.replace('\\', '/');

      //* Jar URL edge case is included.
      int bangIndx = normPath.indexOf('!');

      if (bangIndx >= 0) {
         normPath = normPath.substring(0, bangIndx);
      }

      int separatorIndex = normPath.lastIndexOf('/');
      if (separatorIndex < 0) {
         separatorIndex = 0;
      } else {
         separatorIndex++;
      }

      return normPath.substring(separatorIndex, normPath.length());
   }

   /**
    * Returns the part of the path before the first ! character,
    * or the whole path if there is none.
    *
    * @param path
    * @return
    */
   public static String toPathAndArchiveFileName(String path) {
      if (path == null) return null;

      int bangIndx = path.indexOf('!');

      // Unlike toArchiveFileName, separators are kept as given.
      return bangIndx >= 0 ? path.substring(0, bangIndx) : path;
   }

   /**
    * Returns the file-name of the file pointed by the given path, i.e:
    *
    * <ul>
    *  <li>If the path points to an archive, the path will NOT be treated as pointing to the last file in the archive.</li>
    *  <li>If the path points to a file, the extension (including the period) is truncated.</li>
    *  <li>If there is no suffix, the entire file name is returned.</li>
    *  <li>If the path ends with a dir seperator, an empty string is returned.</li>
    * </ul>
    *
    * @param path
    *
    * @return A file name, empty if the path points to a dir.
    */
   public static String toFileNameWithoutExtension(String path) {
      if (path == null) return null;

      //For uniformity lets map Win back-slashes to forward-slashes:
      String normPath = path.replace('\\', '/');

      int separatorIndex = normPath.lastIndexOf('/');
      if (separatorIndex < 0) {
         separatorIndex = 0;
      } else {
         separatorIndex++;
      }

      // Only the last period counts, so "a.tar.gz" gives "a.tar". ".profile" gives "" because the
      // period sits at separatorIndex. '!' gets no special handling here.
      int extIndex = normPath.lastIndexOf('.');
      //a period within a dir name is no extension
      if (extIndex < separatorIndex) {
         extIndex = normPath.length();
      }

      return normPath.substring(separatorIndex, extIndex);
   }

   /**
    * Converts the passed absolute <code>path</code> to relative in respect to the <code>basePath</code>
    * using relative dir traverse operators (../../..).
    * @param path
    * @param basePath
    * @return
    */
   public static String toRelativePath(String path, String basePath) {
      basePath = toCurrentOsDirSeps(basePath);
      path = toCurrentOsDirSeps(path);
      // Quoted because a lone "\" is an invalid regex. Limit -1 keeps a trailing empty segment of
      // basePath, while limit 0 drops those of path. Both arguments must be non-null.
      String[] basePathSegs = basePath.split(Pattern.quote(DIR_SEP), -1);
      String[] pathSegs = path.split(Pattern.quote(DIR_SEP), 0);

      String ret = "";
      String join = "";
      int i = 0;
      for(i = 0; i < pathSegs.length && i < basePathSegs.length; i++) {
         if(pathSegs[i].equals(basePathSegs[i])) {
            join += pathSegs[i] + DIR_SEP;
         } else {
            break;
         }
      }

      // With no common first segment, the converted path is returned as is.
      if(i == 0) {
         //absolute path of different root
         ret = path;
      } else {
         // basePath counts as a dir only when it ends with a separator; otherwise its last segment
         // acts as a file name. E.g. base "/a/b/" and path "/a/c" give base segs ["", "a", "b",
         // ""], i = 2, one "../" and the result "../c". Base "/a/b" gives "c".
         if(basePathSegs.length != i) {
            for(int y = 1; y <= basePathSegs.length - i - 1; y++) {
               ret += ".." + DIR_SEP;
            }
         }

         ret += path.substring(Math.min(join.length(), path.length()));
      }
      return ret;
   }

   private PathUtils() {
      super();
   }
}
