/*
 * JUnit tests that run the command line tool through LogBrowserCli.main with in-memory streams and
 * check its help, version, error text and exit codes. Other tests call FilterUtils, ConsoleUtils
 * and CountCommand.resolveLogs directly. The out and err buffers start empty for each test, since
 * JUnit makes a new instance per test method. Runs inside one test share the buffers, so tests
 * reset one between commands.
 */
package com.vmware.vide.vlogbrowser.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.cli.utils.ConsoleUtils;
import com.vmware.vide.cli.utils.JaxbUtils;
import com.vmware.vide.vlogbrowser.ws.model.FilterResult;
import com.vmware.vide.vlogbrowser.ws.model.LogFileResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * Option and output rules of vmwb-lbcli that hold without a server.
 */
public class LogBrowserCliTest {

   private final ByteArrayOutputStream out = new ByteArrayOutputStream();
   private final ByteArrayOutputStream err = new ByteArrayOutputStream();

   /**
    * Gives the tool an empty stdin and auto-flushing print streams over the two buffers, and
    * returns the tool's exit code.
    */
   private int run(String... args) {
      return LogBrowserCli.main(args, new ByteArrayInputStream(new byte[0]),
            new PrintStream(out, true), new PrintStream(err, true));
   }

   @Test
   public void helpListsEveryCommandAndVersionNeedsNoServer() {
      assertEquals(0, run("help"));
      for (String cmd : new String[] { "adjust", "count", "define", "delete", "download", "filter",
            "find", "getfilter", "list", "load", "print", "save", "select", "server", "help",
            "version" }) {
         // Each name must appear after four spaces and before a space, as a line of the help text
         // lists it. Appearing inside other text is not enough.
         assertTrue(cmd, out.toString().contains("    " + cmd + " "));
      }
      out.reset();
      assertEquals(0, run("version"));
      assertEquals("DEV 0.1", out.toString().trim());
   }

   @Test
   public void mistakesGiveTheCliErrorAndExitOne() {
      assertEquals(1, run("frobnicate"));
      assertTrue(err.toString(), err.toString().startsWith("ERROR: Command 'frobnicate' unknown."));
      err.reset();
      assertEquals(1, run("count", "--bogus"));
      assertTrue(err.toString(), err.toString().startsWith(
            "ERROR: While parsing arguments: Unrecognized option: --bogus"));
      err.reset();
      assertEquals(1, run("help", "frobnicate"));
      assertTrue(err.toString().contains("Supported commands:"));
   }

   @Test
   public void selectTakesTheDirectoryFromThePathOption() {
      assertEquals(1, run("select", "-h", "localhost", "-p", "P1", "--type", "applog", "--path", "no-such-dir"));
      assertTrue(err.toString(), err.toString().startsWith("ERROR: Log directory 'no-such-dir' does not exist"));
   }

   @Test
   public void promptsWithoutAConsoleReadOneAnswerPerLine() throws Exception {
      // The test is meaningful only when no console is attached, so that reading goes through
      // System.in.
      Assume.assumeTrue(System.console() == null);
      InputStream stdin = System.in;
      PrintStream stdout = System.out;
      // The global streams are swapped here, and the finally block restores them for later tests.
      // The first answer ends in CRLF and the second in LF; both must come back without their line
      // endings.
      System.setIn(new ByteArrayInputStream("esx\r\nroot\n".getBytes("UTF-8")));
      System.setOut(new PrintStream(out, true));
      try {
         assertEquals("esx", ConsoleUtils.readString("Enter host type:"));
         assertEquals("root", ConsoleUtils.readString("Enter user name:"));
      } finally {
         System.setIn(stdin);
         System.setOut(stdout);
      }
   }

   @Test
   public void queryBecomesTheFilterXmlTheServerReads() throws Exception {
      // The expected XML shows the rules: the filter name joins the patterns with operator names,
      // the first row carries no operator, and the @-marked pattern loses its marks and gets
      // isRegEx true.
      FilterResult filter = FilterUtils.getFilterResultForQuery("a && !(b || @c.*@)");
      assertEquals("a_AND_b_OR_c", filter.getFilterName());
      String xml = JaxbUtils.toPrettyXml(FilterResult.class, filter, false);
      // Whitespace is removed so that pretty-print indentation does not affect the comparison.
      assertTrue(xml, xml.replaceAll("\\s", "").contains("<Filter><conditions><Condition>"
            + "<pattern>a</pattern></Condition></conditions><conditions><Condition>"
            + "<operator>AND</operator><pattern>b</pattern></Condition><Condition>"
            + "<isRegEx>true</isRegEx><operator>OR</operator><pattern>c.*</pattern></Condition>"
            + "</conditions><Name>a_AND_b_OR_c</Name></Filter>"));
   }

   @Test
   public void logsResolveByProjectRegexHostSubstringAndLogName() {
      List<LogFileResult> logs = Arrays.asList(log("P1", "esx1-vmkernel.logx"),
            log("P1", "esx2-vmkernel.logx"), log("P2", "esx1-hostd.logx"));
      BaseCommand cmd = new CountCommand();
      // P1 alone keeps both P1 logs. P.* with host esx1 and name VMKERNEL keeps one log, so the
      // name match ignores case. P2 with esx2 keeps none. With the last flag true, the full log
      // name still finds its log even though the host matches nothing.
      assertEquals(2, cmd.resolveLogs(logs, "P1", null, null, false).size());
      assertEquals(1, cmd.resolveLogs(logs, "P.*", "esx1", "VMKERNEL", false).size());
      assertEquals(0, cmd.resolveLogs(logs, "P2", "esx2", null, false).size());
      assertEquals(1, cmd.resolveLogs(logs, null, "other", "esx1-hostd.logx", true).size());
   }

   private static LogFileResult log(String project, String name) {
      LogFileResult l = new LogFileResult();
      l.setProject(project);
      l.setName(name);
      return l;
   }
}
