/*
 * Unit tests for the {{...}} placeholder rules of Utils.replaceContent and for the merge VIBData
 * does over a list of XML files. The first two tests check nested values, operators and unknown
 * keys. The third writes two files to a temp directory, checks which element values survive the
 * merge, then checks that generateVIBXML fills placeholders in the merged output.
 */
package com.vmware.vide.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.project.config.vib.VIBData;
import com.vmware.vide.project.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

/** Rules the devkit jobs rest on: {{...}} substitution in config values and templates, VIB merge. */
public class ProjectRulesTest {

   @Test
   public void placeholdersAndOperatorsAreReplaced() {
      Map<String, String> p = new HashMap<String, String>();
      p.put("PACKAGE", "com.example.app");
      p.put("NAME", "{{PROJECT}}-vib");
      p.put("PROJECT", "demo");
      // (toJavaPackageFolder) turns dots into slashes: com.example.app becomes com/example/app.
      assertEquals("src/com/example/app/Main.java", Utils.replaceContent("src/{{(toJavaPackageFolder)PACKAGE}}/Main.java", p));
      // NAME's value holds {{PROJECT}} and is filled in turn, giving demo-vib; (toUpper)PROJECT
      // gives DEMO; an unknown key is left as written.
      assertEquals("demo-vib DEMO {{UNKNOWN}}", Utils.replaceContent("{{NAME}} {{(toUpper)PROJECT}} {{UNKNOWN}}", p));
      // A value that expands to its own placeholder is left as is rather than expanded again.
      assertEquals("x{{A}}", Utils.replaceContent("x{{A}}", new HashMap<String, String>(Map.of("A", "{{A}}"))));
   }

   @Test
   public void eachOperatorFormGetsTheOriginalValue() {
      Map<String, String> p = new HashMap<String, String>();
      p.put("NAME", "Foo Bar");
      // Each operator sees the raw value Foo Bar, not one already changed by another: toUpper
      // gives FOO BAR and toUnderscore gives Foo_Bar.
      assertEquals("FOO BAR Foo_Bar", Utils.replaceContent("{{(toUpper)NAME}} {{(toUnderscore)NAME}}", p));
   }

   @Test
   public void vibBaseFilesAreMergedDevkitOverVib() throws Exception {
      File dir = Files.createTempDirectory("vibmerge").toFile();
      File vibbase = new File(dir, "vib.xml");
      File devkit = new File(dir, "devkit.xml");
      Files.write(vibbase.toPath(), "<vib><name>base</name><vendor>v</vendor><urls/></vib>".getBytes());
      Files.write(devkit.toPath(), "<vib><name>kit</name><urls><url key=\"k\">u</url></urls><extra>e</extra></vib>".getBytes());
      // The devkit file comes later in the list: its name replaces the base one, vendor, found
      // only in the base, stays, and the devkit's url and extra are added.
      Document doc = VIBData.mergeXml(new File[] {vibbase, devkit}, true, true);
      assertEquals("kit", doc.getElementsByTagName("name").item(0).getTextContent());
      assertEquals("v", doc.getElementsByTagName("vendor").item(0).getTextContent());
      assertEquals("k", doc.getElementsByTagName("url").item(0).getAttributes().getNamedItem("key").getNodeValue());
      // extra must appear exactly once after the merge.
      assertEquals(1, doc.getElementsByTagName("extra").getLength());

      Map<String, String> props = new HashMap<String, String>();
      props.put("N", "app");
      // Rewrites the devkit file with a placeholder name, which props turns into app in the
      // written descriptor.
      Files.write(devkit.toPath(), "<vib><name>{{N}}</name></vib>".getBytes());
      File out = VIBData.generateVIBXML(new File(dir, "descriptor.xml").getPath(), new File[] {vibbase, devkit}, props);
      assertTrue(new String(Files.readAllBytes(out.toPath())).contains("<name>app</name>"));
   }
}
