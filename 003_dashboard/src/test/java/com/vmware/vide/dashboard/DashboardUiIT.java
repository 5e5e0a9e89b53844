package com.vmware.vide.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The dashboard in the running workbench: its command, its panels and the page commands of its links. */
public class DashboardUiIT {

   static <T> T ui(Callable<T> c) {
      Object[] r = new Object[1];
      Display.getDefault().syncExec(() -> {
         try {
            r[0] = c.call();
         } catch (Exception e) {
            r[0] = e;
         }
      });
      if (r[0] instanceof Exception) {
         throw new AssertionError((Exception) r[0]);
      }
      @SuppressWarnings("unchecked")
      T t = (T) r[0];
      return t;
   }

   /** Generous: the browser (WebKitGTK) and the portal stand-in can be slow on a loaded machine. */
   static void waitFor(Callable<Boolean> c) throws Exception {
      for (int i = 0; i < 300 && !ui(c); i++) {
         Thread.sleep(200);
      }
      assertTrue(ui(c));
   }

   static IWorkbenchPage page() {
      return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
   }

   /** Dialogs of a test shut as a user would (Esc, window close), so their callers see a cancel. */
   static Object closeDialogs() {
      for (Shell s : Display.getDefault().getShells()) {
         if (s.getData() instanceof Dialog) {
            s.close();
         }
      }
      return null;
   }

   private IPerspectiveDescriptor perspective;

   /**
    * No dashboard (the startup's or an earlier test's, with content fetched then), dialog or
    * hidden editor area left over: the command opens a new dashboard that reads its feeds now.
    */
   @Before
   public void cleanPage() throws Exception {
      // the startup opens its dashboard first: the workbench schedules the early startup (which
      // schedules that opening) on the UI thread just after the tests begin
      ui(() -> null);
      Job.getJobManager().join("earlyStartup", null);
      for (Job job : Job.getJobManager().find(null)) {
         if (job.getName().startsWith("Opening VMware Workbench")) {
            job.join();
         }
      }
      ui(DashboardUiIT::closeDialogs);
      perspective = ui(() -> {
         page().closeAllEditors(false);
         page().setEditorAreaVisible(true);
         return page().getPerspective();
      });
   }

   @After
   public void restorePage() {
      ui(DashboardUiIT::closeDialogs);
      ui(() -> {
         page().closeAllEditors(false);
         page().setPerspective(perspective);
         return null;
      });
   }

   @Test
   public void commandOpensDashboardWithPanelsAndLinksAct() throws Exception {
      PortalEditor editor = ui(() -> {
         PlatformUI.getWorkbench().getService(IHandlerService.class)
               .executeCommand("com.vmware.vide.dashboard.openDashboard", null);
         return (PortalEditor) page().getActiveEditor();
      });
      ContentProvider content = ui(() -> PortalManager.getInstance().contentProvider);
      waitFor(() -> content.toHtml().contains("Where do I start?"));
      String html = ui(() -> content.toHtml());
      assertTrue(html, html.contains("vide:pkgs") && html.contains("vide:peweb/devkits") && html.contains("Sign&nbsp;In"));
      ui(() -> content.handleClick("vide:pkgs"));
      waitFor(() -> content.toHtml().contains("<li class='header'>Installed Packages</li>"));
      // the sample kit's welcome page
      Matcher kit = Pattern.compile("vide:pkgs/file://[^\"]*/javakit/vide/welcome\\.html").matcher(ui(() -> content.toHtml()));
      assertTrue(kit.find());
      ui(() -> content.handleClick(kit.group()));
      VMWBPageEditor welcome = (VMWBPageEditor) ui(() -> page().getActiveEditor());
      waitFor(() -> welcome.browser.getBrowser().getText().contains("Build with Script"));
      // news from the feed that <install>/opt/vmware/vide/welcome/rss_config.xml names
      ui(() -> content.handleClick("vide:rss/"));
      waitFor(() -> content.toHtml().contains("class=\"topicList\" href=\"vide:rss/http"));

      // a link of the page, as the browser reports it
      ui(() -> {
         LocationEvent link = new LocationEvent(editor.browser.getBrowser());
         link.location = "vide:/welcome/showView?org.eclipse.ui.views.ProblemView";
         editor.browser.onChangingPage(link);
         return null;
      });
      waitFor(() -> page().findView("org.eclipse.ui.views.ProblemView") != null);
      ui(() -> editor.browser.doLocalCommand("openPerspective", "org.eclipse.debug.ui.DebugPerspective"));
      assertEquals("org.eclipse.debug.ui.DebugPerspective", ui(() -> page().getPerspective().getId()));
      String url = FileLocator.toFileURL(getClass().getResource("/resources/vmwb_connections.html")).toString();
      // the internal web browser (Eclipse 2023-12 defaults to an external one, none here)
      InstanceScope.INSTANCE.getNode("org.eclipse.ui.browser").putInt("browser-choice", 0);
      int editors = ui(() -> page().getEditorReferences().length);
      // the Getting Started panel's "workbench web browser", then a page in it
      ui(() -> editor.browser.doLocalCommand("openBrowser", "about:blank"));
      assertEquals(editors + 1, (int) ui(() -> page().getEditorReferences().length));
      ui(() -> editor.browser.doLocalCommand("openBrowser", url));
      assertEquals(editors + 1, (int) ui(() -> page().getEditorReferences().length));

      // a page editor showing a URL
      ui(() -> editor.browser.doLocalCommand("openPage", url));
      IEditorPart pageEditor = ui(() -> page().getActiveEditor());
      assertTrue(String.valueOf(pageEditor), pageEditor instanceof VMWBPageEditor);
      waitFor(() -> ((VMWBPageEditor) pageEditor).browser.getBrowser().getText().contains("Troubleshooting"));
      ui(() -> editor.browser.doLocalCommand("showPage", "about:blank"));
      waitFor(() -> "about:blank".equals(editor.browser.getBrowser().getUrl()));
   }

