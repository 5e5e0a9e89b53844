/*
 * Installation helper for p2 actions: it finds where an installable unit's files are laid out
 * under the install folder, dropins or the profile cache, and builds the source and target paths
 * that actions receive in their parameter maps. Targets are resolved by expanding "(@env VAR
 * [default])" markers or by asking the user through a dialog, and the chosen location is
 * remembered as an IU property on the profile. It selects RPM packages to install or remove by
 * querying the rpm tool, and creates links through external processes. It also gathers RPM
 * directories for every artifact known to the provisioning context's simple artifact repositories.
 */
package com.vmware.vide.p2action;

import com.vmware.vide.p2action.rpm.RPMUtil;
import com.vmware.vide.utils.local.CommandStreamReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactDescriptor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless set of static helpers that take the p2 action parameter map and read the keys "iu",
 * "profile", "installFolder", "source", "target", "manipulator" and "context" from it.
 */
public class vIDEInstallHelper {
   private static final Logger logger = LoggerFactory.getLogger(vIDEInstallHelper.class); //$NON-NLS-1$
   private static final String OP_GETENV = "(@env "; //$NON-NLS-1$
   /**
    * Parameter key naming the framework configuration property that propagateTargetLocation sets
    * and cleanupTargetLocation clears.
    */
   public static final String     PROP_NAME               = "propName"; //$NON-NLS-1$
   public static final String     PROP_VALUE              = "propValue"; //$NON-NLS-1$
   public static final String     PROP_PREV_VALUE         = "previousValue"; //$NON-NLS-1$

   /**
    * Writes to both the slf4j logger and the plugin's Eclipse log; any exception raised while
    * logging is swallowed, so reporting an error never throws out of the caller.
    */
   private static void logError(String msg, Exception e) {
      try {
         logger.error(msg, e);
         P2ActionPlugin plugin = P2ActionPlugin.getInstance();
         plugin.getLog().log(new Status(IStatus.ERROR, "com.vmware.vide.p2action", 0, msg, e)); //$NON-NLS-1$
      } catch (Exception e1) {
         //just ignore it
      }
   }

   public static String getInstallFolder(Map<String,Object> parameters) {
      return (String) parameters.get("installFolder"); //$NON-NLS-1$
   }

   /*
    * Resolves the directory of the installable unit, looking in dropins first,
    * then in the install folder and finally in the profile's cache.
    */
   public static String getInstallDir(Map<String,Object> parameters) {
      // No IU means no directory to resolve, so null is returned without logging.
      IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$
      if (iu == null)
         return null;

      String installFolder = getInstallFolder(parameters);
      if (installFolder == null) {
         logError("installFolder is null",null); //$NON-NLS-1$
         return null;
      }

      String id = iu.getId();
      Version version = iu.getVersion();

      StringBuffer nameBuffer = new StringBuffer();
      // A feature IU id ends in ".feature.group", which is stripped because the on-disk feature
      // folder carries only the bare id.
      int featureNameIndex = id.indexOf(".feature.group"); //$NON-NLS-1$
      String dropinsDir;
      String pluginOrFeatureDir;
      if (featureNameIndex != -1) {
         dropinsDir = "/dropins/eclipse/features/"; //$NON-NLS-1$
         pluginOrFeatureDir = "/features/"; //$NON-NLS-1$
         nameBuffer.append(id.substring(0, featureNameIndex));
      } else {
         dropinsDir = "/dropins/eclipse/plugins/";  //$NON-NLS-1$
         pluginOrFeatureDir = "/plugins/"; //$NON-NLS-1$
         nameBuffer.append(id);
      }
      nameBuffer.append("_"); //$NON-NLS-1$
      // The folder name is id_version, e.g. id "com.x.feature.group" with version 1.0.0 gives
      // "com.x_1.0.0" under the features directories.
      nameBuffer.append(version);

      String name = nameBuffer.toString();

      StringBuffer install = new StringBuffer(installFolder); 
      install.append(dropinsDir);
      install.append(name);

      String resolvedDropinsDir = install.toString();
      String resolvedInstallDir = resolvedDropinsDir;
      // Dropins are checked first, so a copy there wins over one in the regular plugins or
      // features folder.
      if (!new File(resolvedInstallDir).exists()) {
         install = new StringBuffer(installFolder); 
         install.append(pluginOrFeatureDir);
         install.append(name);
         resolvedInstallDir = install.toString();
      }

      // Last fallback is the p2 bundle cache recorded as a local profile property, using the same
      // plugins or features subfolder and name.
      if (!new File(resolvedInstallDir).exists()) { //if not in installFolder (eclipse folder) then check profile
         Profile profile = (Profile) parameters.get("profile"); //$NON-NLS-1$
         String cacheDir = profile.getLocalProperty("org.eclipse.equinox.p2.cache"); //$NON-NLS-1$
         install = new StringBuffer(cacheDir);
         install.append(pluginOrFeatureDir);
         install.append(name);
         resolvedInstallDir = install.toString();
      }

      if (!new File(resolvedInstallDir).exists()) {
         // Only the dropins path and the last path tried are reported; the middle candidate is
         // overwritten by then.
         logError("ERROR unable to resolve install directory for id='" + id + "' version='"+version.toString()+"' installFolder='"+installFolder+"' Tried '" + resolvedDropinsDir + "' AND '"+ resolvedInstallDir +"'", null ); //$NON-NLS-1$
         return null;
      }

      return resolvedInstallDir;
   }   

