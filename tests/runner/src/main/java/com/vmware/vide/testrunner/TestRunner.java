/*
 * Collects JUnit classes from test fragments, checks project bundles, runs the tests and reports
 * one summary line plus an exit code. start parses the arguments and loads the test classes before
 * it marks the application running. It then calls checkBundles and runTests on its own thread, or,
 * with "-ui", from a worker thread started once the workbench is up. The failures counter is
 * shared by both steps and read by start and the watchdog, so bundle start failures and test
 * failures are tallied together.
 */
package com.vmware.vide.testrunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

/**
 * Runs the project's runtime tests inside the product: every "*.tests" fragment's *IT classes
 * (headless) or *UiIT classes (with "-ui", in a running workbench, off the UI thread). Before the
 * tests it checks that every project bundle resolves and starts.
 * Arguments: [-ui] [-tests token,token] (a token selects a host bundle id or a class name part).
 */
public class TestRunner implements IApplication {

   /**
    * Sum of bundle start failures and JUnit failure counts; any nonzero value gives exit code 1.
    */
   private int failures;

   @Override
   public Object start(IApplicationContext context) throws Exception {
      String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
      boolean ui = false;
      String filter = null;
      for (int i = 0; i < args.length; i++) {
         if ("-ui".equals(args[i])) {
            ui = true;
         } else if ("-tests".equals(args[i]) && i + 1 < args.length) {
            // The ++i consumes the value so it is not scanned as a flag; a trailing "-tests" with
            // no value is ignored.
            filter = args[++i];
         }
      }
      // Classes are found and loaded before any workbench exists, so a ClassNotFoundException ends
      // start before any test runs.
      final List<Class<?>> tests = findTests(ui, filter);
      context.applicationRunning();
      if (!ui) {
         checkBundles();
         runTests(tests);
      } else {
         Display display = PlatformUI.createDisplay();
         // createAndRunWorkbench runs the event loop until the workbench closes, so the summary
         // below prints only after the worker thread has closed it.
         PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
            @Override
            public String getInitialWindowPerspectiveId() {
               return "org.eclipse.ui.resourcePerspective";
            }

            @Override
            public void postStartup() {
               // A separate thread keeps the UI thread free to process events while the tests run.
               Thread t = new Thread(() -> {
                  try {
                     checkBundles();
                     runTests(tests);
                  } finally {
                     // a dialog a test left open would keep the workbench from closing: close
                     // it first, and end the run anyway if closing still hangs
                     display.asyncExec(() -> {
                        // Only shells that belong to no workbench window are closed here; the
                        // windows themselves are left to the workbench close.
                        List<Shell> windows = new ArrayList<>();
                        for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                           windows.add(w.getShell());
                        }
                        for (Shell shell : display.getShells()) {
                           if (!windows.contains(shell)) {
                              shell.close();
                           }
                        }
                        PlatformUI.getWorkbench().close();
                     });
                     watchdog();
                  }
               }, "vmwb-ui-tests");
               t.start();
            }
         });
      }
      System.out.println("VMWB-TESTS " + (failures == 0 ? "PASSED" : "FAILED (" + failures + ")"));
      return failures == 0 ? EXIT_OK : Integer.valueOf(1);
   }

   /**
    * After 120_000 ms (two minutes) it prints the summary with a note and halts the VM with 0 or
    * 1, skipping shutdown hooks. An interrupt ends it silently, and as a daemon it does not keep
    * the VM alive if the workbench closes normally.
    */
   private void watchdog() {
      Thread t = new Thread(() -> {
         try {
            Thread.sleep(120_000);
         } catch (InterruptedException e) {
            return;
         }
         System.out.println("VMWB-TESTS " + (failures == 0 ? "PASSED" : "FAILED (" + failures + ")")
               + " (the workbench did not close)");
         Runtime.getRuntime().halt(failures == 0 ? 0 : 1);
      }, "vmwb-ui-tests-watchdog");
      t.setDaemon(true);
      t.start();
   }

   /** Every project bundle must resolve and start (its activator must run without error). */
   private void checkBundles() {
      // Skips non-project bundles, fragments (which cannot be started) and the runner itself.
      for (Bundle b : Platform.getBundle("org.eclipse.core.runtime").getBundleContext().getBundles()) {
         String id = b.getSymbolicName();
         if (id == null || !id.startsWith("com.vmware.vide.") || b.getHeaders().get(Constants.FRAGMENT_HOST) != null
               || id.equals("com.vmware.vide.testrunner")) {
            continue;
         }
         try {
            if (b.getState() != Bundle.ACTIVE) {
               // START_TRANSIENT starts the bundle without changing its persistent autostart
               // setting.
               b.start(Bundle.START_TRANSIENT);
            }
            System.out.println("BUNDLE " + id + " " + (b.getState() == Bundle.ACTIVE ? "ACTIVE" : "RESOLVED"));
         } catch (BundleException | RuntimeException e) {
            failures++;
            System.out.println("BUNDLE " + id + " FAILED: " + e.getMessage());
            e.printStackTrace(System.out);
         }
      }
   }

   private List<Class<?>> findTests(boolean ui, String filter) throws ClassNotFoundException {
      List<Class<?>> tests = new ArrayList<>();
      for (Bundle f : Platform.getBundle("org.eclipse.core.runtime").getBundleContext().getBundles()) {
         String host = f.getHeaders().get(Constants.FRAGMENT_HOST);
         // Only fragments named "*.tests" count; their host header names the bundle whose class
         // loader holds the tests.
         if (host == null || !f.getSymbolicName().endsWith(".tests")) {
            continue;
         }
         // Drops header attributes, e.g. "com.vmware.vide.core;bundle-version=1" gives
         // "com.vmware.vide.core".
         host = host.split(";")[0].trim();
         // "*IT.class" also matches "*UiIT.class", hence the headless exclusion below; findEntries
         // returns null when nothing matches.
         Enumeration<URL> entries = f.findEntries("/", ui ? "*UiIT.class" : "*IT.class", true);
         while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            // E.g. "/com/vmware/vide/FooIT.class" becomes "com.vmware.vide.FooIT"; names with "$"
            // are nested classes and skipped.
            String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
            if (name.contains("$") || (!ui && name.endsWith("UiIT")) || !selected(filter, host, name)) {
               continue;
            }
            tests.add(Platform.getBundle(host).loadClass(name));
         }
      }
      return tests;
   }

   /**
    * E.g. filter "com.vmware.vide.core,Parser" selects every class of that host plus any class
    * whose name contains "Parser"; null or empty selects all.
    */
   private static boolean selected(String filter, String host, String name) {
      if (filter == null || filter.isEmpty()) {
         return true;
      }
      for (String token : filter.split(",")) {
         if (host.equals(token) || name.contains(token)) {
            return true;
         }
      }
      return false;
   }

   private void runTests(List<Class<?>> tests) {
      for (Class<?> test : tests) {
         Result r = new JUnitCore().run(test);
         System.out.println("TEST " + test.getName() + ": " + r.getRunCount() + " run, "
               + r.getFailureCount() + " failed, " + r.getIgnoreCount() + " ignored");
         for (Failure f : r.getFailures()) {
            System.out.println("  FAILURE " + f.getTestHeader());
            System.out.println(f.getTrace());
         }
         // Ignored tests and classes that run no tests add nothing to the count.
         failures += r.getFailureCount();
      }
   }

   /**
    * Does nothing.
    */
   @Override
   public void stop() {
   }
}
