import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import aQute.bnd.osgi.Analyzer;
import aQute.bnd.osgi.Jar;

/**
 * Assembles the product (run by the product module's build, with bnd on the class path):
 * plugins/ holds every bundle as BSN_version.jar (jars without an OSGi manifest are wrapped by bnd,
 * exporting all their packages), configuration/config.ini lists them, lib/cli holds the CLI and its
 * class path, stubs/ the stand-in server programs, bin/ the launchers. The test fragments (each
 * module's test classes, attached to its bundle), JUnit and the test runner go to plugins/ too but
 * are listed only in test-configuration/config.ini.
 * Arguments: the product module's folder, the output folder.
 */
public class Assemble {

   /** Bundle names that other bundles require by name, for jars that have no OSGi manifest. */
   private static final Map<String, String> NAMES = Map.of(
         "batik-css", "org.apache.batik.css", "batik-util", "org.apache.batik.util",
         "batik-i18n", "org.apache.batik.i18n", "batik-constants", "org.apache.batik.constants",
         "xml-apis-ext", "org.w3c.css.sac", "lucene-core", "org.apache.lucene.core",
         "lucene-analysis-common", "org.apache.lucene.analysis-common",
         "lucene-analysis-smartcn", "org.apache.lucene.analysis-smartcn");

   /** Bundles whose manifests import packages no bundle here serves: their imports become optional. */
   private static final List<String> OPTIONAL_IMPORTS = List.of("org.apache.commons.jxpath");

   /**
    * Jars the bundles' dependencies bring that the product leaves out: build-time only (lombok,
    * animal-sniffer), second copies of packages another jar here serves (jakarta.xml.bind-api and
    * jaxb-api both export javax.xml.bind; javax.activation-api and jakarta.activation; servlet-api
    * and the geronimo servlet spec; dom4j twice; CXF's old jaxb-impl beside jaxb-runtime), and the
    * Spring jars CXF would otherwise try to configure itself with.
    */
   private static final List<String> SKIP = List.of("lombok-", "animal-sniffer-annotations-",
         "jakarta.xml.bind-api-", "javax.activation-api-", "servlet-api-", "dom4j-1.", "jaxb-impl-",
         "spring-");

   /**
    * Bundles started with the framework (the rest start lazily, on first use, or as the project's);
    * the framework admin and configurator manipulator start so that their services (the p2 Eclipse
    * touchpoint's manipulator) are there.
    */
   private static final Map<String, String> START = Map.of("org.apache.felix.scr", "@2:start",
         "org.eclipse.equinox.common", "@2:start", "org.eclipse.equinox.event", "@2:start",
         "org.eclipse.core.runtime", "@4:start", "org.glassfish.hk2.osgi-resource-locator", "@2:start",
         "org.eclipse.equinox.frameworkadmin.equinox", "@4:start",
         "org.eclipse.equinox.simpleconfigurator.manipulator", "@4:start");

   /** The framework extension that serves the framework admin's PlatformAdmin. */
   private static final String EXTENSION = "org.eclipse.osgi.compatibility.state";

   record Bundle(String name, String version, String file, boolean fragment) {
   }

