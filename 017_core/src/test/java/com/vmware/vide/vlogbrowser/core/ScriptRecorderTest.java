/*
 * Checks that recorded log browser actions are written to a script as vmwb-lbcli shell commands.
 * Each test starts recording into a temporary file, drives the recorder, stops recording and only
 * then reads the file. Each expected command starts after a newline, passes the project and log as
 * quoted options, and ends with a space and a newline.
 */
package com.vmware.vide.vlogbrowser.core;

import static org.junit.Assert.assertTrue;

import com.vmware.vide.vlogbrowser.core.script.api.ILogBrowserScriptRecorder;
import com.vmware.vide.vlogbrowser.core.script.api.LogBrowserScriptRecorderManager;
import com.vmware.vide.vlogbrowser.core.script.recorder.ScriptRecorderManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptRecorderTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void actionsBecomeLbcliCommands() throws Exception {
      File script = new File(tmp.getRoot(), "lb-script.sh");
      assertTrue(ScriptRecorderManager.getInstance().startRecording(script));
      // Recording is started on the implementation manager, but actions go to the recorder handed
      // out by the API manager. The asserts hold only if both refer to the same recording.
      ILogBrowserScriptRecorder recorder = LogBrowserScriptRecorderManager.getInstance().getRecorder();
      recorder.findPattern("Log Analysis", "app.logx", "db01", null, null);
      // An around count of 1 becomes an --around option placed before the pattern.
      recorder.applyFilter("Log Analysis", "app.logx", "db01", "1");
      recorder.adjustTime("Log Analysis", "app.logx", "3600000");
      recorder.export("Log Analysis", "app.logx", "csv", "/tmp/app.csv", true);
      // The filter XML is written next to the script as filter_<name>.xml, and the save command
      // refers to that file name.
      recorder.saveFilter("Log Analysis", "app.logx", "errors", "<Filter><Name>errors</Name></Filter>");
      ScriptRecorderManager.getInstance().stopRecording(null);

      String text = new String(Files.readAllBytes(script.toPath()), "UTF-8");
      String p = "--project=\"Log Analysis\" --log=\"app.logx\" ";
      assertTrue(text, text.contains("\nvmwb-lbcli find " + p + "\"db01\" \n"));
      assertTrue(text, text.contains("\nvmwb-lbcli filter " + p + "--around=\"1\" \"db01\" \n"));
      assertTrue(text, text.contains("\nvmwb-lbcli adjust " + p + "--time=\"3600000\" \n"));
      assertTrue(text, text.contains("\nvmwb-lbcli print " + p
            + "--count=all --format=\"csv\" --outfile=\"/tmp/app.csv\" \n"));
      assertTrue(text, text.contains("\nvmwb-lbcli save " + p + "filter_errors.xml \n"));
      assertTrue(new File(tmp.getRoot(), "filter_errors.xml").isFile());
   }

   @Test
   public void quotedPatternStaysOneShellArgument() throws Exception {
      File script = new File(tmp.getRoot(), "lb-quote.sh");
      assertTrue(ScriptRecorderManager.getInstance().startRecording(script));
      LogBrowserScriptRecorderManager.getInstance().getRecorder()
            .findPattern("Log Analysis", "app.logx", "Retrying connection to \"db01\"", null, null);
      ScriptRecorderManager.getInstance().stopRecording(null);

      String text = new String(Files.readAllBytes(script.toPath()), "UTF-8");
      // Inner double quotes are escaped with backslashes, so the whole pattern stays one shell
      // word.
      assertTrue(text, text.contains(" \"Retrying connection to \\\"db01\\\"\" \n"));
   }
}