   /** The Getting Started panel's "help contents" and "network connection settings". */
   @Test
   public void helpContentsAndNetworkSettingsOpen() throws Exception {
      PortalEditor editor = ui(() -> PortalManager.getInstance().open());
      ui(() -> editor.browser.doLocalCommand("showHelp", ""));
      // the help window shows the help web application's page
      waitFor(() -> Arrays.stream(Display.getDefault().getShells()).anyMatch(s -> s.getText().startsWith("Help")
            && browserText(s).contains("Contents")));
      ui(() -> {
         Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getText().startsWith("Help")).forEach(Shell::close);
         return null;
      });

      Display.getDefault().asyncExec(() -> editor.browser.doLocalCommand("proxySetup", ""));
      waitFor(() -> Arrays.stream(Display.getDefault().getShells()).anyMatch(s -> s.getData() instanceof PreferenceDialog));
      String selected = ui(() -> {
         for (Shell s : Display.getDefault().getShells()) {
            if (s.getData() instanceof PreferenceDialog) {
               return ((IPreferencePage) ((PreferenceDialog) s.getData()).getSelectedPage()).getTitle();
            }
         }
         return null;
      });
      assertEquals("Network Connections", selected);
   }

   /** An execandwait script with much error output ends, and sees the configuration variable. */
   @Test(timeout = 120000)
   public void execAndWaitEndsWithLongErrorOutput() throws Exception {
      PortalEditor editor = ui(() -> PortalManager.getInstance().open());
      File script = File.createTempFile("execandwait", ".sh");
      Files.write(script.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' e >&2\necho \"conf $VIDE_CONF\"\n".getBytes());
      script.setExecutable(true);
      String output = editor.browser.onExecFg(script.getPath());
      assertTrue(output.substring(0, Math.min(80, output.length())), output.startsWith("conf /opt/vmware/vide/tmp\n"));
   }

   /** exec runs from a kit's page on this machine, not from the dashboard's own page or the web. */
   @Test
   public void execRunsFromLocalPagesOnly() throws Exception {
      PortalEditor editor = ui(() -> PortalManager.getInstance().open());
      File made = new File(Files.createTempDirectory("exec").toFile(), "made");
      LocationEvent link = ui(() -> new LocationEvent(editor.browser.getBrowser()));
      link.location = "vide:/welcome/exec?touch " + made;
      ui(() -> {
         editor.browser.onChangingPage(link);
         return null;
      });
      Thread.sleep(2000);
      assertFalse(made.exists());
      File kitPage = File.createTempFile("welcome", ".html");
      Files.write(kitPage.toPath(), "<html><body>kit</body></html>".getBytes());
      ui(() -> editor.browser.doLocalCommand("showPage", kitPage.toURI().toString()));
      waitFor(() -> editor.browser.getBrowser().getUrl().startsWith("file:"));
      ui(() -> {
         editor.browser.onChangingPage(link);
         return null;
      });
      waitFor(made::exists);
   }

   /** File > Restart in the IDE that bin/vmwb started: it comes back on the same workspace. */
   @Test
   public void restartStartsTheIdeAgain() throws Exception {
      File product = new File(new URL(System.getProperty("osgi.install.area")).toURI());
      File ws = Files.createTempDirectory("restart-ws").toFile();
      Process vmwb = new ProcessBuilder(new File(product, "bin/vmwb").getPath(), ws.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(ws.getPath() + ".log")).start();
      // w: the IDE's window, once it shows (a search fails now and then while other windows go)
      String w = "w() { for i in $(seq 240); do xdotool search --onlyvisible --name '^" + ws.getName()
            + " - ' 2>/dev/null && return; sleep 0.5; done; return 1; }; ";
      try {
         assertEquals(0, new ProcessBuilder("sh", "-c", w + "w").start().waitFor());
         long first = vmwb.children().findFirst().get().pid();
         new ProcessBuilder("sh", "-c", w + "xdotool windowfocus --sync $(w | head -1) key alt+f; sleep 1; xdotool key Up Up Return")
               .inheritIO().start().waitFor();
         for (int i = 0; i < 120 && vmwb.children().allMatch(c -> c.pid() == first); i++) {
            Thread.sleep(500);
         }
         assertEquals(0, new ProcessBuilder("sh", "-c", w + "w").start().waitFor());
         assertTrue(vmwb.isAlive());
      } finally {
         vmwb.descendants().forEach(ProcessHandle::destroy);
         vmwb.destroy();
      }
   }

   static String browserText(Control c) {
      if (c instanceof Browser) {
         return ((Browser) c).getText();
      }
      String text = "";
      if (c instanceof Composite) {
         for (Control k : ((Composite) c).getChildren()) {
            text += browserText(k);
         }
      }
      return text;
   }
}
