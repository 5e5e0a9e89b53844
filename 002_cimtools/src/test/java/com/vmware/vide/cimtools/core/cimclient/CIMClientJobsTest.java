/*
 * JUnit tests that run the CIM client jobs against an in-process CIMServer over both http and
 * https. start brings the server up once for the class, and stop shuts it down after the last
 * test. start also points the JVM trust store at the same keystore file the server uses, so https
 * connections accept its certificate. Each test builds a CIMHost from a proxy ITarget, schedules a
 * job and joins it, then checks getWBEMResult or getException.
 */
package com.vmware.vide.cimtools.core.cimclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.stubs.cim.CIMServer;
import com.vmware.vide.target.api.ITarget;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The WBEM jobs of the CIM browser against the stand-in CIM server. */
public class CIMClientJobsTest {

	private static CIMServer server;

	@BeforeClass
	public static void start() throws Exception {
		File keystore = new File("target/test-cim-server.p12");
		server = new CIMServer("root", "secret");
		server.start(0, 0, keystore, "changeit");
		// These properties are set after the server starts and before any https job runs, so the
		// client's TLS setup finds this trust store.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** A host on the stand-in server, as AddHostPage builds it from a target. */
	private static CIMHost host(String scheme, String password) throws Exception {
		ITarget target = (ITarget) Proxy.newProxyInstance(ITarget.class.getClassLoader(),
				new Class<?>[] { ITarget.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getHostName": return "localhost";
					case "getUserId": return "root";
					case "getPassword": return password;
					default: return "cim";
					}
				});
		int port = scheme.equals("https") ? server.getHttpsPort() : server.getHttpPort();
		return new CIMHost(target, new URL(scheme, "localhost", port, ""), "root/cimv2", "TLSv1.2");
	}

	/**
	 * Scheduling and then joining makes the job finish on a job thread before its result is read.
	 * The job itself is returned so callers can chain getWBEMResult or getException.
	 */
	private static <T extends CIMClientAccess> T run(T job) throws InterruptedException {
		job.schedule();
		job.join();
		return job;
	}

	private static CIMObjectPath path(String classname) {
		return new CIMObjectPath(classname, "root/cimv2");
	}

	@Test
	public void enumeratesClassNamesAndClasses() throws Exception {
		EnumCIMClassNames names = run(new EnumCIMClassNames(host("https", "secret"), path(null), true));
		assertNull(names.getException());
		assertEquals(11, names.getWBEMResult().size());
		EnumCIMClasses classes = run(new EnumCIMClasses(host("http", "secret"), path("CIM_System"),
				true, false, true, false, false));
		assertEquals("CIM_ComputerSystem", classes.getWBEMResult().get(0).getName());
		assertEquals(6, classes.getWBEMResult().get(0).getPropertyCount());
	}

	@Test
	public void enumeratesInstancesWithPropertiesAndKeys() throws Exception {
		List<CIMInstance> insts = run(new EnumCIMInstances(host("http", "secret"),
				path("CIM_ComputerSystem"))).getWBEMResult();
		assertEquals(1, insts.size());
		StringBuilder keys = new StringBuilder();
		for (CIMProperty p : insts.get(0).getProperties()) {
			// Only key properties are appended, each followed by a space, which is why the
			// expected string ends with a space.
			keys.append(p.isKey() ? p.getName() + "=" + p.getValue() + " " : "");
		}
		assertEquals("Name=localhost CreationClassName=CIM_ComputerSystem ", keys.toString());
		List<CIMInstance> names = run(new EnumCIMInstanceNames(host("http", "secret"),
				path("CIM_LogicalDevice"))).getWBEMResult();
		assertEquals("CIM_Processor", names.get(1).getClassName());
		assertEquals(4, names.get(1).getObjectPath().getKeys().length);
	}

	@Test
	public void enumeratesReferencesOfAnInstance() throws Exception {
		CIMHost host = host("http", "secret");
		CIMInstance system = run(new EnumCIMInstances(host, path("CIM_ComputerSystem"))).getWBEMResult().get(0);
		List<CIMInstance> refs = run(new EnumCIMReferences(host, system.getObjectPath(), null)).getWBEMResult();
		assertEquals(2, refs.size());
		assertEquals("CIM_SystemDevice", refs.get(0).getClassName());
	}

	@Test
	public void reportsRefusedPasswordAndUnknownClass() throws Exception {
		EnumCIMClasses denied = run(new EnumCIMClasses(host("http", "wrong"), null, false));
		// A failed job still ends normally: after join its state is NONE, and the failure is kept
		// in getException rather than thrown.
		assertEquals(Job.NONE, denied.getState());
		assertTrue(denied.getException().getMessage(), denied.getException().getMessage()
				.startsWith(" Failed to enumerate CIM classes from http://localhost:"));
		assertTrue(denied.getException().getMessage().contains("CIM_ERR_ACCESS_DENIED"));
		EnumCIMInstances unknown = run(new EnumCIMInstances(host("http", "secret"), path("CIM_Nothing")));
		assertTrue(unknown.getException().getMessage(),
				unknown.getException().getMessage().contains("CIM_ERR_INVALID_CLASS"));
	}
}
