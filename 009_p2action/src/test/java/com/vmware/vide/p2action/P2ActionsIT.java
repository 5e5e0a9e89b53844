/*
 * Integration tests that run the p2 director application in this runtime against a repository
 * written at class set-up, plus tests of the rpm dependency ordering on its own. makeRepository
 * copies the repository metadata from the test resources, fills in the machine's memory in GB, and
 * writes the units' jars. Each test makes a fresh destination, runs director with install or
 * uninstall arguments, and checks the files, properties and symlink that the actions left or
 * restored. director captures standard error so that failures can be matched by their message.
 */
package com.vmware.vide.p2action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.vide.p2action.rpm.RPMInstallActionDependency;

/**
 * The p2 director application of the product installs and uninstalls units of a small repository
 * (src/test/resources/p2repo; the units' folders are written here) whose instructions call the
 * project's touchpoint actions. rpm: Debian's rpm package (rpmbuild), run as root. The memory check
 * compares with MemTotal of /proc/meminfo, in whole GB.
 */
public class P2ActionsIT {

   /**
    * Set once in makeRepository; unit adds jars to it later as well.
    */
   private static Path repo;
   /**
    * Installed memory in whole GB, substituted into the metadata both as is and plus one.
    */
   private static int memoryGb;

   /**
    * code is whatever IApplication.start returned; err is the standard error captured during that
    * run.
    */
   record Result(Object code, String err) {
   }

   @BeforeClass
   public static void makeRepository() throws Exception {
      repo = Files.createTempDirectory("p2repo");
      // Only the first line, MemTotal, is read, and every non-digit is stripped, leaving the size
      // in kB.
      String kb = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
      // kB become GB by dividing by 1024 twice and rounding: 16316412 kB / 1048576 = 15.56, which
      // becomes 16.
      memoryGb = Math.round(Long.parseLong(kb) / (1024f * 1024f));
      for (String f : new String[] { "content.xml", "artifacts.xml" }) {
         try (InputStream in = P2ActionsIT.class.getResourceAsStream("/p2repo/" + f)) {
            Files.writeString(repo.resolve(f), new String(in.readAllBytes())
                  .replace("@MEMORY_GB@", "" + memoryGb).replace("@MORE_GB@", "" + (memoryGb + 1)));
         }
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try (ZipOutputStream z = new ZipOutputStream(data)) {
         entry(z, "data/readme.txt", "unzipped by p2\n".getBytes());
      }
      ByteArrayOutputStream tgz = new ByteArrayOutputStream();
      try (TarOutputStream t = new TarOutputStream(new GZIPOutputStream(tgz))) {
         for (String name : new String[] { "data/", "data/a.txt", "data/sub/", "data/sub/b.txt" }) {
            TarEntry e = new TarEntry(name);
            // Directory entries, whose names end in /, get size 0 and no bytes. Each file's
            // content is its own name, so name.length() is its exact size for these ASCII names,
            // and b.txt can later be checked to contain "data/sub/b.txt".
            e.setSize(name.endsWith("/") ? 0 : name.length());
            t.putNextEntry(e);
            t.write(name.endsWith("/") ? new byte[0] : name.getBytes());
            t.closeEntry();
         }
      }
      // p2action.files gets all three payloads, p2action.bad has no tar, and p2action.prop carries
      // a bundle manifest with the zip.
      unit("p2action.files", "files/hello.txt", "Hello World\n".getBytes(), "zip/data.zip", data.toByteArray(),
            "tar/data.tar.gz", tgz.toByteArray());
      unit("p2action.bad", "files/hello.txt", "Hello World\n".getBytes(), "zip/data.zip", data.toByteArray());
      unit("p2action.prop", "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
            + "Bundle-SymbolicName: p2action.prop\nBundle-Version: 1.0.0\n").getBytes(), "zip/data.zip", data.toByteArray());
   }

   private static void entry(ZipOutputStream z, String name, byte[] bytes) throws IOException {
      // Starting the next entry closes the previous one, and closing the stream finishes the last,
      // so no closeEntry is needed.
      z.putNextEntry(new ZipEntry(name));
      z.write(bytes);
   }