   /**
    * Joins directory and file name and lets RPMUtil decide; an I/O failure while inspecting counts
    * as not an RPM.
    */
   private static boolean isValidRpmFile(File rpmDir, String rpmFile) {
      Path rpmPath = Paths.get(rpmDir.toString(), rpmFile);
      try {
         return RPMUtil.isRPM(rpmPath);
      } catch (IOException e) {
         logger.error("An error occurred during detecting a rpm file.", e);
         return false;
      }
   }

   /**
    * Checks installation by the full package name with version and release, so a different version
    * installed under the same name does not count.
    */
   public static boolean isInstalled(File rpmDir, String rpmFile) {
      try {
         String rpmName = getRpmName(rpmDir, rpmFile);

         if (rpmName == null) {
            logger.error("Failed to get rpm name for {}/{}", rpmDir, rpmFile);      //$NON-NLS-1$
            return false;
         }

         return RPMUtil.isRPMInstalled(rpmName);

      } catch (Exception e) {
         logger.error("Exception trying to run rpm to figure out if '" + rpmFile + "' is installed.", e); //$NON-NLS-1$
         return false;
      }
   }

   public static boolean isRpmStillRequired(File rpmDir, String rpmFile) {
      try {
         // Uses the bare package name without version or release, because dependents require the
         // package by name.
         String rpmName = getRpmName(rpmDir, rpmFile, false, false);

         if (rpmName == null) { // something is wrong, the rpm name could not be read
            logger.error("Failed to get rpm name for {}/{}", rpmDir, rpmFile);   //$NON-NLS-1$
            return false;
         }

         ProcessBuilder pb = new ProcessBuilder("rpm","-q","--whatrequires",rpmName); //$NON-NLS-1$ //$NON-NLS-2$
         Process proc = pb.start();

         // Both output streams are drained on their own threads while waiting, so the child cannot
         // block on a full pipe; the joins make sure the output is complete before it is read.
         CommandStreamReader stderrReaderThread = new CommandStreamReader(proc.getErrorStream()); //$NON-NLS-1$
         CommandStreamReader stdoutReaderThread = new CommandStreamReader(proc.getInputStream()); //$NON-NLS-1$
         stderrReaderThread.start();
         stdoutReaderThread.start();

         proc.waitFor();
         stdoutReaderThread.join();
         stderrReaderThread.join();

         // exit code 1 with "no package requires" means nothing depends on the rpm; anything else is unexpected
         if ( proc.exitValue() == 0) { // rpm --whatrequires rpmName returned a list of dependencies on rpmName. 
            return true;
         } else if ( proc.exitValue() == 1 && stdoutReaderThread.getOutput().indexOf("no package requires") != -1) { //$NON-NLS-1$
            return false;
         } else {
            logger.error("'rpm -q --whatrequires {}' exited with {}.  RPM cmd stderr='{}'", rpmName, proc.exitValue(), stderrReaderThread.getOutput()); //$NON-NLS-1$
         }
      } catch (Exception e) {
         logger.error("Exception trying to run rpm to figure out if '" + rpmFile + "' is required.", e); //$NON-NLS-1$
      }

      return false;
   }

