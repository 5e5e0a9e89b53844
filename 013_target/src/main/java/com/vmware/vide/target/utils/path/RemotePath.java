/*
 * Adapts a file on a remote target to Eclipse's IPath by parsing its absolute path once into a
 * wrapped Path and passing nearly every IPath call on to it. For Windows targets, the constructor
 * moves the drive prefix into the Path device and toOSString renders with backslashes, while other
 * targets keep the forward slash. Calls that produce a new IPath return the wrapped Path's result,
 * so only this object keeps the link to the target file. toFile throws
 * UnsupportedOperationException.
 */
package com.vmware.vide.target.utils.path;

import com.vmware.vide.target.api.ITargetFile;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class RemotePath implements IPath {

   /**
    * The target type of this file is read both in the constructor and again on every toOSString
    * call.
    */
   private final ITargetFile targetFile;
   
   private final Path path;
   
   public RemotePath(ITargetFile targetFile) {
      super();
      this.targetFile = targetFile;
      String device = null;
      String targetPath = targetFile.getAbsolutePath();
      if ("windows".equals(targetFile.getTarget().getTargetType())) {
         // Split a drive prefix such as "C:" (optionally preceded by '/') into the device
         targetPath = targetPath.replace('\\', '/');
         // Example: "/C:/dir/a.txt" has its colon at 2 and a leading slash, so device is "C:" and
         // targetPath is "/dir/a.txt"; "C:\dir" first becomes "C:/dir" and splits into "C:" and
         // "/dir".
         int index = targetPath.indexOf(':');
         if (index != -1) {
            int devStart = targetPath.charAt(0) == '/' ? 1 : 0;
            device = targetPath.substring(devStart, index + 1);
            targetPath = targetPath.substring(index + 1);
         }
      }
      // Device stays null for non-Windows targets or Windows paths without a colon.
      path = new Path(device, targetPath);
   }
   
   public ITargetFile getTargetFile() {
      return targetFile;
   }
   
   public IPath addFileExtension(String extension) {
      return path.addFileExtension(extension);
   }

   public IPath addTrailingSeparator() {
      return path.addTrailingSeparator();
   }

   public IPath append(String additionalPath) {
      return path.append(additionalPath);
   }

   public IPath append(IPath additionalPath) {
      return path.append(additionalPath);
   }

   @Override
   public Object clone() {
      // Returns a copy of the wrapped Path, not a RemotePath, so the copy has no target file.
      return path.clone();
   }

   public String getDevice() {
      return path.getDevice();
   }

   public String getFileExtension() {
      return path.getFileExtension();
   }

   public boolean hasTrailingSeparator() {
      return path.hasTrailingSeparator();
   }

   public boolean isAbsolute() {
      return path.isAbsolute();
   }

   public boolean isEmpty() {
      return path.isEmpty();
   }

   public boolean isPrefixOf(IPath anotherPath) {
      return path.isPrefixOf(anotherPath);
   }

   public boolean isRoot() {
      return path.isRoot();
   }

   public boolean isUNC() {
      return path.isUNC();
   }

   public boolean isValidPath(String pathStr) {
      return path.isValidPath(pathStr);
   }

   public boolean isValidSegment(String segment) {
      return path.isValidSegment(segment);
   }

   public String lastSegment() {
      return path.lastSegment();
   }

   public IPath makeAbsolute() {
      return path.makeAbsolute();
   }

   public IPath makeRelative() {
      return path.makeRelative();
   }

   public IPath makeRelativeTo(IPath base) {
      return path.makeRelativeTo(base);
   }

   public IPath makeUNC(boolean toUNC) {
      return path.makeUNC(toUNC);
   }

   public int matchingFirstSegments(IPath anotherPath) {
      return path.matchingFirstSegments(anotherPath);
   }

   public IPath removeFileExtension() {
      return path.removeFileExtension();
   }

   public IPath removeFirstSegments(int count) {
      return path.removeFirstSegments(count);
   }

   public IPath removeLastSegments(int count) {
      return path.removeLastSegments(count);
   }

   public IPath removeTrailingSeparator() {
      return path.removeTrailingSeparator();
   }

   public String segment(int index) {
      return path.segment(index);
   }

   public int segmentCount() {
      return path.segmentCount();
   }

   public String[] segments() {
      return path.segments();
   }

   public IPath setDevice(String device) {
      return path.setDevice(device);
   }

   public File toFile() {
      throw new UnsupportedOperationException();
   }

   /**
    * Builds the string by hand so the separator follows the target's type rather than the local
    * platform. Example: device "C:", absolute, segments "dir" and "a.txt" on a Windows target
    * gives "C:\dir\a.txt".
    */
   public String toOSString() {
      char separator = IPath.SEPARATOR;
      if ("windows".equals(targetFile.getTarget().getTargetType())) {
         separator = '\\';
      }
      StringBuilder sb = new StringBuilder();
      if (path.getDevice() != null) {
         sb.append(path.getDevice());
      }
      if (path.isAbsolute()) {
         sb.append(separator);
      }
      // A UNC path is also absolute, so this second separator yields two in a row, as in
      // "\\server\share".
      if (path.isUNC()) {
         sb.append(separator);
      }
      int lastIndex = path.segmentCount() - 1;
      // An empty path appends no segments; the loop writes a separator after every segment except
      // the last.
      if (lastIndex >= 0) {
         for (int i = 0; i < lastIndex; i++) {
            sb.append(path.segment(i));
            sb.append(separator);
         }
         sb.append(path.segment(lastIndex));
      }
      // The trailing separator is kept so a directory path round-trips as it was parsed.
      if (path.hasTrailingSeparator()) {
          sb.append(separator);
      }
      return sb.toString();
   }

   public String toPortableString() {
      return path.toPortableString();
   }

   public IPath uptoSegment(int count) {
      return path.uptoSegment(count);
   }

}