   public static void main(String[] args) throws Exception {
      Path module = Path.of(args[0]).toAbsolutePath().normalize();
      Path out = Path.of(args[1]).toAbsolutePath().normalize();
      Path target = module.resolve("target");
      String arch = System.getProperty("os.arch").equals("aarch64") ? "aarch64" : "x86_64";
      deleteTree(out.resolve("plugins"));
      deleteTree(out.resolve("configuration"));
      deleteTree(out.resolve("test-configuration"));
      deleteTree(out.resolve("lib"));
      deleteTree(out.resolve("stubs"));
      deleteTree(out.resolve("p2"));
      Files.createDirectories(out.resolve("plugins"));

      Map<String, Bundle> bundles = new LinkedHashMap<>();
      List<Path> cxf = new ArrayList<>();
      for (Path jar : jars(target.resolve("deps"))) {
         if (SKIP.stream().anyMatch(jar.getFileName().toString()::startsWith)) {
            continue;
         }
         if (jar.getFileName().toString().startsWith("cxf-")) {
            cxf.add(jar);
            continue;
         }
         Bundle b = addBundle(jar, out.resolve("plugins"), null);
         if (b.name().startsWith("org.eclipse.swt.gtk.linux.") && !b.name().endsWith(arch)) {
            Files.delete(out.resolve("plugins").resolve(b.file()));
            continue;
         }
         bundles.putIfAbsent(b.name() + "_" + b.version(), b);
      }
      if (!cxf.isEmpty()) {
         String version = cxf.get(0).getFileName().toString().replaceAll(".*-([0-9][^-]*)\\.jar$", "$1");
         Bundle b = addBundle(merge(cxf, target.resolve("cxf-" + version + ".jar")), out.resolve("plugins"), null);
         bundles.putIfAbsent(b.name() + "_" + b.version(), b);
      }
      Map<String, Bundle> testBundles = new LinkedHashMap<>();
      for (Path jar : jars(target.resolve("test-deps"))) {
         String file = jar.getFileName().toString();
         String host = file.endsWith("-tests.jar") ? file.replaceAll("-[0-9][^-]*-tests\\.jar$", "") : null;
         Bundle b = addBundle(jar, out.resolve("plugins"), host);
         testBundles.putIfAbsent(b.name() + "_" + b.version(), b);
      }
      writeConfig(out.resolve("configuration"), bundles.values(), List.of());
      writeConfig(out.resolve("test-configuration"), bundles.values(), testBundles.values());

      // the CLI: 001's jar and its class path
      Path cli = module.resolveSibling("001_vide").resolve("target");
      Files.createDirectories(out.resolve("lib/cli"));
      for (Path jar : jars(cli)) {
         Files.copy(jar, out.resolve("lib/cli").resolve(jar.getFileName()));
      }
      for (Path jar : jars(cli.resolve("lib"))) {
         Files.copy(jar, out.resolve("lib/cli").resolve(jar.getFileName()));
      }
      // the stand-in servers: stub modules that are plain programs, not bundles
      Files.createDirectories(out.resolve("stubs"));
      try (Stream<Path> dirs = Files.list(module.resolveSibling("stubs"))) {
         for (Path dir : dirs.filter(Files::isDirectory).toList()) {
            for (Path jar : jars(dir.resolve("target"))) {
               if (!jar.getFileName().toString().endsWith("-tests.jar") && symbolicName(jar) == null) {
                  Files.copy(jar, out.resolve("stubs").resolve(dir.getFileName() + ".jar"),
                        StandardCopyOption.REPLACE_EXISTING);
               }
            }
         }
      }
      // files the product ships as they are: the news feed setting, the preference defaults
      try (Stream<Path> files = Files.walk(module.resolve("src/root"))) {
         for (Path f : files.filter(Files::isRegularFile).toList()) {
            Path dest = out.resolve(module.resolve("src/root").relativize(f).toString());
            Files.createDirectories(dest.getParent());
            Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
         }
      }
      // launchers
      Files.createDirectories(out.resolve("bin"));
      for (Path script : jars(module.resolve("src/bin"), "")) {
         Path dest = out.resolve("bin").resolve(script.getFileName());
         Files.copy(script, dest, StandardCopyOption.REPLACE_EXISTING);
         dest.toFile().setExecutable(true);
      }
      System.out.println("Assembled " + bundles.size() + " bundles (+" + testBundles.size()
            + " for tests) in " + out);
   }

   /** Copies a bundle into plugins/ as BSN_version.jar, wrapping or making a test fragment as needed. */
   private static Bundle addBundle(Path jar, Path plugins, String testHost) throws Exception {
      String name = symbolicName(jar);
      if (testHost != null) {
         return fragment(jar, plugins, testHost);
      }
      if (name == null) {
         return wrap(jar, plugins);
      }
      Manifest mf = manifest(jar);
      Attributes a = mf.getMainAttributes();
      String version = a.getValue("Bundle-Version") == null ? "0.0.0" : a.getValue("Bundle-Version").trim();
      String file = name + "_" + version + ".jar";
      if (OPTIONAL_IMPORTS.contains(name)) {
         a.putValue("Import-Package", optional(a.getValue("Import-Package")));
         rewrite(jar, mf, plugins.resolve(file));
      } else {
         Files.copy(jar, plugins.resolve(file), StandardCopyOption.REPLACE_EXISTING);
      }
      return new Bundle(name, version, file, a.getValue("Fragment-Host") != null);
   }

