/*
 * Workbench integration tests that start the CIM server jar as a child process and read its ports
 * from its output. Setup creates two esx targets and then drives the CIM browser views with SWT
 * events sent from the test thread. The ui helper runs work on the UI thread through syncExec,
 * waitFor polls from the test thread, and anything that opens a dialog is started with asyncExec
 * so the test can reach that dialog. Tests run in name order, job1 to job6 and then treeRules.
 * Later jobs rely on the targets from setUp and on the http host that job2 leaves in the
 * inheritance view.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vide.cimtools.core.cimbrowser.CIMBrowserEngine;
import com.vmware.vide.cimtools.core.cimclient.EnumCIMClasses;
import com.vmware.vide.cimtools.core.cimcore.CIMAssocClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.core.cimcore.CIMIndClassData;
import com.vmware.vide.cimtools.core.cimcore.CIMTreeData;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.TargetManagerPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The CIM browser jobs in the workbench against the stand-in CIM server (stubs/cim.jar of the
 * product, started here on free ports). With CIM_SHOTS set to a directory, screenshots go there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CIMBrowserUiIT {

	/**
	 * The server child process; a shutdown hook also destroys it if the run ends before tearDown
	 * does.
	 */
	private static Process server;
	private static int httpPort;
	private static int httpsPort;
	private static Display display;
	private static String trustStore;

	@BeforeClass
	public static void setUp() throws Exception {
		File dir = Files.createTempDirectory("cimserver").toFile();
		// The jar is resolved against the platform install location, so the test needs the
		// installed product layout with stubs/cim.jar in it.
		File jar = new File(new URL(Platform.getInstallLocation().getURL(), "stubs/cim.jar").getPath());
		// Port 0 for both protocols lets the server choose free ports. Error output is merged into
		// stdout, so the port line can be read from a single stream.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath(),
				"--http-port=0", "--https-port=0", "--user=root", "--password=cimpass",
				"--keystore=" + dir + "/cim.p12").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		Matcher m = Pattern.compile("http port (\\d+), https port (\\d+)").matcher("");
		// Reads lines until one contains the port pattern. If the output ends with no match, the
		// group calls that follow throw IllegalStateException because the matcher has no match.
		for (String line = out.readLine(); line != null && !m.reset(line).find(); line = out.readLine()) {
		}
		// For a line such as "http port 41234, https port 41235", group 1 gives 41234 and group 2
		// gives 41235.
		httpPort = Integer.parseInt(m.group(1));
		httpsPort = Integer.parseInt(m.group(2));
		// the JVM's default TLS context (made once, on first use) keeps the trust store the run started
		// with, which later tests' servers need; the CIM client makes its own context from these
		SSLContext.getDefault();
		// Saved so tearDown can put it back. When no trust store was set before, the empty default
		// is what tearDown writes back.
		trustStore = System.getProperty("javax.net.ssl.trustStore", "");
		// The server's keystore becomes the trust store for the https jobs, and its password is
		// set alongside it.
		System.setProperty("javax.net.ssl.trustStore", dir + "/cim.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		display = PlatformUI.getWorkbench().getDisplay();
		// Sets the window size and hides the editor area so the views have room. Both targets are
		// created on the UI thread: cimstandin with working credentials, and cimrefused for the
		// refused login in job6.
		ui(() -> {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setBounds(0, 0, 1280, 1000);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setEditorAreaVisible(false);
			target("cimstandin", "root", "cimpass");
			return target("cimrefused", "nobody", "wrong");
		});
	}

	@AfterClass
	public static void tearDown() {
		server.destroy();
		System.setProperty("javax.net.ssl.trustStore", trustStore);
	}

	private static ITarget target(String name, String user, String password) {
		// The target manager creates and keeps the target, so treeRules can later look up
		// cimstandin by name with findTarget.
		ITarget target = TargetManagerPlugin.getTheTargetManager().createTarget("esx", name, "localhost");
		target.setUserId(user);
		target.setPassword(password, false);
		return target;
	}

	// ---- helpers ----

	private static <T> T ui(Callable<T> call) throws Exception {
		// syncExec takes a Runnable, which can neither return a value nor throw checked
		// exceptions. Slot 0 therefore carries the call's value and slot 1 any throwable, which is
		// then rethrown on the test thread as an AssertionError.
		Object[] result = new Object[2];
		display.syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * Polls up to 150 times with 200 ms sleeps, about 30 seconds in all, running the call on the
	 * UI thread each time. A result of null or Boolean.FALSE means not yet; any other value is
	 * returned.
	 */
	private static <T> T waitFor(String what, Callable<T> call) throws Exception {
		for (int i = 0; i < 150; i++) {
			T value = ui(call);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(200);
		}
		// Non-word characters become underscores, so waiting for "shell CIM Tools" saves
		// timeout-shell_CIM_Tools before the assertion fails.
		shot("timeout-" + what.replaceAll("\\W", "_"));
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Depth-first search that tests root before its children. It returns the first control of the
	 * given type that the predicate accepts, or null when none does.
	 */
	private static <W> W find(Control root, Class<W> type, Predicate<W> match) {
		if (type.isInstance(root) && match.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				W found = find(child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <W extends Control> W named(Control root, Class<W> type, String name) {
		// Matches on the "name" data key set on the widgets, so controls are found without relying
		// on their visible labels.
		return find(root, type, w -> name.equals(w.getData("name")));
	}

	private static Shell shell(String title) throws Exception {
		return waitFor("shell " + title, () -> {
			for (Shell s : display.getShells()) {
				// Only a visible shell whose title is an exact match counts; hidden or differently
				// titled shells are skipped until the next poll.
				if (s.isVisible() && title.equals(s.getText())) {
					return s;
				}
			}
			return null;
		});
	}

	private static void press(Control root, String label) {
		// Mnemonic ampersands and surrounding spaces are removed before comparing, so a label of
		// "&Finish" matches "Finish".
		Button b = find(root, Button.class, w -> w.getText().replace("&", "").trim().equals(label));
		assertNotNull(label, b);
		// The selection is set before notifying, so check and radio buttons show the new state to
		// their listeners. The event is sent directly; no real click takes place.
		b.setSelection(true);
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses a button later on the UI thread: what it opens (a dialog) does not block the test. */
	private static void pressLater(Control root, String label) {
		display.asyncExec(() -> press(root, label));
	}

	private static void set(Control widget, String text) {
		// Combo and Text share no setText, hence the casts; any other control type fails with
		// ClassCastException. A Modify event is then fired by hand after the text changes.
		if (widget instanceof Combo) {
			((Combo) widget).setText(text);
		} else {
			((Text) widget).setText(text);
		}
		widget.notifyListeners(SWT.Modify, new Event());
	}

	/** Picks a CIM Browser menu item; MenuHandler reads its label. */
	private static IViewPart menu(String label, String viewid) throws Exception {
		ui(() -> {
			Menu bar = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar();
			for (MenuItem top : bar.getItems()) {
				// Ampersands are dropped from the menu titles before comparing. A Show event is
				// sent to the menu before its items are searched, as opening the menu would do.
				if (top.getText().replace("&", "").equals("CIM Browser")) {
					top.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem item : top.getMenu().getItems()) {
						if (item.getText().equals(label)) {
							item.notifyListeners(SWT.Selection, new Event());
							return null;
						}
					}
				}
			}
			// Reached only when no item under CIM Browser carries the label.
			throw new AssertionError("no menu item " + label);
		});
		// After the menu handler runs, waits until the view with viewid is open on the active page
		// and returns it.
		return waitFor(viewid, () -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().findView(viewid));
	}

	/** Runs a view action later on the UI thread, as a click does (it may open a dialog). */
	private static void action(BrowserView view, String text, Object... selection) throws Exception {
		// The selection is set first because the test then requires the action to be enabled for
		// it. The tool bar items are searched by action text.
		IAction action = ui(() -> {
			view.mainviewer.setSelection(new StructuredSelection(selection));
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
				IAction a = item instanceof ActionContributionItem ? ((ActionContributionItem) item).getAction() : null;
				if (a != null && a.getText().equals(text)) {
					return a;
				}
			}
			return null;
		});
		assertNotNull(text, action);
		assertTrue(text + " enabled", ui(action::isEnabled));
		display.asyncExec(action::run);
	}

	private static TreeItem item(Tree tree, String text) {
		for (TreeItem item : tree.getItems()) {
			TreeItem found = item(item, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static TreeItem item(TreeItem parent, String text) {
		// A node matches on its exact text or on a "text:" prefix, so an instance node such as
		// "CIM_ComputerSystem:Name=..." is found by its class name. The search is depth-first and
		// checks the parent itself first.
		if (parent.getText().equals(text) || parent.getText().startsWith(text + ":")) {
			return parent;
		}
		for (TreeItem item : parent.getItems()) {
			TreeItem found = item(item, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Expands the tree items named, each under the one before; children that load in a job show
	 * up after a refresh, so the parent is expanded again until they do.
	 */
	private static TreeItem expand(BrowserView view, String... texts) throws Exception {
		TreeItem found = null;
		for (String text : texts) {
			// Copied into a local that the lambda can capture, since found is reassigned on each
			// pass of the loop.
			TreeItem parent = found;
			found = waitFor(text, () -> {
				if (parent == null) {
					// The first name is looked up from the tree root without expanding anything.
					return item(view.maintree, text);
				}
				view.mainviewer.setExpandedState(parent.getData(), true);
				return item(parent, text);
			});
			TreeItem last = found;
			// The item just found is expanded as well, so the next name's search, or the caller,
			// can see its children.
			ui(() -> {
				view.mainviewer.setExpandedState(last.getData(), true);
				return null;
			});
		}
		return found;
	}

	private static void shot(String name) throws Exception {
		// Does nothing unless CIM_SHOTS is set. When it is set, waits 800 ms and then captures the
		// whole root window with the external import command into <dir>/<name>.png.
		String dir = System.getenv("CIM_SHOTS");
		if (dir != null) {
			Thread.sleep(800);
			new ProcessBuilder("import", "-window", "root", dir + "/" + name + ".png").start().waitFor();
		}
	}

	/** Fills the host page of an open wizard (target, protocol, port) and presses Finish. */
	private static void finishHostPage(String title, String target, String scheme, int port,
			String namespace) throws Exception {
		// All fields are filled in one UI call. The target is chosen from the host combo, and the
		// namespace, protocol and port are typed into their combos.
		Shell wizard = shell(title);
		ui(() -> {
			choose(named(wizard, Combo.class, "HostCombo"), target);
			set(named(wizard, Combo.class, "NamespaceText"), namespace);
			set(named(wizard, Combo.class, "ProtocolCombo"), scheme);
			set(named(wizard, Combo.class, "PortCombo"), String.valueOf(port));
			return null;
		});
		shot("add-host-" + target + "-" + scheme);
		// Finish is pressed later on the UI thread because finishing can open a dialog, such as
		// the access error in job6, that would otherwise block the test.
		pressLater(wizard, "Finish");
	}

	private static void choose(Combo combo, String text) {
		// indexOf gives -1 for an entry that is not there, and select ignores it, leaving the
		// combo unchanged. Both Modify and Selection are fired so that listeners on either event
		// run.
		combo.select(combo.indexOf(text));
		combo.notifyListeners(SWT.Modify, new Event());
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** Adds a host with all its classes through the view's "Add new Host" wizard. */
	private static CIMHost addHost(BrowserView view, String target, String scheme, int port,
			String namespace) throws Exception {
		action(view, "Add new Host");
		finishHostPage("Workbench CIM Browser", target, scheme, port, namespace);
		String url = scheme + "://localhost:" + port + "/" + namespace;
		return waitFor("host in view", () -> {
			for (CIMHost host : CIMBrowserEngine.getAllHostsInView(view.viewid)) {
				// Only an initialized host counts, so the wait also covers loading the host's
				// classes, not just its appearance in the engine.
				if (host.isInitialized() && host.getCIMHostName().startsWith(url)) {
					return host;
				}
			}
			return null;
		});
	}

	private static BrowserView inheritance() throws Exception {
		return (BrowserView) menu("CIM Inheritance", BrowserView.VIEWID_INHERITANCE);
	}

	/** The http host with all its classes in the inheritance view. */
	private static CIMHost allClasses(BrowserView view) throws Exception {
		// Takes the first host of the view, which job2 leaves as the http host on root/cimv2. It
		// adds all its classes and expands down to CIM_ManagedElement so that later lookups find
		// their tree items.
		CIMHost host = CIMBrowserEngine.getAllHostsInView(view.viewid)[0];
		CIMBrowserEngine.addCIMClassesInView(view.viewid, host, true, null);
		expand(view, host.getText(), "CIM_ManagedElement");
		return host;
	}

	private static void doubleClick(BrowserView view, TreeItem item) throws Exception {
		ui(() -> {
			// Selects the item and then fires DefaultSelection with it as the event item, which is
			// what a double-click delivers.
			view.maintree.setSelection(item);
			Event e = new Event();
			e.item = item;
			view.maintree.notifyListeners(SWT.DefaultSelection, e);
			return null;
		});
	}

	// ---- jobs ----
	@Test
	public void job1AddsAndRemovesHost() throws Exception {
		BrowserView view = inheritance();
		CIMHost host = addHost(view, "cimstandin", "https", httpsPort, "root/interop");
		// Over https on root/interop, the host name is the URL followed by the user in
		// parentheses.
		assertEquals("https://localhost:" + httpsPort + "/root/interop(root)", host.getCIMHostName());
		expand(view, host.getText(), "CIM_ManagedElement", "CIM_RegisteredProfile");
		shot("1-host-added");
		action(view, "Remove Host", host);
		shot("1-remove-confirm");
		// the confirmation is a native message box: focus it and press OK (right of Cancel)
		new ProcessBuilder("sh", "-c", "sleep 1; xdotool windowfocus --sync $(xdotool search"
				+ " --onlyvisible --class Eclipse | sort -n | tail -1) key Right Return").inheritIO().start().waitFor();
		// Waits until the engine holds no host for the view, then checks that the tree shows no
		// items either.
		waitFor("host removed", () -> CIMBrowserEngine.getAllHostsInView(view.viewid).length == 0);
		assertTrue(ui(() -> view.maintree.getItemCount() == 0));
	}

	@Test
	public void job2BrowsesInheritance() throws Exception {
		BrowserView view = inheritance();
		CIMHost host = addHost(view, "cimstandin", "http", httpPort, "root/cimv2");
		// Clearing first empties the host, so the class added next is its only child.
		action(view, "Clear", host);
		waitFor("cleared", () -> item(view.maintree, host.getText()).getItemCount() == 0);
		action(view, "Add CIM Class", host);
		Shell wizard = shell("Workbench CIM Browser");
		ui(() -> {
			// Switches the wizard to picking classes by name, types CIM_Processor and adds it to
			// the list before Finish is pressed.
			press(wizard, "Browse selected CIM Classes");
			set(named(wizard, Text.class, "ClassNameText"), "CIM_Processor");
			press(wizard, "Add");
			return null;
		});
		pressLater(wizard, "Finish");
		// After Finish the view selects the class that was added.
		waitFor("CIM_Processor selected", () -> view.maintree.getSelectionCount() == 1
				&& view.maintree.getSelection()[0].getText().equals("CIM_Processor"));
		shot("2-class-added");
		action(view, "Search", host);
		Shell search = shell("Search a CIM Class");
		ui(() -> {
			Text text = named(search, Text.class, "Classname");
			text.setText("CIM_Comp");
			// KeyUp is fired by hand because setText sends no key event. The dialog's table is
			// expected to fill from it.
			text.notifyListeners(SWT.KeyUp, new Event());
			return null;
		});
		shot("2-search");
		ui(() -> {
			Table table = find(search, Table.class, t -> true);
			// The prefix CIM_Comp matches two classes, listed in this order.
			assertEquals("CIM_Component CIM_ComputerSystem", table.getItem(0).getText() + " "
					+ table.getItem(1).getText());
			table.setSelection(1);
			Event e = new Event();
			e.item = table.getItem(1);
			// Selecting the second row by event picks CIM_ComputerSystem, which Finish then
			// selects in the view.
			table.notifyListeners(SWT.Selection, e);
			return null;
		});
		pressLater(search, "Finish");
		waitFor("CIM_ComputerSystem selected", () -> view.maintree.getSelectionCount() == 1
				&& view.maintree.getSelection()[0].getText().equals("CIM_ComputerSystem"));
		action(view, "Collapse All");
		// Collapse All is checked on the first top item, and Expand All on two classes in
		// different branches of the tree.
		waitFor("collapsed", () -> !view.maintree.getItem(0).getExpanded());
		action(view, "Expand All");
		waitFor("expanded", () -> item(view.maintree, "CIM_LogicalDevice").getExpanded()
				&& item(view.maintree, "CIM_System").getExpanded());
		shot("2-expanded");
		action(view, "Restore", host);
		// Restore is done when the host is initialized again, CIM_Processor is found once more,
		// and the top item has a single child.
		waitFor("restored", () -> host.isInitialized() && host.find("CIM_Processor") != null
				&& view.maintree.getItem(0).getItemCount() == 1);
		action(view, "Clear", host);
		waitFor("cleared", () -> item(view.maintree, host.getText()).getItemCount() == 0);
	}

	@Test
	public void job3ShowsAssociationClasses() throws Exception {
		BrowserView view = inheritance();
		CIMHost host = allClasses(view);
		// Opens the schema view for CIM_System's associations. Under it, CIM_SystemDevice must end
		// up with two children, the second being CIM_LogicalDevice.
		action(view, "Add in Associations (Schema)", host.find("CIM_System"));
		BrowserView schema = waitFor("schema view", () -> (BrowserView) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView(BrowserView.VIEWID_SCHEMA));
		TreeItem assoc = expand(schema, host.getText(), "CIM_System", "CIM_SystemDevice");
		waitFor("associated classes", () -> assoc.getItemCount() == 2
				&& assoc.getItem(1).getText().equals("CIM_LogicalDevice"));
		shot("3-schema");
	}

	@Test
	public void job4ShowsInstancesAndReferences() throws Exception {
		BrowserView view = inheritance();
		CIMHost host = allClasses(view);
		action(view, "Add in Associations (Instance)", host.find("CIM_ComputerSystem"));
		BrowserView instances = waitFor("instance view", () -> (BrowserView) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView(BrowserView.VIEWID_INSTANCE));
		// The instance node text is the class name and its key=value pairs; item() matches this
		// full text exactly.
		String system = "CIM_ComputerSystem:Name=localhost,CreationClassName=CIM_ComputerSystem";
		expand(instances, host.getText(), "CIM_ComputerSystem", system, "References",
				"CIM_SystemDevice", "Properties", "PartComponent", "CIM_Processor");
		shot("4-references");
		// Double-clicking the instance fills the subtable with one root row. expandAll then
		// reveals the Name property, whose type and value columns are checked.
		doubleClick(instances, ui(() -> item(instances.maintree, system)));
		waitFor("instance properties", () -> instances.subtable.getItemCount() == 1);
		ui(() -> {
			instances.subviewer.expandAll();
			return null;
		});
		TreeItem name = waitFor("Name", () -> item(instances.subtable, "Name"));
		assertEquals("string localhost", ui(() -> name.getText(1) + " " + name.getText(2)));
		shot("4-instances");
	}

	@Test
	public void job5RunsWBEMOperations() throws Exception {
		IViewPart view = menu("WBEM Operation", WBEMOperationView.VIEWID_WBEMOPERATION);
		// The grandparent of the operation combo is taken as the composite that holds every WBEM
		// operation control, including the Execute button and the result tree.
		Composite top = ui(() -> named(view.getSite().getShell(), Combo.class, "WBEMOperationList")
				.getParent().getParent());
		pressLater(top, "Add a CIM Host");
		finishHostPage("Add a CIM Host", "cimstandin", "http", httpPort, "root/cimv2");
		String hostname = "http://localhost:" + httpPort + "/root/cimv2(root)";
		waitFor("host listed", () -> named(top, Combo.class, "CIMHostList").indexOf(hostname) >= 0);
		Tree results = ui(() -> find(top, Tree.class, t -> true));
		// Each row gives the operation, the class name, the label of an option button to toggle
		// (empty for none) and the expected result. The result is a count of result rows, or, when
		// not a number, the text of the single row.
		String[][] runs = { { "enumerateClassNames", "CIM_LogicalElement", "", "4" },
				{ "enumerateClassNames", "CIM_LogicalElement", "Deep", "2" },
				{ "enumerateClasses", "CIM_LogicalDevice", "", "1" },
				{ "enumerateInstances", "CIM_LogicalDevice", "", "2" },
				{ "enumerateInstanceNames", "CIM_System", "", "1" },
				{ "getClass", "CIM_Processor", "", "1" },
				{ "getClass", "CIM_Nothing", "", "CIM class not found" } };
		for (String[] run : runs) {
			ui(() -> {
				choose(named(top, Combo.class, "CIMHostList"), hostname);
				set(named(top, Text.class, "ClassNameList"), run[1]);
				choose(named(top, Combo.class, "WBEMOperationList"), run[0]);
				if (!run[2].isEmpty()) {
					Button option = find(top, Button.class, b -> b.getText().equals(run[2]));
					// Flips the option from whatever state it has and notifies listeners, as a
					// click on it would.
					option.setSelection(!option.getSelection());
					option.notifyListeners(SWT.Selection, new Event());
				}
				// The results are cleared before each run so the wait sees only the rows of this
				// run.
				results.removeAll();
				return null;
			});
			pressLater(top, "Execute");
			// An empty tree means the run is not done yet. With one row and a non-numeric
			// expectation, the row text is returned; otherwise the row count is returned as a
			// string, e.g. "2" for enumerateInstances on CIM_LogicalDevice.
			String rows = waitFor(run[0] + " " + run[1], () -> results.getItemCount() == 0 ? null
					: results.getItemCount() == 1 && !run[3].matches("\\d+") ? results.getItem(0).getText()
					: String.valueOf(results.getItemCount()));
			assertEquals(run[0] + " " + run[1] + " " + run[2], run[3], rows);
			shot("5-" + run[0] + run[2]);
		}
	}

	@Test
	public void job6ShowsMistakes() throws Exception {
		BrowserView view = inheritance();
		action(view, "Add new Host");
		finishHostPage("Workbench CIM Browser", "cimrefused", "http", httpPort, "root/cimv2");
		// Adding the refused target brings up the client access error dialog, whose label is
		// expected to contain the access-denied code.
		Shell dialog = shell("CIM Client Access");
		Label message = ui(() -> find(dialog, Label.class,
				l -> l.getText().contains("Failed to enumerate")));
		assertTrue(ui(message::getText), ui(message::getText).contains("CIM_ERR_ACCESS_DENIED"));
		shot("6-refused");
		pressLater(dialog, "OK");
		// Asks the first host of the view for a class the server does not know, through the same
		// by-name wizard page that job2 uses.
		action(view, "Add CIM Class", CIMBrowserEngine.getAllHostsInView(view.viewid)[0]);
		Shell wizard = shell("Workbench CIM Browser");
		ui(() -> {
			press(wizard, "Browse selected CIM Classes");
			set(named(wizard, Text.class, "ClassNameText"), "CIM_Nothing");
			press(wizard, "Add");
			return null;
		});
		pressLater(wizard, "Finish");
		Shell unknown = shell("CIM Tools");
		assertNotNull(ui(() -> find(unknown, Label.class,
				l -> l.getText().equals("Unable to access CIM class(es) CIM_Nothing"))));
		// Brings the message shell to the front before the screenshot is taken.
		display.asyncExec(unknown::forceActive);
		shot("6-unknown-class");
		pressLater(unknown, "OK");
		// Waits for the message to close before cancelling the wizard that lies behind it.
		waitFor("message closed", () -> unknown.isDisposed());
		pressLater(wizard, "Cancel");
	}

	private static String names(Object[] nodes) {
		StringBuilder sb = new StringBuilder();
		for (Object node : nodes) {
			// Joins the node texts with single spaces, giving for example "CIM_System
			// CIM_LogicalDevice".
			sb.append(sb.length() > 0 ? " " : "").append(((CIMTreeData) node).getText());
		}
		return sb.toString();
	}

	/** How the enumerated classes are put into trees, linked by associations and shown per view. */
	@Test
	public void treeRules() throws Exception {
		ITarget target = TargetManagerPlugin.getTheTargetManager().findTarget("cimstandin");
		// Builds a host directly, without any view, and runs the class enumeration to completion
		// through schedule and join.
		CIMHost host = new CIMHost(target, "http", httpPort, "root/cimv2", "TLSv1.2");
		EnumCIMClasses job = new EnumCIMClasses(host, null, true);
		job.schedule();
		job.join();
		assertTrue(host.isInitialized());
		// building the trees leaves the job's result whole
		assertEquals(11, job.getWBEMResult().size());
		// Builds the inheritance tree; the host's inheritance children are then the three root
		// classes, in the order asserted.
		host.addAllClassesToInheritance();
		assertEquals("CIM_ManagedElement CIM_Component CIM_Indication",
				names(host.getChildren(BrowserView.VIEWID_INHERITANCE, 1)));
		// A lookup by the lower-case name succeeds, so find ignores case.
		CIMClassData cpu = host.find("cim_processor");
		assertEquals("CIM_ManagedElement", cpu.getRootCIMClass().getClassName());
		assertEquals("CIM_LogicalDevice", ((CIMClassData) cpu.getParent()).getClassName());
		assertTrue(host.find("CIM_AlertIndication") instanceof CIMIndClassData);
		assertTrue(host.find("CIM_SystemDevice") instanceof CIMAssocClassData);
		// Schema children link a class to its associations, and an association to the classes it
		// joins.
		assertEquals("CIM_SystemDevice", names(host.find("CIM_System").getSchemaChildren()));
		assertEquals("CIM_System CIM_LogicalDevice", names(host.find("CIM_SystemDevice").getSchemaChildren()));
		assertEquals(11, host.getSortedCIMClasses().size());
		// cpu is added twice to the schema view but shows up once, so duplicates are dropped.
		host.addViewClasses(BrowserView.VIEWID_SCHEMA, new CIMClassData[] { cpu, cpu });
		host.addViewClasses(BrowserView.VIEWID_INSTANCE, new CIMClassData[] { cpu });
		assertEquals("CIM_Processor", names(host.getChildren(BrowserView.VIEWID_SCHEMA, 1)));
		// A class node's subtree shows these four groups, in this order.
		assertEquals("Instances Methods Properties Qualifiers", names(cpu.getSubTreeChildren()));
	}
}
