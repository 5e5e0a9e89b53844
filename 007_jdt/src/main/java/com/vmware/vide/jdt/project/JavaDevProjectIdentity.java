/*
 * Creates a Java-nature workspace project and builds its raw classpath from a map of string
 * properties. createIProject creates and opens the project and gives it the Java nature. It then
 * gathers classpath entries in a fixed order: source folders, then at most one JRE or
 * execution-environment container, then other containers, then libraries. These are set together
 * with an output folder. Each list-valued property is first passed through Utils.replaceContent
 * with the same map, and the results are split by the inner PathsStringParser into ';'-separated
 * blocks of ','-separated fields. Source and output folders that are missing are created one
 * segment at a time.
 */
package com.vmware.vide.jdt.project;

import com.vmware.vide.jdt.JavaDevPlugin;
import com.vmware.vide.project.config.devkit.ProjectNatureInfo;
import com.vmware.vide.project.manager.AbstractProjectIdentity;
import com.vmware.vide.project.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.ClasspathAttribute;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;

public class JavaDevProjectIdentity extends AbstractProjectIdentity {

   /**
    * Read at class load through the plug-in's shared instance, which is set only in its start
    * method, so this class must first be used after the plug-in has started.
    */
   private static final ILog logger = JavaDevPlugin.getDefault().getLog();

   /**
    * Comma-separated library paths; relative ones are placed under the project.
    */
   private static final String KEY_CLASS_LIBRARY_PATHS = "CLASS_LIBRARY_PATHS";

   /**
    * Parser-format blocks, each a library path followed by attribute name/value pairs.
    */
   private static final String KEY_CLASS_LIBRARY_PATHS_ATTRS = "CLASS_LIBRARY_PATHS_ATTRS";

   /**
    * Parser-format blocks, each a source folder optionally followed by its own output folder.
    */
   private static final String KEY_SRC_PATHS = "SRC_PATHS";

   /**
    * Project-relative default output folder; when absent or empty the project root is used.
    */
   private static final String KEY_OUTPUT_PATH = "OUTPUT_PATH";

   /**
    * Parser-format blocks, each a container path followed by attribute name/value pairs.
    */
   private static final String KEY_CLASS_CONTAINER_PATHS = "CLASS_CONTAINER_PATHS";

   /**
    * Holds DefaultInstalledJRE, DefaultJavaEE (or empty) for the computed default environment, or
    * an execution environment id.
    */
   private static final String KEY_SYSTEM_CONTAINER = "SYSTEM_CONTAINER";

   private static final String DEFAULT_JAVA_EE = "DefaultJavaEE";

   private static final String DEFAULT_INSTALLED_JRE = "DefaultInstalledJRE";

   public JavaDevProjectIdentity() {
      super();
   }

   @Override
   public String getProjectNatureID() {
      return JavaCore.NATURE_ID;
   }

   @Override
   public String getProjectPerspectiveID() {
      return "org.eclipse.jdt.ui.JavaPerspective";
   }

   @Override
   public IProject createIProject(String projectname, String projectpath,
                                  Map<String, String> properties,
                                  IProgressMonitor monitor) throws Exception {

      // Get a project handle
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
               projectname);

      // Create the project description
      IProjectDescription desc = ResourcesPlugin.getWorkspace()
               .newProjectDescription(projectname);

      // Set the project location unless it lies directly in the workspace root
      if (!Platform.getLocation().equals(
               new Path(projectpath).removeLastSegments(1))) {
         // The default location is kept only when projectpath's parent is the workspace location;
         // with workspace /ws, "/ws/demo" keeps the default while "/other/demo" sets an explicit
         // location.
         desc.setLocation(new Path(projectpath));
      }
      project.create(desc, null);
      project.open(null);
      IPath projectPath = project.getFullPath();

      // A one-element array replaces any natures in the description, so the project ends up with
      // exactly the Java nature.
      String[] natures = new String[1];
      natures[0] = JavaCore.NATURE_ID;
      desc.setNatureIds(natures);
      project.setDescription(desc, null);

      // Setup classpath
      List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();

      // add source paths
      entries.addAll(getSrcPaths(project, properties));