   private static Bundle wrap(Path jar, Path plugins) throws Exception {
      String base = jar.getFileName().toString().replaceAll("\\.jar$", "");
      String artifact = base.replaceAll("-[0-9][^-]*(-[a-zA-Z][^-]*)?$", "");
      String mvnVersion = base.substring(Math.min(base.length(), artifact.length() + 1));
      String name = NAMES.getOrDefault(artifact, artifact.replace('-', '.'));
      String version = osgiVersion(mvnVersion);
      String file = name + "_" + version + ".jar";
      try (Analyzer analyzer = new Analyzer()) {
         analyzer.setJar(new Jar(jar.toFile()));
         analyzer.setProperty("Bundle-SymbolicName", name);
         analyzer.setProperty("Bundle-Version", version);
         analyzer.setProperty("Export-Package", "*;version=" + packageVersion(artifact, version));
         // CXF's Jetty and servlet API are Jetty 7's, not those of the help web application's Jetty 12
         analyzer.setProperty("Import-Package", "org.eclipse.jetty.*;version=\"[7,8)\";resolution:=optional,"
               + "javax.servlet.*;version=\"[2.5,3)\";resolution:=optional,*;resolution:=optional");
         analyzer.setProperty("DynamicImport-Package", "*");
         analyzer.setProperty("-noextraheaders", "true");
         analyzer.setProperty("-nouses", "true");
         Manifest mf = analyzer.calcManifest();
         analyzer.getJar().setManifest(mf);
         analyzer.getJar().write(plugins.resolve(file).toFile());
      }
      return new Bundle(name, version, file, false);
   }