   /**
    * Returns null instead of throwing when RPMUtil fails, so callers must check for null.
    */
   public static String getRpmName(File rpmDir, String rpmFile, boolean includeVersion, boolean includeRelease) {
      String rpmName = null;
      Path rpmPath = Paths.get(rpmDir.toString(), rpmFile);
      try {
         rpmName = RPMUtil.getRPMName(rpmPath, includeVersion, includeRelease);
      } catch (Exception e) {
         logger.error("Exception trying to get rpm name for " + rpmPath.toString(), e); //$NON-NLS-1$
      }
      return rpmName;
   }

   /**
    * Shorthand for the full name including version and release, as isInstalled needs.
    */
   public static String getRpmName(File rpmDir, String rpmFile) {
      return getRpmName(rpmDir, rpmFile, true, true);
   }

   /** Retrieves a list of RPMs defined by a manifest file in a feature bundle.
    * 
    * @param rpmManifest file containing RPM installation manifest
    * @return list of RPM file name
    */
   private static List<String> readFeatureRpmManifest(File rpmManifest) {
      // Lines are trimmed and lines starting with '#' are skipped; file order is kept. On a read
      // error the stack trace is printed and the lines read so far are returned.
      List<String> rpmList = new ArrayList<String>(20);
      BufferedReader in = null;
      try {
         in = new BufferedReader(new FileReader(rpmManifest));
         String str;
         while ((str = in.readLine()) != null) {
            str = str.trim();
            if (!str.startsWith("#")) { // $NON-NLS-1$
               rpmList.add(str);
            }

         }
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
      finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return rpmList;
   }

   /** Retrieves a list of RPMs that need to be installed or uninstalled.
    * 
    * @param rpmDir directory containing RPMs
    * @param install if true will return a list of RPMs that need to be
    *        be installed, otherwise a list of RPMs that need to be uninstalled.
    * @return list of RPMs that need to be installed or uninstalled
    */
   public static List<String> getRPMList(File rpmDir, boolean install) {
      List<String> filteredRpms = new ArrayList<>();
      // A missing directory, or a path that is a file, yields an empty list instead of an error.
      if (!rpmDir.exists() || !rpmDir.isDirectory()) {
         return filteredRpms;
      }
      // A manifest, when present, decides which files are considered and in what order; otherwise
      // every entry in the directory is a candidate, in listing order.
      Path rpmManifestPath = RPMUtil.getRPMManifest(rpmDir.toPath());
      List<String> rpms = null;
      if(rpmManifestPath != null) { 
         logger.info("Reading rpm install list from " + rpmManifestPath.toString()); //$NON-NLS-1$
         rpms = readFeatureRpmManifest(rpmManifestPath.toFile());
      } else {
         rpms = Arrays.asList(rpmDir.list());
      }
      for (String rpm : rpms) {
         if (isValidRpmFile(rpmDir, rpm))
         {
            boolean isRpmInstalled = isInstalled(rpmDir, rpm);
            // Install mode keeps RPMs not yet installed and uninstall mode keeps installed ones,
            // e.g. with a.rpm installed and b.rpm not, install gives [b.rpm] and uninstall gives
            // [a.rpm].
            if ((install && !isRpmInstalled) || (!install && isRpmInstalled)) {
               filteredRpms.add(rpm);
            }
         }
      }
      return filteredRpms;
   }

   public static Map<String,Object> replaceSourcePath(Map<String,Object> parameters) {
      // Works on a shallow copy, so the caller's map keeps its original "source".
      Map<String,Object> newParams = new HashMap<String,Object>();
      newParams.putAll(parameters);
      if (!newParams.containsKey("source")) { //$NON-NLS-1$
         return newParams;
      }

      org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path((String)newParams.get("source")); //$NON-NLS-1$
      // Only a relative "source" is rewritten, and "@artifact" stays for the copy to resolve. If
      // the install dir cannot be resolved, the source stays relative.
      if (path.isAbsolute() || "@artifact".equals(newParams.get("source"))) { //$NON-NLS-1$
         return newParams;
      }

      String install = getInstallDir(newParams);
      if (install != null) {
         StringBuffer newSource = new StringBuffer(install);
         newSource.append('/');
         // The relative source is appended in OS form, e.g. install dir D and source "bin/tool"
         // give "D/bin/tool" on Linux and "D/bin\tool" on Windows.
         newSource.append(path.toOSString());
         newParams.put("source", newSource.toString()); //$NON-NLS-1$
      }
      return newParams;
   }

   /** Returns an absolute path to a file using a pattern.
    * 
    * Given a search directory and a name of the file
    * or a name pattern for a member of the search directory finds a file.
    * If there are many matches one, which is found first, is the result.
    * The pattern is an extension of exact file name that may contain
    * asterisk symbols indicating arbitrary parts of the file name.
    * 
    * @param searchDir existing directory to be searched in
    * @param namePart name or name pattern of a file in the searchDir
    * @return absolute path to the file member of searchDir
    */
   public static String findFilePathPattern(String searchDir, final String namePart) throws IOException {
      File[] files = null;
      // With an asterisk the whole file name must match the translated pattern; without one any
      // file whose name contains namePart matches, e.g. "foo" matches "libfoo.so".
      if (namePart.contains("*")) { //$NON-NLS-1$
         String regexp = translateAsteriscToRegularExpression(namePart);
         final Pattern pattern = Pattern.compile(regexp);
         File dir = new File(searchDir);
         files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File path) {
               Matcher m = pattern.matcher(path.getName());
               return m.matches();
            }
         });
      }
      else {
         File dir = new File(searchDir);
         files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File path) {
               return (path.getName().contains(namePart));
            }
         });
      }
      // listFiles returns null when searchDir is not a readable directory; that case and no match
      // both end in the IOException below. With several matches the first in listing order is
      // returned.
      if (files != null && files.length > 0) {
         return files[0].getCanonicalPath();
      }
      throw new IOException("Unable to find matching file '" + namePart + "' in " + searchDir); //$NON-NLS-1$
   }


   /** Translates a wild card expression into a regular expression.
    * 
    * Every asterisk in the input string is replaced
    * with the .* sequence in the output string.
    * All the remaining part of the input string is included into
    * regular expression without modification. 
    * 
    * @param s input string
    * @return regular expression without * signs
    */
   private static String translateAsteriscToRegularExpression(String s) {
      // Each run of text between asterisks is quoted as a literal, so regex metacharacters such as
      // '.' match only themselves; e.g. "foo*.rpm" becomes \Qfoo\E.*\Q.rpm\E.
      StringBuilder sb = new StringBuilder();
      int start = 0;
      for (int index = 0; index < s.length(); ++index) {
         if (s.charAt(index) == '*') {
            sb.append(Pattern.quote(s.substring(start, index)));
            sb.append(".*"); //$NON-NLS-1$
            start = index + 1;
         }
      }
      sb.append(Pattern.quote(s.substring(start)));
      return sb.toString();
   }

   /**
    * Expands env markers in "target" in place on the given map; a missing target leaves the map
    * unchanged.
    */
   public static void updateTargetParam(Map<String, Object> newParams) {
      String target = (String) newParams.get("target"); //$NON-NLS-1$
      if (target != null) {
         newParams.put("target", translateEnv(target)); //$NON-NLS-1$
      }
   }

   /**
    * subDir is appended as is to the IU's install directory, so it should start with a separator,
    * e.g. "/bin"; "source" is then a name or asterisk pattern for findFilePathPattern.
    */
   public static String resolveSourcePath(Map<String, Object> params, String subDir) throws IOException {
         String install = getInstallDir(params);
         String namePart = (String) params.get("source"); //$NON-NLS-1$
         return findFilePathPattern(install+subDir, namePart);
      }

   public static String resolveTargetPath(final Map<String, Object> params, final String packageName) {
      String target = (String) params.get("target"); //$NON-NLS-1$
      // With no target given, the user is asked, and the dialog is pre-filled with the location
      // stored for this IU by an earlier run.
      if (target == null) {
         IInstallableUnit iu = (IInstallableUnit) params.get("iu"); //$NON-NLS-1$
         Profile profile = (Profile) params.get("profile"); //$NON-NLS-1$
         final String previousLocation = profile.getInstallableUnitProperty(iu, TARGET_LOCATION);
         final Display display = PlatformUI.getWorkbench().getDisplay();
         // syncExec runs the dialog on the UI thread and blocks this thread until it closes, so
         // the params map is read below only after the user's choice is stored.
         display.syncExec(new Runnable() {
            @Override
            public void run() {
               LocationDialog dialog = new LocationDialog(
                     display.getActiveShell(), packageName, previousLocation);
               if (dialog.open() == Window.OK) {
                  params.put("target", dialog.getResultDir()); //$NON-NLS-1$
               }
            }
         });
         target = (String) params.get("target"); //$NON-NLS-1$
         if (target == null || target.isEmpty()) {
            // Cancel or an empty choice aborts with CANCELED_BY_USER, which callers can compare
            // against the exception message.
            throw new RuntimeException(CANCELED_BY_USER);
         }
         // The chosen location is stored as an IU property on the profile so later runs and
         // cleanupTargetLocation can find it.
         profile.setInstallableUnitProperty(iu, TARGET_LOCATION, target);
      } else {
         // A given target is expanded and written back, so later actions reading "target" from the
         // same map see the expanded path.
         target = translateEnv(target);
         params.put("target", target); //$NON-NLS-1$
      }
      return target;
   }

   /**
    * Exception message thrown by resolveTargetPath when the user cancels the location dialog.
    */
   public static final String CANCELED_BY_USER = "Canceled by the user"; //$NON-NLS-1$
   /**
    * Profile IU property that holds the target location chosen for an IU; it is set by
    * resolveTargetPath and cleared by cleanupTargetLocation.
    */
   private static final String TARGET_LOCATION = "targetLocation"; //$NON-NLS-1$
   private static final String DROPINS = "dropins"; //$NON-NLS-1$
   private static final String FEATURES = "features"; //$NON-NLS-1$
   private static final String PLUGINS = "plugins"; //$NON-NLS-1$
   private static final String RPM_DIR = "rpm"; //$NON-NLS-1$ 

   /**
    * When a property name is given, the resolved "target" is written as a framework configuration
    * property; a "manipulator" must be present in that case.
    */
   public static void propagateTargetLocation(Map<String, Object> params) throws Exception {
      String name = (String) params.get(PROP_NAME);
      if (name != null) {
         Manipulator manipulator = (Manipulator) params.get("manipulator"); //$NON-NLS-1$
         manipulator.getConfigData().setProperty(name, (String) params.get("target")); //$NON-NLS-1$
      }
   }

   /**
    * Undoes propagateTargetLocation and resolveTargetPath: clears the configuration property when
    * a manipulator is available, then always clears the stored IU location.
    */
   public static void cleanupTargetLocation(Map<String, Object> params) {
      String name = (String) params.get(PROP_NAME);
      if (name != null) {
         Manipulator manipulator = (Manipulator) params.get("manipulator"); //$NON-NLS-1$
         if (manipulator != null) {
            manipulator.getConfigData().setProperty(name, null);
         }
      }
      IInstallableUnit iu = (IInstallableUnit) params.get("iu"); //$NON-NLS-1$
      Profile profile = (Profile) params.get("profile"); //$NON-NLS-1$
      profile.setInstallableUnitProperty(iu, TARGET_LOCATION, null);
   }

   /**
    * Reads a process stream to its end and discards the bytes, then closes it; a failure is logged
    * under the thread's name.
    */
   static class InputStreamThread extends Thread
   {
      InputStream is;
      InputStreamThread( String name, InputStream is) {
         super(name);
         this.is = is;
      }
      @Override
      public void run() {
         try {
            while (is.read()>=0) {
            }
         } catch (IOException e) {
            logError(getName(), e);
         } finally {
            try {
               is.close();
            } catch (IOException e) {
               logError(getName(), e);
            }
         }
      }
   }

   private static boolean isWindows() {
      return  (System.getProperty("os.name")).toLowerCase().contains("windows");
   }

   /**
    * On Windows, cmd runs "help" piped through find, and exit 0 means MKLINK is listed; every
    * other platform is assumed to support links. A start failure or interruption reports no
    * support.
    */
   public static boolean checkLinkSupported() {
      if (isWindows()) {
         ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "help", "|","find", "\"MKLINK\"");
         try {
            Process proc = pb.start(); 
            Thread it = new InputStreamThread("StdOut reader", proc.getInputStream());
            Thread et = new InputStreamThread("StdErr reader", proc.getErrorStream());
            it.start();
            et.start();
            proc.waitFor();
            it.join();
            et.join();
            return proc.exitValue()==0;
         } catch (IOException e) {
            return false;
         } catch (InterruptedException e) {
            return false;
         }
      }
      return true;
   }           

   /**
    * Creates a link in the out directory.
    * 
    * Current implementation uses an external process.
    * 
    * @param out directory to place a link
    * @param fileName name of the link to be created
    * @param linkName name of the file to be referred from the link
    * @param symlink if true then a symbolic link is to be created
    * @throws IOException
    * @throws InterruptedException
    */
   public static void mklink(File out, String fileName/*link*/, String linkName/*file*/, boolean symlink) 
         throws IOException, InterruptedException
   {
      ProcessBuilder pb = null;
      if (isWindows()) {
         // A relative target is resolved against the link's parent inside out, the same base the
         // link will use, to find out whether it names a directory.
         File linkFile = new File(linkName);
         if (!linkFile.isAbsolute()) {
            linkFile = new File(new File(out,fileName).getParentFile(),linkName);
         }
         // Directory targets get a directory symlink (/d) whatever symlink says; file targets get
         // a file symlink or, when symlink is false, a hard link (/h).
         if (linkFile.isDirectory()) {
            pb = new ProcessBuilder("cmd", "/c", "mklink", "/d", fileName, linkName);
         } else if (symlink) {
            pb = new ProcessBuilder("cmd", "/c", "mklink", fileName, linkName);
         } else {
            pb = new ProcessBuilder("cmd", "/c", "mklink", "/h", fileName, linkName);
         }
      } else {
         if (symlink) {
            // ln takes the target first and the link name second, the reverse of this method's
            // parameter order.
            pb = new ProcessBuilder("ln", "-s", linkName, fileName);
         } else {
            pb = new ProcessBuilder("ln", linkName, fileName);
         }
      }
      // Running in out makes relative link names and targets resolve against that directory.
      pb.directory(out);
      Process proc = pb.start(); 
      Thread it = new InputStreamThread("Mklink stdOut reader", proc.getInputStream());
      Thread et = new InputStreamThread("Mklink stdErr reader", proc.getErrorStream());
      it.start();
      et.start();
      proc.waitFor();
      it.join();
      et.join();
      // A non-zero exit becomes an IOException; the command's output is drained and discarded, so
      // it is not included.
      if (proc.exitValue() != 0) {
         throw new IOException("Link command exited with " + proc.exitValue() + " for " + fileName); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   public static String translateEnv(String str) {
      StringBuilder sb = new StringBuilder();
      int index = 0;
      while (index<str.length()) {
         if (str.startsWith(OP_GETENV, index)) {
            int rollback = index;
            index = index + OP_GETENV.length();
            int vstart = index = skipSpaces(str, index);
            int vend = index = getVariable(str,index);
            // At end of string c defaults to a space so the name is accepted; the next read then
            // gives '\0', which takes the default branch, e.g. a trailing "(@env HOME" gives
            // HOME's value or an empty string.
            char c = index<str.length() ? str.charAt(index) : ' ';
            if (Character.isWhitespace(c) || c==')') {
               String var = str.substring(vstart,vend);
               index = skipSpaces(str, index);
               c = index<str.length() ? str.charAt(index) : '\0';
               if (c==')') {
                  String val = System.getenv(var);
                  if (val==null) {
                     System.err.println(String.format("Environment variable [%s] is not defined",var));
                     // An unset variable with no default keeps the original marker text, closing
                     // parenthesis included, in the output.
                     sb.append(str.substring(rollback,index+1));
                  }
                  else {
                     sb.append(val);
                  }
                  ++index;
               } else {
                  StringBuilder valstr = new StringBuilder();
                  // A quoted default may contain spaces and ')' characters, e.g. "(@env X 'a b)')"
                  // gives "a b)" when X is unset.
                  if (c=='\''||c=='\"') {
                     index = getQuotedValue(str,index,valstr);
                  } else {
                     vstart = index;
                     vend = index = getValue(str,index);
                     valstr.append(str.substring(vstart, vend));
                  }
                  index = skipSpaces(str, index);
                  if (index<str.length()&&str.charAt(index)==')') {
                     ++index;
                  }
                  else {
                     // A missing ')' is only reported; the default is still applied and scanning
                     // continues from here.
                     System.err.println(String.format("Missing closing parents [%s]",str));
                  }
                  String val = System.getenv(var);
                  if (val==null) {
                     val = valstr.toString();
                  }
                  sb.append(val);
               }
            } else {
               // The name contained a character that is neither letter, digit nor '_'; the scanned
               // text goes back unchanged and scanning resumes after the offending character.
               System.err.println(String.format("Bad char[%c] in variable name in the string [%s]",c, str));
               sb.append(str.substring(rollback,index));
               ++index;
            }
         } else {
            sb.append(str.charAt(index));
            ++index;
         }
      }
      return sb.toString();
   }

   private static int skipSpaces(String str, int index) {
      while (index<str.length() && Character.isWhitespace(str.charAt(index))) {
         ++index;
      }
      return index;
   }


   /**
    * Returns the index just past a run of letters, digits and underscores, which form a variable
    * name.
    */
   private static int getVariable(String str, int index) {
      while (index<str.length()) {
         char c = str.charAt(index);
         if (!Character.isLetterOrDigit(c)&&c!='_') {
            break;
         }
         ++index;
      }

      return index;
   }

   /**
    * Returns the index of the first whitespace or ')', which ends an unquoted default value.
    */
   private static int getValue(String str, int index) {
      while (index<str.length()) {
         char c = str.charAt(index);
         if (Character.isWhitespace(c)||c==')') {
            break;
         }
         ++index;
      }

      return index;
   }

   /**
    * index must point at the opening quote; the quote character preceded by a backslash is taken
    * literally, e.g. 'it\'s' yields it's. Returns the index after the closing quote, or the string
    * length when it is missing.
    */
   public static int getQuotedValue(String str, int index, StringBuilder out) {
      char searchFor = str.charAt(index);
      boolean found = false;
      ++index;
      while (index<str.length()) {
         if (str.substring(index).startsWith("\\"+searchFor)) {
            out.append(str.charAt(index+1));
            index = index+2;
            continue;
         }
         if (str.charAt(index)==searchFor) {
            ++index;
            found = true;
            break;
         }
         out.append(str.charAt(index));
         ++index;
      }
      if (!found) {
         System.err.println("Unmatched "+searchFor+".");
      }
      return index;
   }
   
   /**
    * Returns null both when "iu" is absent and when it holds another type, unlike the direct casts
    * elsewhere.
    */
   public static IInstallableUnit getInstallableUnit(Map<String, Object> parameters) {
      Object o = parameters.get("iu");
      if (o instanceof IInstallableUnit){
         return (IInstallableUnit)o;
      } else {
         return null;
      }
   }
   
   public static ProvisioningContext getProvisioningContext(Map<String, Object> parameters) {
      Object o = parameters.get("context");
      if (o instanceof ProvisioningContext){
         return (ProvisioningContext)o;
      } else {
         return null;
      }
   }
   
   public static List<IArtifactRepository> getArtifactRepositories(ProvisioningContext context) {
      final List<IArtifactRepository> artifactRepositories = new ArrayList<IArtifactRepository>();
      IQueryable<IArtifactRepository> queryArtifactRepositories = context.getArtifactRepositories(new NullProgressMonitor());
      // The query's perform copies every repository the iterator yields into the list and returns
      // null, so the list, not the query result, carries the answer.
      queryArtifactRepositories.query(new IQuery<IArtifactRepository>(){
          public IQueryResult<IArtifactRepository> perform(Iterator<IArtifactRepository> iterator)
          {
              while (iterator.hasNext())
              {
            	  artifactRepositories.add(iterator.next());
              }
              return null;
          }
          public IExpression getExpression()
          {
              return null;
          }
      }, new NullProgressMonitor());
      
      return artifactRepositories;
   }
   
   /**
    * Drops ".feature.group" or ".feature.jar" and everything after, so an IU id compares with a
    * feature's artifact id, e.g. "a.b.feature.jar" becomes "a.b".
    */
   private static String normalizeId(String id) {
      int index = -1;
      if ( (index = id.indexOf(".feature.group")) != -1) {
         return id.substring(0, index);
      } else if ( (index = id.indexOf(".feature.jar")) != -1) {
         return id.substring(0, index);
      } else {
         return id;
      }
   }
   
   private static boolean artifactKeyEquivalent(IArtifactKey key, String iuid, Version version) {
      String id = normalizeId(iuid);

      // Both the normalized id and the version must match exactly.
      if (key.getId().equals(id) && ((Object) version).equals(key.getVersion())) {
         return true;
      }
      
      return false;
   }
   
   public static List<IArtifactRepository> findArtifactRepositoriesByIUID(String iuid, Version version, List<IArtifactRepository> repositories) {
      List<IArtifactRepository> foundRepositories = new ArrayList<IArtifactRepository>();
      
      // Only SimpleArtifactRepository instances expose their descriptors here; other repository
      // types are skipped. Each matching repository is added once, because the scan stops at its
      // first matching descriptor.
      for (IArtifactRepository repository : repositories) {
         if (repository instanceof SimpleArtifactRepository) {
            SimpleArtifactRepository repo = (SimpleArtifactRepository) repository;
            Set<SimpleArtifactDescriptor> descriptors = repo.getDescriptors();
            boolean found = false;
            for (SimpleArtifactDescriptor desc : descriptors) {
               IArtifactKey key = desc.getArtifactKey();
               if (artifactKeyEquivalent(key, iuid,version)) {
                  found = true;
                  break;
               }
            }
            if (found) {
               foundRepositories.add(repo);
            }
         }
      }
      
      
      return foundRepositories;
   }
   
   private static List<Path> searchRPMDirectoriesByArtifactKey(Path eclipseDir, IArtifactKey key) {
      List<Path> rpmDirectories = new ArrayList<Path>();
      // Folder name id_version, matching the layout getInstallDir resolves.
      String name = key.getId() + '_' + key.getVersion().toString();
      
      File dropinsDir = Paths.get(eclipseDir.toString(), DROPINS).toFile();
      if (dropinsDir.isDirectory()) {
         for (File f : dropinsDir.listFiles()) {
            if (f.isDirectory()) {
               String dir = f.toPath().toString();
               String dirName = f.toPath().getFileName().toString();

               // Check dropins/plugins/ or dropins/features directly,
               // otherwise treat the directory as a site with its own plugins and features.
               if (dirName.equals(PLUGINS) || dirName.equals(FEATURES)) {
                  Path rpmDirPath = Paths.get(dir, name, RPM_DIR);
                  if (rpmDirPath.toFile().isDirectory()) {
                     rpmDirectories.add(rpmDirPath);
                  }
               } else {
                  Path rpmDirPath = Paths.get(dir, PLUGINS, name, RPM_DIR);
                  if (rpmDirPath.toFile().isDirectory()) {
                     rpmDirectories.add(rpmDirPath);
                  }

                  rpmDirPath = Paths.get(dir, FEATURES, name, RPM_DIR);
                  if (rpmDirPath.toFile().isDirectory()) {
                     rpmDirectories.add(rpmDirPath);
                  }
               }
            }
         }
      }
      
      // After dropins, the regular plugins and features folders are checked, so dropins paths come
      // first in the result.
      Path rpmDirPath = Paths.get(eclipseDir.toString(), PLUGINS, name, RPM_DIR);
      if (rpmDirPath.toFile().isDirectory()) {
         rpmDirectories.add(rpmDirPath);
      }

      rpmDirPath = Paths.get(eclipseDir.toString(), FEATURES, name, RPM_DIR);
      if (rpmDirPath.toFile().isDirectory()) {
         rpmDirectories.add(rpmDirPath);
      }

      return rpmDirectories;
   }
   
   public static LinkedHashSet<Path> getRPMDirectoriesInArtifactRepositories(Path eclipseDir, Path iuRpmDir, List<IArtifactRepository> repositories) {
      LinkedHashSet<Path> rpmDirectories = new LinkedHashSet<Path>();
      // The IU's own RPM directory goes in first, and the LinkedHashSet keeps insertion order
      // while dropping duplicates from artifacts found in several repositories.
      rpmDirectories.add(iuRpmDir);
      
      for ( IArtifactRepository repo : repositories) {
         if (repo instanceof SimpleArtifactRepository) {
            for (SimpleArtifactDescriptor desc : ((SimpleArtifactRepository) repo).getDescriptors()) {
               rpmDirectories.addAll(searchRPMDirectoriesByArtifactKey(eclipseDir, desc.getArtifactKey()));
            }
         }
      }
      
      return rpmDirectories;
   }
}