      // add system containers
      entries.addAll(getSystemContainers(properties));

      // add class containers
      entries.addAll(getContainerPaths(project, properties));

      // add class libraries
      entries.addAll(getLibraryPaths(project, properties));

      // set output path
      String outputDir = properties.get(KEY_OUTPUT_PATH);
      // An empty relative path becomes the project root once it is appended to projectPath below.
      IPath outputPath = new Path("");
      if (outputDir != null && !outputDir.isEmpty()) {
         outputDir = Utils.replaceContent(outputDir, properties);
         outputPath = new Path(outputDir);
         IFolder folder = project.getFolder(outputPath);
         if (!folder.exists()) {
            createFolder(project, outputPath);
         }
      }
      // For project "demo" with OUTPUT_PATH "bin" this gives /demo/bin; with no OUTPUT_PATH it
      // gives /demo.
      outputPath = projectPath.append(outputPath);

      JavaProject javaProject = (JavaProject) JavaCore.create(project);
      IClasspathEntry[] classpathEntries = entries
               .toArray(new IClasspathEntry[entries.size()]);
      // Replaces the whole raw classpath and output location in one call, so the order gathered
      // above is the final classpath order.
      javaProject.setRawClasspath(classpathEntries, outputPath, monitor);

      return project;
   }

   @Override
   public void configureProject(IProject project, File projectfile,
                                ProjectNatureInfo[] vmwareprojectnatures,
                                Map<String, String> properties,
                                boolean onFinish,
                                IProgressMonitor monitor) throws Exception {
      // No extra configuration

   }

   /**
    * For each parsed block, field 0 is the source folder and the optional field 1 its output
    * folder; both are created if missing and made workspace-absolute under the project.
    */
   private List<IClasspathEntry> getSrcPaths(IProject project,
                                             Map<String, String> properties)
            throws CoreException {
      List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
      IPath projectPath = project.getFullPath();
      String srcPathNameList = properties.get(KEY_SRC_PATHS);
      if (srcPathNameList != null) {
         srcPathNameList = Utils.replaceContent(srcPathNameList, properties);
         PathsStringParser parser = new PathsStringParser(srcPathNameList);
         parser.parse();
         // Parse errors (an unclosed quote) only go to standard error; the partial result is still
         // used.
         if (!parser.errors.isEmpty()) {
            System.err.println(parser.errors);
         }
         for (List<String> paths : parser.result) {
            // A block whose first field is empty, such as the one after a trailing ';', adds no
            // entry.
            if (paths.get(0).isEmpty()) {
               continue;
            }
            IPath srcPath = new Path(paths.get(0));
            // A null output location leaves the source entry on the project's default output
            // folder.
            IPath outPath = null;
            createFolder(project, srcPath);
            if (paths.size() > 1) {
               outPath = new Path(paths.get(1));
               // An empty second field, as in "src,", gives a zero-segment path: no folder is
               // created and the output resolves to the project root itself.
               if (outPath.segmentCount() > 0) {
                  createFolder(project, outPath);
               }
               outPath = projectPath.append(outPath);
            }
            entries.add(JavaCore.newSourceEntry(
                     projectPath.append(srcPath), new IPath[] {}, outPath));
         }
      }
      return entries;
   }

   /**
    * Walks the path one segment at a time starting at the project and creates each missing level,
    * so "src/main/java" works even when none of its folders exist yet.
    */
   private void createFolder(IProject project, IPath path) throws CoreException {
      Object container = project;
      for (int i = 0; i < path.segmentCount(); i++) {
         IFolder f = ((IContainer) container).getFolder(new Path(path
                  .segment(i)));
         if (!f.exists()) {
            f.create(true, true, null);
         }
         container = f;
      }
   }

   /**
    * Get library paths from project properties
    * 
    * @param project
    * @param properties
    * @return a list of class library pathes
    * @throws CoreException
    */
   private List<IClasspathEntry> getLibraryPaths(IProject project,
                                                 Map<String, String> properties)
            throws CoreException {
      List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
      IPath projectPath = project.getFullPath();

      // Simple class libraries
      String libPathNameList = properties.get(KEY_CLASS_LIBRARY_PATHS);
      if (libPathNameList != null && !libPathNameList.isEmpty()) {
         libPathNameList = Utils.replaceContent(libPathNameList, properties);
         // Split on commas, dropping the white space around them
         String[] libs = libPathNameList.split("\\s*,\\s*");
         for (String lib : libs) {
            if (!lib.isEmpty()) {
               IPath libPath = new Path(lib);
               // Relative paths are anchored at the project, so "lib/a.jar" becomes
               // /demo/lib/a.jar; absolute paths are used unchanged.
               if (!libPath.isAbsolute()) {
                  libPath = projectPath.append(libPath);
               }
               entries.add(JavaCore.newLibraryEntry(libPath, null, null));
            }
         }
      }

      // Class library with extra attributes
      libPathNameList = properties.get(KEY_CLASS_LIBRARY_PATHS_ATTRS);
      if (libPathNameList != null && !libPathNameList.isEmpty()) {
         libPathNameList = Utils.replaceContent(libPathNameList, properties);
         PathsStringParser parser = new PathsStringParser(libPathNameList);
         parser.parse();
         if (!parser.errors.isEmpty()) {
            System.err.println(parser.errors);
         }
         for (List<String> block : parser.result) {
            if (block.isEmpty()) {
               continue;
            }
            String path = block.get(0);
            if (path.isEmpty()) {
               continue;
            }
            IPath libPath = new Path(path);
            if (!libPath.isAbsolute()) {
               libPath = projectPath.append(libPath);
            }
            List<IClasspathAttribute> attrs = new ArrayList<IClasspathAttribute>();
            if (block.size() > 1) {
               // Fields after the path are read as name/value pairs starting at index 1. With
               // ["x.jar", "n", "v", "extra"] only n=v is added, because a trailing name without a
               // value is ignored. Pairs with an empty name are skipped as well.
               for (int i = 1; i + 1 < block.size(); i = i + 2) {
                  String name = block.get(i);
                  if (!name.isEmpty()) {
                     String value = block.get(i + 1);
                     attrs.add(JavaCore.newClasspathAttribute(name, value));
                  }
               }
            }
            // Built with no access rules and not exported.
            entries.add(JavaCore.newLibraryEntry(libPath, null, null,
                     new IAccessRule[0], attrs.toArray(
                              new IClasspathAttribute[attrs.size()]), false));

         }
      }
      return entries;
   }

   /**
    * Returns at most one container entry; when the requested JRE or environment is not found, the
    * failure is logged and an empty list comes back, so the project is created without a JRE
    * container.
    */
   private List<IClasspathEntry> getSystemContainers(Map<String, String> properties) {

      List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();

      String systemContainer = properties.get(KEY_SYSTEM_CONTAINER);

      // Add a default JRE
      if (systemContainer != null && systemContainer.equals(DEFAULT_INSTALLED_JRE)) {
         IClasspathEntry entry = JavaRuntime.getDefaultJREContainerEntry();
         if (entry == null) {
            logger.log(new Status(Status.ERROR, JavaDevPlugin.PLUGIN_ID,
                                  "Default JRE was not specified."));
         } else {
            // A new container entry is built from only the default entry's path.
            entries.add(JavaCore.newContainerEntry(entry.getPath()));
         }
         return entries;
      }

      // A null, empty or DefaultJavaEE value picks the computed default environment; any other
      // value is used directly as an environment id.
      String javaEE = null;
      if (systemContainer == null || systemContainer.isEmpty()
               || systemContainer.equals(DEFAULT_JAVA_EE)) {
         javaEE = getDefaultEE();
      } else {
         javaEE = systemContainer;
      }

      // Find the execution environment with the requested id
      IExecutionEnvironment[] ees = JavaRuntime
               .getExecutionEnvironmentsManager()
               .getExecutionEnvironments();
      for (IExecutionEnvironment ee : ees) {
         if (ee.getId().equals(javaEE)) {
            // The first environment with a matching id wins, and the loop stops.
            IPath path = JavaRuntime.newJREContainerPath(ee);
            entries.add(JavaCore.newContainerEntry(path));
            break;
         }
      }

      // An empty list here means no id matched; this is logged rather than thrown, so project
      // creation continues.
      if (entries.isEmpty()) {
         String msg = String
                  .format("Java Execution Environment [%s] was not found.",
                          javaEE);
         logger.log(new Status(Status.ERROR, JavaDevPlugin.PLUGIN_ID, msg));
      }

      return entries;
   }

   /**
    * Tries three things in order. First, an environment whose default VM is the workspace default
    * VM. Next, an environment whose compliance level ends with that VM's Java version or is its
    * leading segments, using "1.4" when the version is unknown. Last, the fixed id "JavaSE-1.7", which is returned even if no
    * such environment exists.
    */
   private String getDefaultEE() {
      IVMInstall defaultVM = JavaRuntime.getDefaultVMInstall();
      IExecutionEnvironment[] ees = JavaRuntime
               .getExecutionEnvironmentsManager().getExecutionEnvironments();
      if (defaultVM != null) {
         for (IExecutionEnvironment ee : ees) {
            IVMInstall eeDefaultVM = ee.getDefaultVM();
            if (eeDefaultVM != null
                     && defaultVM.getId().equals(eeDefaultVM.getId())) {
               return ee.getId();
            }
         }

      }

      // No execution environment uses the default VM, match on the compiler
      // compliance

      String defaultCC = "1.4"; //$NON-NLS-1$
      // The version is taken only from an IVMInstall2; any other VM, or a null version, leaves
      // "1.4".
      if (defaultVM instanceof IVMInstall2) {
         if (((IVMInstall2) defaultVM).getJavaVersion() != null) {
            defaultCC = ((IVMInstall2) defaultVM).getJavaVersion();
         }
      }
      for (IExecutionEnvironment ee : ees) {
         Map<String, String> options = ee.getComplianceOptions();
         if (options != null) {
            Object complianceValue = options
                     .get(JavaCore.COMPILER_COMPLIANCE);
            if (complianceValue instanceof String) {
               String executionEnvironmentCC = (String) complianceValue;
               // With VM version "1.8.0_202" an environment with compliance "1.8" matches through
               // startsWith("1.8."); with version "1.7" a compliance of "1.7" matches through
               // endsWith. The first environment in manager order that matches wins.
               if (executionEnvironmentCC.endsWith(defaultCC)
                        || defaultCC.startsWith(executionEnvironmentCC + ".")) {
                  return ee.getId();
               }
            }
         }
      }

      // no EE found
      return "JavaSE-1.7"; //$NON-NLS-1$
   }

   /**
    * Get class container paths, with optional attribute name/value pairs,
    * from project properties
    * 
    * @param project
    * @param properties
    * @return a list of class container entries
    */
   private List<IClasspathEntry> getContainerPaths(IProject project,
                                                   Map<String, String> properties) {
      List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
      String pathNameList = properties.get(KEY_CLASS_CONTAINER_PATHS);
      if (pathNameList == null || pathNameList.isEmpty()) {
         return entries;
      }
      // Unlike the source and library parsers, parse errors here are not reported anywhere.
      pathNameList = Utils.replaceContent(pathNameList, properties);
      PathsStringParser parser = new PathsStringParser(pathNameList);
      parser.parse();
      for (List<String> elems : parser.result) {
         if (elems.isEmpty()) {
            continue;
         }
         if (elems.get(0).isEmpty()) {
            continue;
         }
         List<IClasspathAttribute> attrs = new ArrayList<IClasspathAttribute>();
         if (elems.size() > 1) {
            // Uses the same pairing as the library attributes: name/value pairs from index 1,
            // dropping a trailing lone name and any pair with an empty name.
            for (int i = 1; i + 1 < elems.size(); i = i + 2) {
               if (!elems.get(i).isEmpty()) {
                  attrs.add(new ClasspathAttribute(elems.get(i), elems
                           .get(i + 1)));
               }
            }
         }

         // The container path is used as given and is not anchored under the project, unlike
         // library paths.
         IClasspathEntry entry = JavaCore.newContainerEntry(
                  new Path(elems.get(0)), new IAccessRule[0],
                  attrs.toArray(new IClasspathAttribute[attrs.size()]), false);
         entries.add(entry);
      }
      return entries;
   }

   /**
    * The function splits a comma delimited paths list string into string blocks
    * separated by ';' <br>
    * For example, the string below: <br>
    * {@code "libs, category, true; tools.jar"} <br>
    * Is split as two string blocks: <br>
    * {@code result = [["libs", "category", "true"], ["tools.jar"]]}
    */
   class PathsStringParser {

      private final String pathsString;

      /**
       * Each block holds at least one string, because processBlock always adds the last field even
       * when it is empty; for example, "" parses to [[""]].
       */
      List<List<String>> result;

      /**
       * Collects a message when the input ends inside an open quote.
       */
      List<String> errors;

      /**
       * Not reset by parse, so calling parse a second time on the same instance reads nothing and
       * yields a single empty field.
       */
      int index = 0;

      // if not zero, last n chars of the builder are white space
      int postSpaces = 0;

      /**
       * The quote character currently open, or 0 outside quotes.
       */
      char quoted;

      PathsStringParser(String pathsString) {
         this.pathsString = pathsString;
      }

      /**
       * Inside quotes every character is kept literally, including ';', ',' and white space, and
       * the quote marks themselves are dropped. Outside quotes, a backslash takes the next
       * character literally. Leading white space of a field is skipped and trailing white space is
       * cut at the separator. For example, "a b , 'c;d'" gives [["a b", "c;d"]].
       */
      void parse() {

         errors = new ArrayList<String>();
         result = new ArrayList<List<String>>();

         List<String> block = new ArrayList<String>();
         StringBuilder sb = new StringBuilder();

         while (hasNext()) {
            char c = next();
            if (isQuoted()) {
               // Only the quote character that opened the span closes it, so a ' inside "..." is
               // kept as text.
               if (isQuotedEnd(c)) {
                  quoted = 0;
                  continue;
               } else {
                  sb.append(c);
                  continue;
               }
            }
            // A ';' ends both the current field and the current block.
            if (c == ';') {
               processBlock(sb, block);
               sb.setLength(0);
               block = new ArrayList<String>();
            } else if (c == ',') {
               trimPostSpaces(sb);
               block.add(sb.toString());
               sb.setLength(0);
            } else if (Character.isWhitespace(c)) {
               // White space before any other character of a field is dropped.
               if (sb.length() == 0) {
                  continue;
               }
               sb.append(c);
               // Counted so that trimPostSpaces can cut it if a separator or the end comes next;
               // any later ordinary, escaped or quote character resets the count and keeps it as
               // inner space.
               postSpaces++;
            } else if (c == '\\') {
               // A lone backslash at the very end is dropped; an escaped space counts as ordinary
               // text and is never trimmed.
               if (hasNext()) {
                  sb.append(next());
               }
               postSpaces = 0;
            } else if (c == '"' || c == '\'') {
               startQuoted(c);
               postSpaces = 0;
            } else {
               sb.append(c);
               postSpaces = 0;
            }
         }

         // With an unclosed quote an error is recorded, but the text collected so far still
         // becomes the last field.
         if (isQuoted()) {
            errors.add(String
                     .format("Unmatched [%c] in [%s].", quoted, pathsString));
         }
         processBlock(sb, block);

      }

      void processBlock(StringBuilder sb, List<String> block) {
         trimPostSpaces(sb);
         block.add(sb.toString());
         result.add(block);
      }

      /**
       * Removes the postSpaces trailing white space characters, so "a  " becomes "a", and clears
       * the count for the next field.
       */
      void trimPostSpaces(StringBuilder sb) {
         if (postSpaces != 0) {
            sb.setLength(sb.length() - postSpaces);
            postSpaces = 0;
         }
      }

      void startQuoted(char c) {
         quoted = c;
      }

      boolean isQuotedEnd(char c) {
         // True only for a quote character that equals the one currently open.
         if (!((c == '"' || c == '\'') && c == quoted)) {
            return false;
         } else {
            return true;
         }
      }

      boolean isQuoted() {
         if (quoted != 0) {
            return true;
         }
         return false;
      }

      boolean hasNext() {
         if (pathsString.length() > index) {
            return true;
         } else {
            return false;
         }

      }

      char next() {
         return pathsString.charAt(index++);
      }

   }
}
