/*
 * Starts one CIMServer for the whole class with user root and password secret, and points the JVM
 * trust store at the same keystore file passed to its start, so that https calls can pass the
 * certificate check. Each test builds a fresh client per operation through WBEMClientFactory, then
 * checks the counts, names, positions and error codes of the results against the data that server
 * returns.
 */
package org.sblim.cimclient.internal.wbem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vide.stubs.cim.CIMServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each WBEM operation the CIM browser calls, through the client against the stand-in server. */
public class WBEMClientCIMXMLTest {

	private static CIMServer server;
	private static final CIMObjectPath CIMV2 = new CIMObjectPath(null, "root/cimv2");

	@BeforeClass
	public static void start() throws Exception {
		File keystore = new File("target/test-cim-server.p12");
		server = new CIMServer("root", "secret");
		server.start(0, 0, keystore, "changeit");
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static WBEMClient client(String scheme, int port, String password) throws Exception {
		WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal("root"));
		subject.getPrivateCredentials().add(new PasswordCredential(password));
		client.initialize(new CIMObjectPath(scheme, "localhost", String.valueOf(port), null, null, null),
				subject, Locale.getAvailableLocales());
		client.setProperty("sblim.wbem.httpTimeout", "60000");
		((WBEMClientCIMXML) client).setLocalProperty("ssl.Protocol", "TLSv1.2");
		return client;
	}

	private static WBEMClient client() throws Exception {
		return client("http", server.getHttpPort(), "secret");
	}

	private static <T> List<T> list(Iterator<T> it) {
		List<T> items = new ArrayList<T>();
		it.forEachRemaining(items::add);
		return items;
	}

	private static String names(List<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			sb.append(o instanceof CIMClass ? ((CIMClass) o).getName()
					: o instanceof CIMInstance ? ((CIMInstance) o).getObjectPath().toString()
					: ((CIMObjectPath) o).getObjectName()).append(" ");
		}
		return sb.toString().trim();
	}

	@Test
	public void enumeratesClassNamesShallowAndDeep() throws Exception {
		assertEquals("CIM_ManagedElement CIM_Component CIM_Indication",
				names(list(client().enumerateClassNames(CIMV2, false))));
		assertEquals("CIM_ComputerSystem", names(list(client().enumerateClassNames(
				new CIMObjectPath("CIM_System", "root/cimv2"), true))));
	}

	@Test
	public void enumeratesClassesWithInheritedElements() throws Exception {
		List<CIMClass> classes = list(client().enumerateClasses(CIMV2, true, false, true, false));
		assertEquals(11, classes.size());
		CIMClass system = classes.get(4);
		assertEquals("CIM_ComputerSystem CIM_System 1 2", system.getName() + " " + system.getSuperClassName()
				+ " " + system.getMethodCount() + " " + system.getMethod(0).getParameters().length);
		assertTrue(system.getObjectPath().toString(), system.getObjectPath().toString()
				.endsWith("/root/cimv2:CIM_ComputerSystem"));
		CIMClass assoc = classes.get(8);
		assertEquals("CIM_SystemDevice true CIM_System REF", assoc.getName() + " " + assoc.isAssociation()
				+ " " + assoc.getProperty(0).getDataType());
	}

	@Test
	public void getsClassLocalOnlyAndReportsUnknownClass() throws Exception {
		CIMClass cpu = client().getClass(new CIMObjectPath("CIM_Processor", "root/cimv2"), true, true, true, null);
		assertEquals(1, cpu.getPropertyCount());
		assertEquals("CurrentClockSpeed uint32", cpu.getProperty(0).getName() + " " + cpu.getProperty(0).getDataType());
		try {
			client().getClass(new CIMObjectPath("CIM_Nothing", "root/cimv2"), false, true, false, null);
			fail();
		} catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());
		}
	}

	@Test
	public void enumeratesInstanceNamesAndInstances() throws Exception {
		CIMObjectPath devices = new CIMObjectPath("CIM_LogicalDevice", "root/cimv2");
		List<CIMObjectPath> paths = list(client().enumerateInstanceNames(devices));
		assertEquals(2, paths.size());
		assertEquals(4, paths.get(1).getKeys().length);
		List<CIMInstance> all = list(client().enumerateInstances(devices, true, false, false, null));
		CIMProperty key = all.get(1).getProperties()[all.get(1).getProperties().length - 2];
		assertEquals("DeviceID CPU1 true", key.getName() + " " + key.getValue() + " " + key.isKey());
		assertEquals(0, list(client().enumerateInstances(devices, true, false, false, new String[0]))
				.get(0).getProperties().length);
	}

	@Test
	public void followsReferencesAndAssociators() throws Exception {
		CIMObjectPath system = list(client().enumerateInstanceNames(
				new CIMObjectPath("CIM_ComputerSystem", "root/cimv2"))).get(0);
		List<Object> refs = list(client().references(system, null, null, false, false, null));
		assertEquals(2, refs.size());
		CIMObjectPath part = (CIMObjectPath) ((CIMInstance) refs.get(0)).getProperties()[1].getValue();
		assertEquals("root/cimv2 CIM_Processor", part.getNamespace() + " " + part.getObjectName());
		assertEquals(2, list(client().associators(system, "CIM_Component", "CIM_Processor", null, null,
				true, true, null)).size());
	}

	@Test
	public void refusesWrongPasswordAndServesHttps() throws Exception {
		try {
			client("http", server.getHttpPort(), "wrong").enumerateClassNames(CIMV2, false);
			fail();
		} catch (WBEMException e) {
			assertEquals(WBEMException.CIM_ERR_ACCESS_DENIED, e.getID());
		}
		assertEquals(3, list(client("https", server.getHttpsPort(), "secret")
				.enumerateClassNames(CIMV2, false)).size());
	}
}