   /**
    * CXF's module jars share packages (org.apache.cxf.endpoint is in cxf-api and cxf-rt-core, ...),
    * which OSGi wires to one jar only: they become one jar (their extension lists joined), wrapped
    * as one bundle.
    */
   private static Path merge(List<Path> jars, Path dest) throws IOException {
      Map<String, byte[]> entries = new LinkedHashMap<>();
      for (Path jar : jars) {
         try (JarFile in = new JarFile(jar.toFile())) {
            for (JarEntry e : in.stream().toList()) {
               String n = e.getName();
               if (e.isDirectory() || n.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                  continue;
               }
               byte[] data;
               try (InputStream is = in.getInputStream(e)) {
                  data = is.readAllBytes();
               }
               byte[] old = entries.get(n);
               if (old != null && (n.equals("META-INF/cxf/bus-extensions.txt") || n.startsWith("META-INF/services/"))) {
                  byte[] both = new byte[old.length + 1 + data.length];
                  System.arraycopy(old, 0, both, 0, old.length);
                  both[old.length] = '\n';
                  System.arraycopy(data, 0, both, old.length + 1, data.length);
                  entries.put(n, both);
               } else {
                  entries.putIfAbsent(n, data);
               }
            }
         }
      }
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dest))) {
         for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            out.putNextEntry(new JarEntry(e.getKey()));
            out.write(e.getValue());
            out.closeEntry();
         }
      }
      return dest;
   }

   /** A module's test classes as a fragment of its bundle, able to reach JUnit. */
   private static Bundle fragment(Path jar, Path plugins, String host) throws Exception {
      String name = host + ".tests";
      Manifest mf = new Manifest();
      Attributes a = mf.getMainAttributes();
      a.putValue("Manifest-Version", "1.0");
      a.putValue("Bundle-ManifestVersion", "2");
      a.putValue("Bundle-SymbolicName", name + ";singleton:=true"); // lets a test fragment.xml contribute extensions
      a.putValue("Bundle-Version", "1.0.0");
      a.putValue("Fragment-Host", host);
      a.putValue("Import-Package", "org.junit;resolution:=optional,org.junit.runner;resolution:=optional,"
            + "org.junit.rules;resolution:=optional,org.junit.function;resolution:=optional,"
            + "org.junit.runners;resolution:=optional,org.hamcrest;resolution:=optional");
      String file = name + "_1.0.0.jar";
      rewrite(jar, mf, plugins.resolve(file));
      return new Bundle(name, "1.0.0", file, true);
   }

   private static void writeConfig(Path dir, Iterable<Bundle> bundles, Iterable<Bundle> tests)
         throws IOException {
      StringBuilder list = new StringBuilder();
      List<Bundle> all = new ArrayList<>();
      bundles.forEach(all::add);
      tests.forEach(all::add);
      for (Bundle b : all) {
         if (b.name().equals("org.eclipse.osgi") || b.name().equals("org.eclipse.equinox.launcher")) {
            continue;
         }
         String start = b.fragment() ? "" : START.getOrDefault(b.name(),
               b.name().startsWith("com.vmware.vide.") ? "@4:start" : "");
         list.append(list.length() == 0 ? "" : ",\\\n  ").append("reference:file:").append(b.file()).append(start);
      }
      Files.createDirectories(dir);
      Files.writeString(dir.resolve("config.ini"), "osgi.bundles=" + list + "\n"
            + "osgi.bundles.defaultStartLevel=4\n"
            + "osgi.framework.extensions=" + EXTENSION + "\n"
            + "eclipse.application=org.eclipse.ui.ide.workbench\n"
            + "eclipse.product=org.eclipse.platform.ide\n"
            + "eclipse.p2.profile=VMWBProfile\n"
            + "osgi.instance.area.default=@user.home/vmwb-workspace\n");
   }

   private static String optional(String imports) {
      StringBuilder sb = new StringBuilder();
      for (String clause : imports.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
         sb.append(sb.length() == 0 ? "" : ",").append(clause.trim());
         if (!clause.contains("resolution:=")) {
            sb.append(";resolution:=optional");
         }
      }
      return sb.toString();
   }

   /** Copies a jar with a new manifest (the old one and its signature files are dropped). */
   private static void rewrite(Path jar, Manifest mf, Path dest) throws IOException {
      try (JarFile in = new JarFile(jar.toFile());
            JarOutputStream out = new JarOutputStream(Files.newOutputStream(dest), mf)) {
         for (JarEntry e : in.stream().toList()) {
            String n = e.getName();
            if (n.equalsIgnoreCase("META-INF/MANIFEST.MF")
                  || (n.startsWith("META-INF/") && n.matches("(?i).*\\.(sf|rsa|dsa|ec)$"))) {
               continue;
            }
            out.putNextEntry(new JarEntry(n));
            try (InputStream is = in.getInputStream(e)) {
               is.transferTo(out);
            }
            out.closeEntry();
         }
      }
   }

   private static String symbolicName(Path jar) throws IOException {
      Manifest mf = manifest(jar);
      String n = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
      return n == null ? null : n.split(";")[0].trim();
   }

   private static Manifest manifest(Path jar) throws IOException {
      try (JarFile f = new JarFile(jar.toFile())) {
         return f.getManifest();
      }
   }

   /** 1.3.04 -> 1.3.4, 20220510 -> 20220510.0.0, 7.5.4.v2011 -> 7.5.4.v2011 */
   private static String osgiVersion(String v) {
      String[] parts = v.split("[.-]", 4);
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for (; i < Math.min(3, parts.length) && parts[i].matches("[0-9]+"); i++) {
         sb.append(i == 0 ? "" : ".").append(Long.parseLong(parts[i]));
      }
      for (int j = i; j < 3; j++) {
         sb.append(j == 0 ? "0" : ".0");
      }
      String rest = v.substring(Math.min(v.length(), String.join(".", List.of(parts).subList(0, i)).length()));
      rest = rest.replaceAll("^[.-]", "").replaceAll("[^A-Za-z0-9_-]", "_");
      return rest.isEmpty() ? sb.toString() : sb + "." + rest;
   }

   private static String packageVersion(String artifact, String version) {
      return artifact.equals("xml-apis-ext") ? "1.3.0" : version.replaceAll("^(\\d+\\.\\d+\\.\\d+).*", "$1");
   }

   private static List<Path> jars(Path dir) throws IOException {
      return jars(dir, ".jar");
   }

   private static List<Path> jars(Path dir, String suffix) throws IOException {
      if (!Files.isDirectory(dir)) {
         return List.of();
      }
      try (Stream<Path> s = Files.list(dir)) {
         return s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(suffix)).sorted().toList();
      }
   }

   private static void deleteTree(Path dir) throws IOException {
      if (Files.exists(dir)) {
         try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
         }
      }
   }
}