   /** The unit's artifact: a jar that p2 unpacks as plugins/<id>_1.0.0 (name, content pairs). */
   private static void unit(String id, Object... entries) throws IOException {
      // entries alternate a String name and a byte[] content; any other type fails the cast.
      // Writing the same id again replaces the jar, as the rpm test does.
      Files.createDirectories(repo.resolve("plugins"));
      try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(repo.resolve("plugins/" + id + "_1.0.0.jar")))) {
         for (int i = 0; i < entries.length; i += 2) {
            entry(z, (String) entries[i], (byte[]) entries[i + 1]);
         }
      }
   }

   /** An installation folder with out/settings.properties and the symlink out/link -> target.txt. */
   private static Path destination() throws IOException {
      // Each call gives a fresh temporary folder, so tests never see each other's installs.
      Path out = Files.createDirectories(Files.createTempDirectory("p2dest").resolve("out"));
      Files.writeString(out.resolve("settings.properties"), "host=example\n");
      Files.writeString(out.resolve("target.txt"), "t");
      // The link is relative, so readSymbolicLink later returns exactly target.txt.
      Files.createSymbolicLink(out.resolve("link"), Paths.get("target.txt"));
      // The parent is the install destination, and out sits inside it.
      return out.getParent();
   }

   /** Runs the director application (-application org.eclipse.equinox.p2.director) in this runtime. */
   private static Result director(Path dest, String... args) throws Exception {
      // The application is found in the extension registry under the director's id and created
      // from the class attribute of the first run element, so it runs inside this process.
      IApplication app = (IApplication) Platform.getExtensionRegistry()
            .getExtension("org.eclipse.core.runtime.applications", "org.eclipse.equinox.p2.director")
            .getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
      // Every run uses the same repository, the given destination and the profile Test, with the
      // caller's arguments after them.
      List<String> all = new ArrayList<>(Arrays.asList("-repository", repo.toUri().toString(),
            "-destination", dest.toString(), "-profile", "Test"));
      all.addAll(Arrays.asList(args));
      // The proxy answers every method call with one map that holds the argument array under
      // APPLICATION_ARGS.
      IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(P2ActionsIT.class.getClassLoader(),
            new Class<?>[] { IApplicationContext.class },
            (p, m, a) -> Map.of(IApplicationContext.APPLICATION_ARGS, all.toArray(new String[0])));
      PrintStream err = System.err;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Standard error goes to an autoflushing buffer during start and is restored in finally,
      // even when start throws.
      System.setErr(new PrintStream(buf, true));
      try {
         return new Result(app.start(context), buf.toString());
      } finally {
         System.setErr(err);
      }
   }

   @Test
   public void installRunsTheActionsAndUninstallUndoesThem() throws Exception {
      Path dest = destination();
      Path out = dest.resolve("out");
      assertEquals(IApplication.EXIT_OK, director(dest, "-installIU", "p2action.files").code());
      assertEquals("Hello World\n", Files.readString(out.resolve("hello.txt")));
      assertEquals("Hello World\n", Files.readString(out.resolve("artifact/files/hello.txt")));
      assertEquals("data/sub/b.txt", Files.readString(out.resolve("untarred/data/sub/b.txt")));
      assertTrue(Files.isRegularFile(out.resolve("untarred/data/a.txt")));
      assertTrue(Files.isRegularFile(out.resolve("unzipped/data/readme.txt")));
      // Install changes host in settings.properties from example to localhost and removes the
      // link; NOFOLLOW_LINKS checks the link itself, not target.txt.
      assertEquals("host=localhost", Files.readString(out.resolve("settings.properties")).trim());
      assertFalse(Files.exists(out.resolve("link"), LinkOption.NOFOLLOW_LINKS));

      // Uninstall on the same destination and profile must undo each of these: the files are gone,
      // host is back to example, and the link points at target.txt again.
      assertEquals(IApplication.EXIT_OK, director(dest, "-uninstallIU", "p2action.files").code());
      assertFalse(Files.exists(out.resolve("hello.txt")));
      assertFalse(Files.exists(out.resolve("artifact/files/hello.txt")));
      assertFalse(Files.exists(out.resolve("untarred/data")));
      assertFalse(Files.exists(out.resolve("unzipped/data/readme.txt")));
      assertEquals("host=example", Files.readString(out.resolve("settings.properties")).trim());
      assertEquals(Paths.get("target.txt"), Files.readSymbolicLink(out.resolve("link")));
   }

   @Test
   public void missingArgumentFailsTheInstallAndUndoesTheActionsBefore() throws Exception {
      Path dest = destination();
      Path out = dest.resolve("out");
      // p2action.bad fails on a missing targetFile argument; the checks below show that the
      // earlier actions were undone and that the link is still present.
      Result r = director(dest, "-installIU", "p2action.bad");
      // The captured standard error is the assertion message whenever the code or the text
      // differs.
      assertEquals(r.err(), 13, r.code());
      assertTrue(r.err(), r.err().contains("Missing parameter [targetFile]"));
      assertFalse(Files.exists(out.resolve("hello.txt")));
      assertFalse(Files.exists(out.resolve("unzipped/data/readme.txt")));
      assertEquals(Paths.get("target.txt"), Files.readSymbolicLink(out.resolve("link")));
   }

   @Test
   public void physicalmemorycheckFailsWithLessMemoryThanAsked() throws Exception {
      Result r = director(destination(), "-installIU", "p2action.memory");
      assertEquals(r.err(), 13, r.code());
      // The memory unit asks for memoryGb + 1, so the check fails on any machine and names that
      // number.
      assertTrue(r.err(), r.err().contains("requires at least " + (memoryGb + 1) + " GB of memory"));
   }

   /** installzip records the folder under propName; the product started again has it as a system property. */
   @Test
   public void installzipAndUninstallzipWithPropName() throws Exception {
      Path dest = destination();
      Path config = dest.resolve("configuration/config.ini");
      // Install writes vmwb.test.zipdir, set to the unzip folder, into config.ini under the
      // destination's configuration folder.
      assertEquals(IApplication.EXIT_OK, director(dest, "-installIU", "p2action.prop").code());
      assertTrue(Files.isRegularFile(dest.resolve("out/unzipped/data/readme.txt")));
      Properties p = new Properties();
      p.load(new StringReader(Files.readString(config)));
      assertEquals(dest.resolve("out/unzipped").toString(), p.getProperty("vmwb.test.zipdir"));
      // The folder recorded in config.ini is copied into this JVM's properties for the uninstall,
      // and cleared in finally even if uninstall fails.
      System.setProperty("vmwb.test.zipdir", p.getProperty("vmwb.test.zipdir"));
      try {
         assertEquals(IApplication.EXIT_OK, director(dest, "-uninstallIU", "p2action.prop").code());
      } finally {
         System.clearProperty("vmwb.test.zipdir");
      }
      assertFalse(Files.exists(dest.resolve("out/unzipped/data/readme.txt")));
      // Uninstall also takes the property out of config.ini.
      assertFalse(Files.readString(config).contains("vmwb.test.zipdir"));
   }

   @Test
   public void installrpmAndUninstallrpmRunRpm() throws Exception {
      Path dest = destination();
      // With rpmbuild present, a real package goes through install, rpm -q and uninstall; without
      // it, only the failure message is checked.
      if (rpmbuild()) {
         Path rpm = buildRpm(Files.createTempDirectory("rpm"), "p2action-test", null);
         // unit writes p2action.rpm's jar at this point, with the built package under rpm/.
         unit("p2action.rpm", "rpm/" + rpm.getFileName(), Files.readAllBytes(rpm));
         assertEquals(IApplication.EXIT_OK, director(dest, "-installIU", "p2action.rpm").code());
         // rpm -q exits 0 only while the package is installed, so after the uninstall it must exit
         // non-zero.
         assertEquals(0, run("rpm", "-q", "p2action-test"));
         assertTrue(Files.exists(Paths.get("/var/tmp/p2action-test/hello.txt")));
         assertEquals(IApplication.EXIT_OK, director(dest, "-uninstallIU", "p2action.rpm").code());
         assertTrue(run("rpm", "-q", "p2action-test") != 0);
      } else {
         // no rpm here: a file with the rpm magic bytes, which rpm cannot install
         byte[] fake = new byte[100];
         System.arraycopy(new byte[] { (byte) 0xed, (byte) 0xab, (byte) 0xee, (byte) 0xdb }, 0, fake, 0, 4);
         System.arraycopy(new byte[] { (byte) 0x8e, (byte) 0xad, (byte) 0xe8 }, 0, fake, 96, 3);
         // The fake package has the file name a real build would produce, and the director must
         // report rpm's failure together with its return code.
         unit("p2action.rpm", "rpm/p2action-test-1.0-1.noarch.rpm", fake);
         Result r = director(dest, "-installIU", "p2action.rpm");
         assertTrue(r.err(), r.err().contains("Failed to install p2action-test-1.0-1.noarch.rpm: return code 127"));
      }
   }

   /** A required rpm comes first, from the unit's folder or another repository's; a missing one is reported. */
   @Test
   public void rpmDependenciesAreOrderedAndUnresolvedOnesReported() throws Exception {
      // The test is skipped, not failed, when rpmbuild is missing.
      assumeTrue("rpmbuild is not installed", rpmbuild());
      Path iuDir = Files.createTempDirectory("rpm");
      Path otherDir = Files.createTempDirectory("rpm");
      // a requires b, which exists only in otherDir; c requires a package that exists nowhere.
      Path a = buildRpm(iuDir, "p2action-a", "p2action-b");
      Path c = buildRpm(iuDir, "p2action-c", "p2action-missing");
      Path b = buildRpm(otherDir, "p2action-b", null);
      RPMInstallActionDependency dependency = new RPMInstallActionDependency(iuDir,
            List.of(a.getFileName().toString(), c.getFileName().toString()), List.of(iuDir, otherDir));
      dependency.calculate();
      // b comes before a because a requires it, and c stays in the list although its requirement
      // is missing.
      assertEquals(List.of(b, a, c), dependency.getRPMListToBeinstalled());
      assertEquals(1, dependency.getUnresolved().size());
      assertEquals(c, dependency.getUnresolved().get(0).descriptor().filePath());
      // The unresolved entry names c's file and exactly the requirement that was not found.
      assertEquals(List.of("p2action-missing"), dependency.getUnresolved().get(0).unresolvedRequires());
   }

   /** Two rpms that require each other are both installed, each once. */
   @Test
   public void mutuallyRequiredRpmsAreBothListed() throws Exception {
      assumeTrue("rpmbuild is not installed", rpmbuild());
      Path iuDir = Files.createTempDirectory("rpm");
      Path x = buildRpm(iuDir, "p2action-x", "p2action-y");
      Path y = buildRpm(iuDir, "p2action-y", "p2action-x");
      RPMInstallActionDependency dependency = new RPMInstallActionDependency(iuDir,
            List.of(x.getFileName().toString(), y.getFileName().toString()), List.of(iuDir));
      dependency.calculate();
      // Each package appears once despite the cycle, y before x. Nothing is unresolved, because
      // each requirement is found in iuDir.
      assertEquals(List.of(y, x), dependency.getRPMListToBeinstalled());
      assertTrue(dependency.getUnresolved().isEmpty());
   }

   private static boolean rpmbuild() {
      // Only the fixed path /usr/bin/rpmbuild is checked.
      return new File("/usr/bin/rpmbuild").canExecute();
   }

   private static int run(String... command) throws Exception {
      // The child shares this process's console, and its exit code is returned once it ends.
      return new ProcessBuilder(command).inheritIO().start().waitFor();
   }

   /** Builds NAME-1.0-1.noarch.rpm (installing /var/tmp/NAME/hello.txt) into dir. */
   private static Path buildRpm(Path dir, String name, String requires) throws Exception {
      Path work = Files.createTempDirectory("rpmbuild");
      Path spec = work.resolve(name + ".spec");
      // Example for name p2action-a with requires p2action-b: the spec adds "Requires: p2action-b"
      // and installs /var/tmp/p2action-a/hello.txt containing "installed". The result is
      // p2action-a-1.0-1.noarch.rpm.
      Files.writeString(spec, "Name: " + name + "\nVersion: 1.0\nRelease: 1\nSummary: test\nLicense: none\n"
            + "BuildArch: noarch\n" + (requires == null ? "" : "Requires: " + requires + "\n")
            + "%description\ntest\n%install\nmkdir -p %{buildroot}/var/tmp/" + name + "\n"
            + "echo installed > %{buildroot}/var/tmp/" + name + "/hello.txt\n%files\n/var/tmp/" + name + "\n");
      Path top = work.resolve("top");
      // _topdir keeps the build tree inside work, the output goes to rpmbuild.log, and a non-zero
      // exit fails the test.
      assertEquals(0, new ProcessBuilder("rpmbuild", "-bb", "--define", "_topdir " + top, spec.toString())
            .redirectErrorStream(true).redirectOutput(work.resolve("rpmbuild.log").toFile()).start().waitFor());
      Path rpm = dir.resolve(name + "-1.0-1.noarch.rpm");
      // The package is taken from RPMS/noarch under the top folder and moved into dir under the
      // same name.
      Files.move(top.resolve("RPMS/noarch").resolve(rpm.getFileName()), rpm);
      return rpm;
   }
}
