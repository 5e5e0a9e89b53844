/*
 * Stand-in for a WBEM server (the CIMOM of a virtualization host) answering CIM-XML over HTTP and
 * HTTPS (DMTF DSP0200/DSP0201) on localhost, with basic authentication, for the CIM browser of
 * 002_cimtools. It holds a small class hierarchy with associations and instances in the namespaces
 * root/cimv2 and root/interop and answers the intrinsic methods EnumerateClassNames,
 * EnumerateClasses, GetClass, EnumerateInstanceNames, EnumerateInstances, References and
 * Associators from it.
 *
 * java -jar cim.jar (product: stubs/cim.jar) [--http-port=5988] [--https-port=5989] [--user=root]
 *      [--password=cimpass] [--keystore=cim-server.p12] [--storepass=changeit]
 * A negative port turns that listener off; 0 picks a free port. A missing keystore is made with
 * keytool (self-signed, CN=localhost); clients trust it through javax.net.ssl.trustStore.
 */
package com.vmware.vide.stubs.cim;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.sblim.cimclient.internal.wbem.CIMXMLCodec;
import org.w3c.dom.Element;

public class CIMServer {

	private static final String CIMV2 = "root/cimv2";
	private static final String INTEROP = "root/interop";
	private static final String HOST = "localhost";

	/** Declared classes per namespace, in declaration order; each holds its own elements only. */
	private final Map<String, Map<String, CIMClass>> classes = new HashMap<String, Map<String, CIMClass>>();
	private final Map<String, List<CIMInstance>> instances = new HashMap<String, List<CIMInstance>>();
	private final String user;
	private final String password;
	private HttpServer http;
	private HttpsServer https;

	/** A CIM status code with its description. */
	private static class CIMError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		CIMError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	public CIMServer(String user, String password) {
		this.user = user;
		this.password = password;
		load();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<String, String>();
		for (String arg : args) {
			String[] kv = arg.replaceFirst("^--", "").split("=", 2);
			opts.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		CIMServer server = new CIMServer(opts.getOrDefault("user", "root"),
				opts.getOrDefault("password", "cimpass"));
		server.start(Integer.parseInt(opts.getOrDefault("http-port", "5988")),
				Integer.parseInt(opts.getOrDefault("https-port", "5989")),
				new File(opts.getOrDefault("keystore", "cim-server.p12")),
				opts.getOrDefault("storepass", "changeit"));
		System.out.println("CIM server stand-in: http port " + server.getHttpPort()
				+ ", https port " + server.getHttpsPort());
	}

	public void start(int httpPort, int httpsPort, File keystore, String storepass)
			throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		if (httpPort >= 0) {
			http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
			context(http);
			http.start();
		}
		if (httpsPort >= 0) {
			if (!keystore.exists()) {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
						"-genkeypair", "-alias", "cimserver", "-keyalg", "RSA", "-keysize", "2048",
						"-validity", "3650", "-dname", "CN=localhost", "-ext",
						"SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
						keystore.getPath(), "-storepass", storepass, "-keypass", storepass)
						.inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IllegalStateException("keytool failed for " + keystore);
				}
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			context(https);
			https.start();
		}
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
	}

	public int getHttpPort() {
		return http != null ? http.getAddress().getPort() : -1;
	}

	public int getHttpsPort() {
		return https != null ? https.getAddress().getPort() : -1;
	}

	private void context(HttpServer server) {
		HttpContext context = server.createContext("/cimom", this::handle);
		context.setAuthenticator(new BasicAuthenticator("CIMOM") {
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
	}

	// ---- protocol ----

	private void handle(HttpExchange exchange) {
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			Element message = null, call = null;
			try {
				message = CIMXMLCodec.find(CIMXMLCodec.parse(request), "MESSAGE");
				call = CIMXMLCodec.find(message, "IMETHODCALL");
			} catch (Exception e) {
				// answered below as a request that is not valid
			}
			// Only one intrinsic call per request is served here. An extrinsic METHODCALL or a
			// MULTIREQ, both defined by DSP0200, finds no IMETHODCALL, so the client gets the 400
			// answer with CIMError request-not-valid instead of a method response.
			if (!"POST".equals(exchange.getRequestMethod()) || call == null || !"MethodCall"
					.equals(exchange.getRequestHeaders().getFirst("CIMOperation"))) {
				exchange.getResponseHeaders().add("CIMError", "request-not-valid");
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			String method = call.getAttribute("NAME");
			StringBuilder sb = new StringBuilder(CIMXMLCodec.HEADER);
			sb.append("<MESSAGE ID=\"").append(CIMXMLCodec.esc(message.getAttribute("ID")))
					.append("\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP><IMETHODRESPONSE NAME=\"")
					.append(CIMXMLCodec.esc(method)).append("\">");
			try {
				String ns = CIMXMLCodec.namespace(CIMXMLCodec.child(call, "LOCALNAMESPACEPATH"));
				Map<String, Element> params = new HashMap<String, Element>();
				for (Element p : CIMXMLCodec.children(call, "IPARAMVALUE")) {
					params.put(p.getAttribute("NAME"), CIMXMLCodec.child(p, null));
				}
				StringBuilder ret = new StringBuilder();
				invoke(method, ns, params, ret);
				sb.append("<IRETURNVALUE>").append(ret).append("</IRETURNVALUE>");
			} catch (CIMError e) {
				sb.append("<ERROR CODE=\"").append(e.code).append("\" DESCRIPTION=\"")
						.append(CIMXMLCodec.esc(e.getMessage())).append("\"/>");
			}
			sb.append("</IMETHODRESPONSE></SIMPLERSP></MESSAGE></CIM>");
			byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=\"utf-8\"");
			exchange.getResponseHeaders().add("CIMOperation", "MethodResponse");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static boolean bool(Map<String, Element> params, String name, boolean def) {
		Element e = params.get(name);
		return e == null ? def : "TRUE".equalsIgnoreCase(e.getTextContent().trim());
	}

	/** A VALUE text or a CLASSNAME name; null when absent. */
	private static String str(Map<String, Element> params, String name) {
		Element e = params.get(name);
		return e == null ? null : e.getTagName().equals("CLASSNAME") ? e.getAttribute("NAME")
				: e.getTextContent().trim();
	}

	private static List<String> list(Map<String, Element> params, String name) {
		Element e = params.get(name);
		if (e == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (Element v : CIMXMLCodec.children(e, "VALUE")) {
			names.add(v.getTextContent().trim().toLowerCase());
		}
		return names;
	}

	private void invoke(String method, String ns, Map<String, Element> params, StringBuilder ret)
			throws CIMError {
		Map<String, CIMClass> declared = classes.get(ns);
		if (declared == null) {
			throw new CIMError(3, "CIM_ERR_INVALID_NAMESPACE: " + ns);
		}
		String className = str(params, "ClassName");
		if (className != null && declared.get(className.toLowerCase()) == null) {
			throw new CIMError(method.equals("GetClass") ? 6 : 5,
					(method.equals("GetClass") ? "CIM_ERR_NOT_FOUND: " : "CIM_ERR_INVALID_CLASS: ")
							+ className);
		}
		boolean qualifiers = bool(params, "IncludeQualifiers", true);
		boolean origin = bool(params, "IncludeClassOrigin", false);
		List<String> props = list(params, "PropertyList");
		// Only these seven intrinsic methods are answered. DSP0200 defines others, such as
		// GetInstance, ReferenceNames, AssociatorNames, CreateInstance and ModifyInstance. Here
		// they reach the default branch and return CIM_ERR_NOT_SUPPORTED (7).
		switch (method) {
		case "EnumerateClassNames":
		case "EnumerateClasses":
			for (String name : subclasses(ns, className, bool(params, "DeepInheritance", false))) {
				if (method.equals("EnumerateClassNames")) {
					CIMXMLCodec.writeClassName(ret, name);
				} else {
					CIMXMLCodec.writeClass(ret, resolve(ns, name, bool(params, "LocalOnly", true), null),
							qualifiers, origin);
				}
			}
			return;
		case "GetClass":
			CIMXMLCodec.writeClass(ret, resolve(ns, className, bool(params, "LocalOnly", true), props),
					qualifiers, origin);
			return;
		case "EnumerateInstanceNames":
		case "EnumerateInstances":
			// without DeepInheritance only the properties of the class asked for are returned
			List<String> own = new ArrayList<String>();
			CIMClass asked = resolve(ns, className, false, null);
			for (int i = 0; i < asked.getPropertyCount(); i++) {
				own.add(asked.getProperty(i).getName().toLowerCase());
			}
			for (CIMInstance inst : instances.get(ns)) {
				if (!isA(ns, inst.getClassName(), className)) {
					continue;
				}
				if (method.equals("EnumerateInstanceNames")) {
					CIMXMLCodec.writeInstanceName(ret, inst.getObjectPath());
				} else {
					ret.append("<VALUE.NAMEDINSTANCE>");
					CIMXMLCodec.writeInstanceName(ret, inst.getObjectPath());
					CIMXMLCodec.writeInstance(ret, filter(inst,
							bool(params, "DeepInheritance", true) ? null : own, props), origin);
					ret.append("</VALUE.NAMEDINSTANCE>");
				}
			}
			return;
		case "References":
		case "Associators":
			Element object = params.get("ObjectName");
			// DSP0200 lets References and Associators take a class name as ObjectName for schema
			// queries. This server accepts only an INSTANCENAME and answers any other form with
			// code 7.
			if (object == null || !object.getTagName().equals("INSTANCENAME")) {
				throw new CIMError(7, "CIM_ERR_NOT_SUPPORTED: only instance names are supported");
			}
			CIMObjectPath target = CIMXMLCodec.readPath(object, new CIMObjectPath(null, ns));
			List<CIMInstance> found = method.equals("References")
					? references(ns, target, str(params, "ResultClass"), str(params, "Role"))
					: associators(ns, target, str(params, "AssocClass"), str(params, "ResultClass"),
							str(params, "Role"), str(params, "ResultRole"));
			for (CIMInstance inst : found) {
				CIMObjectPath p = inst.getObjectPath();
				ret.append("<VALUE.OBJECTWITHPATH>");
				CIMXMLCodec.writePath(ret, new CIMObjectPath(null, HOST, null, p.getNamespace(),
						p.getObjectName(), p.getKeys()));
				CIMXMLCodec.writeInstance(ret, filter(inst, null, props), origin);
				ret.append("</VALUE.OBJECTWITHPATH>");
			}
			return;
		default:
			throw new CIMError(7, "CIM_ERR_NOT_SUPPORTED: " + method);
		}
	}

	// ---- repository ----

	private CIMClass declared(String ns, String name) {
		return name == null ? null : classes.get(ns).get(name.toLowerCase());
	}

	private boolean isA(String ns, String name, String ancestor) {
		for (CIMClass c = declared(ns, name); c != null; c = declared(ns, c.getSuperClassName())) {
			if (c.getName().equalsIgnoreCase(ancestor)) {
				return true;
			}
		}
		return false;
	}

	/** The subclasses of a class (the root classes for null), parents before children. */
	private List<String> subclasses(String ns, String name, boolean deep) {
		List<String> names = new ArrayList<String>();
		for (CIMClass c : classes.get(ns).values()) {
			String sup = c.getSuperClassName();
			if (name == null ? sup == null : name.equalsIgnoreCase(sup)) {
				names.add(c.getName());
				if (deep) {
					names.addAll(subclasses(ns, c.getName(), true));
				}
			}
		}
		return names;
	}

	/**
	 * The class with its inherited elements (marked propagated, with their origin), or with its
	 * own elements only when localOnly; properties limited to propertyList when it is given.
	 */
	private CIMClass resolve(String ns, String name, boolean localOnly, List<String> propertyList) {
		List<CIMClass> chain = new ArrayList<CIMClass>();
		for (CIMClass c = declared(ns, name); c != null; c = declared(ns, c.getSuperClassName())) {
			chain.add(0, c);
		}
		CIMClass cls = chain.get(chain.size() - 1);
		Map<String, CIMClassProperty> props = new LinkedHashMap<String, CIMClassProperty>();
		Map<String, CIMMethod> methods = new LinkedHashMap<String, CIMMethod>();
		for (CIMClass c : localOnly ? Arrays.asList(cls) : chain) {
			boolean propagated = c != cls;
			for (int i = 0; i < c.getPropertyCount(); i++) {
				CIMClassProperty p = c.getProperty(i);
				if (propertyList == null || propertyList.contains(p.getName().toLowerCase())) {
					props.put(p.getName().toLowerCase(), new CIMClassProperty(p.getName(),
							p.getDataType(), p.getValue(), p.isKey(), propagated, c.getName()));
				}
			}
			for (int i = 0; i < c.getMethodCount(); i++) {
				CIMMethod m = c.getMethod(i);
				methods.put(m.getName().toLowerCase(), new CIMMethod(m.getName(), m.getDataType(),
						m.getParameters(), propagated, c.getName()));
			}
		}
		CIMQualifier[] quals = new CIMQualifier[cls.getQualifierCount()];
		for (int i = 0; i < quals.length; i++) {
			quals[i] = cls.getQualifier(i);
		}
		return new CIMClass(cls.getObjectPath(), cls.getSuperClassName(), quals,
				props.values().toArray(new CIMClassProperty[0]), methods.values().toArray(new CIMMethod[0]),
				cls.isAssociation(), cls.isKeyed());
	}

	private static CIMInstance filter(CIMInstance inst, List<String> own, List<String> propertyList) {
		List<CIMProperty> kept = new ArrayList<CIMProperty>();
		for (CIMProperty p : inst.getProperties()) {
			String n = p.getName().toLowerCase();
			if ((own == null || own.contains(n)) && (propertyList == null || propertyList.contains(n))) {
				kept.add(p);
			}
		}
		return new CIMInstance(inst.getObjectPath(), kept.toArray(new CIMProperty[0]));
	}

	private static boolean samePath(CIMObjectPath a, CIMObjectPath b) {
		if (!a.getNamespace().equalsIgnoreCase(b.getNamespace())
				|| !a.getObjectName().equalsIgnoreCase(b.getObjectName())
				|| a.getKeys().length != b.getKeys().length) {
			return false;
		}
		for (CIMProperty ka : a.getKeys()) {
			boolean match = false;
			for (CIMProperty kb : b.getKeys()) {
				if (ka.getName().equalsIgnoreCase(kb.getName())) {
					match = ka.getValue() instanceof CIMObjectPath && kb.getValue() instanceof CIMObjectPath
							? samePath((CIMObjectPath) ka.getValue(), (CIMObjectPath) kb.getValue())
							: String.valueOf(ka.getValue()).equals(String.valueOf(kb.getValue()));
				}
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	/** The association instances of the namespace with a reference (through role) to target. */
	private List<CIMInstance> references(String ns, CIMObjectPath target, String resultClass,
			String role) {
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (CIMInstance assoc : instances.get(ns)) {
			if (resultClass != null && !isA(ns, assoc.getClassName(), resultClass)) {
				continue;
			}
			for (CIMProperty p : assoc.getProperties()) {
				if (p.getValue() instanceof CIMObjectPath && (role == null || role.equalsIgnoreCase(p.getName()))
						&& samePath((CIMObjectPath) p.getValue(), target)) {
					result.add(assoc);
					break;
				}
			}
		}
		return result;
	}

	/** The instances at the other ends of the associations that refer to target. */
	private List<CIMInstance> associators(String ns, CIMObjectPath target, String assocClass,
			String resultClass, String role, String resultRole) {
		List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (CIMInstance assoc : references(ns, target, assocClass, role)) {
			for (CIMProperty p : assoc.getProperties()) {
				if (!(p.getValue() instanceof CIMObjectPath) || samePath((CIMObjectPath) p.getValue(), target)
						|| (resultRole != null && !resultRole.equalsIgnoreCase(p.getName()))) {
					continue;
				}
				CIMObjectPath end = (CIMObjectPath) p.getValue();
				for (CIMInstance inst : instances.getOrDefault(end.getNamespace(), new ArrayList<CIMInstance>())) {
					if (samePath(inst.getObjectPath(), end) && !result.contains(inst) && (resultClass == null
							|| isA(end.getNamespace(), inst.getClassName(), resultClass))) {
						result.add(inst);
					}
				}
			}
		}
		return result;
	}

	// ---- data ----

	private static CIMClassProperty prop(String name, int type, boolean key) {
		return new CIMClassProperty(name, new CIMDataType(type, false), null, key, false, null);
	}

	private static CIMClassProperty ref(String name, String refClass) {
		return new CIMClassProperty(name, new CIMDataType(refClass), null, true, false, null);
	}

	/** Declares a class; members are CIMClassProperty and CIMMethod objects. */
	private void cls(String ns, String name, String sup, String description, Object... members) {
		List<CIMClassProperty> props = new ArrayList<CIMClassProperty>();
		List<CIMMethod> methods = new ArrayList<CIMMethod>();
		List<CIMQualifier> quals = new ArrayList<CIMQualifier>();
		boolean association = sup != null && declared(ns, sup).isAssociation();
		boolean keyed = sup != null && declared(ns, sup).isKeyed();
		for (Object m : members) {
			if (m instanceof CIMMethod) {
				methods.add((CIMMethod) m);
			} else {
				CIMClassProperty p = (CIMClassProperty) m;
				props.add(p);
				association |= p.getDataType().getType() == CIMDataType.REFERENCE;
				keyed |= p.isKey();
			}
		}
		CIMDataType bool = new CIMDataType(CIMDataType.BOOLEAN, false);
		if (association) {
			quals.add(new CIMQualifier("Association", bool, Boolean.TRUE, false));
		}
		if (name.endsWith("Indication")) {
			quals.add(new CIMQualifier("Indication", bool, Boolean.TRUE, false));
		}
		quals.add(new CIMQualifier("Description", new CIMDataType(CIMDataType.STRING, false),
				description, false));
		classes.computeIfAbsent(ns, k -> new LinkedHashMap<String, CIMClass>()).put(name.toLowerCase(),
				new CIMClass(new CIMObjectPath(name, ns), sup, quals.toArray(new CIMQualifier[0]),
						props.toArray(new CIMClassProperty[0]), methods.toArray(new CIMMethod[0]),
						association, keyed));
	}

	/** The path of an instance of a class from name/value pairs holding at least its keys. */
	private CIMObjectPath path(String ns, String name, Object... pairs) {
		return inst(ns, name, pairs).getObjectPath();
	}

	/** An instance of a class with the given name/value pairs; other properties stay null. */
	private CIMInstance inst(String ns, String name, Object... pairs) {
		CIMClass cls = resolve(ns, name, false, null);
		List<CIMProperty> props = new ArrayList<CIMProperty>();
		List<CIMProperty> keys = new ArrayList<CIMProperty>();
		for (int i = 0; i < cls.getPropertyCount(); i++) {
			CIMClassProperty p = cls.getProperty(i);
			Object value = null;
			for (int j = 0; j < pairs.length; j += 2) {
				value = p.getName().equals(pairs[j]) ? pairs[j + 1] : value;
			}
			CIMProperty v = new CIMProperty(p.getName(), p.getDataType(), value, p.isKey(),
					p.isPropagated(), p.getOriginClass());
			props.add(v);
			if (p.isKey()) {
				keys.add(v);
			}
		}
		return new CIMInstance(new CIMObjectPath(null, null, null, ns, cls.getName(),
				keys.toArray(new CIMProperty[0])), props.toArray(new CIMProperty[0]));
	}

	private void add(String ns, CIMInstance inst) {
		instances.computeIfAbsent(ns, k -> new ArrayList<CIMInstance>()).add(inst);
	}

	/**
	 * Every class and instance comes from this method, and nothing changes them afterwards. No
	 * intrinsic method that creates, modifies or deletes classes or instances is answered, so
	 * clients always see this fixed content.
	 */
	private void load() {
		int str = CIMDataType.STRING;
		for (String ns : new String[] { CIMV2, INTEROP }) {
			cls(ns, "CIM_ManagedElement", null, "Root of the managed elements",
					prop("Caption", str, false), prop("Description", str, false),
					prop("ElementName", str, false));
			instances.put(ns, new ArrayList<CIMInstance>());
		}
		cls(CIMV2, "CIM_ManagedSystemElement", "CIM_ManagedElement", "A system component",
				prop("Name", str, false), prop("HealthState", CIMDataType.UINT16, false));
		cls(CIMV2, "CIM_LogicalElement", "CIM_ManagedSystemElement", "A logical component");
		cls(CIMV2, "CIM_System", "CIM_LogicalElement", "A system",
				prop("CreationClassName", str, true), prop("Name", str, true));
		cls(CIMV2, "CIM_ComputerSystem", "CIM_System", "A computer system",
				new CIMMethod("RequestStateChange", new CIMDataType(CIMDataType.UINT32, false),
						new CIMParameter[] {
								new CIMParameter("RequestedState", new CIMDataType(CIMDataType.UINT16, false)),
								new CIMParameter("Job", new CIMDataType("CIM_ManagedElement")) },
						false, null));
		cls(CIMV2, "CIM_LogicalDevice", "CIM_LogicalElement", "A device",
				prop("SystemCreationClassName", str, true), prop("SystemName", str, true),
				prop("CreationClassName", str, true), prop("DeviceID", str, true));
		cls(CIMV2, "CIM_Processor", "CIM_LogicalDevice", "A processor",
				prop("CurrentClockSpeed", CIMDataType.UINT32, false));
		cls(CIMV2, "CIM_Component", null, "Part of a whole",
				ref("GroupComponent", "CIM_ManagedElement"), ref("PartComponent", "CIM_ManagedElement"));
		cls(CIMV2, "CIM_SystemDevice", "CIM_Component", "A device of a system",
				ref("GroupComponent", "CIM_System"), ref("PartComponent", "CIM_LogicalDevice"));
		cls(CIMV2, "CIM_Indication", null, "An event",
				prop("IndicationIdentifier", str, false), prop("IndicationTime", CIMDataType.DATETIME, false));
		cls(CIMV2, "CIM_AlertIndication", "CIM_Indication", "An alert",
				prop("AlertType", CIMDataType.UINT16, false));
		cls(INTEROP, "CIM_RegisteredProfile", "CIM_ManagedElement", "A registered profile",
				prop("InstanceID", str, true), prop("RegisteredName", str, false),
				prop("RegisteredVersion", str, false));
		cls(INTEROP, "CIM_ElementConformsToProfile", null, "A profile an element conforms to",
				ref("ConformantStandard", "CIM_RegisteredProfile"), ref("ManagedElement", "CIM_ManagedElement"));

		Object[] system = { "CreationClassName", "CIM_ComputerSystem", "Name", HOST };
		add(CIMV2, inst(CIMV2, "CIM_ComputerSystem", "CreationClassName", "CIM_ComputerSystem",
				"Name", HOST, "ElementName", "Stand-in host", "HealthState", 5L));
		for (String cpu : new String[] { "CPU0", "CPU1" }) {
			Object[] device = { "SystemCreationClassName", "CIM_ComputerSystem", "SystemName", HOST,
					"CreationClassName", "CIM_Processor", "DeviceID", cpu };
			add(CIMV2, inst(CIMV2, "CIM_Processor", "SystemCreationClassName", "CIM_ComputerSystem",
					"SystemName", HOST, "CreationClassName", "CIM_Processor", "DeviceID", cpu,
					"CurrentClockSpeed", 2400L, "ElementName", "Processor " + cpu));
			add(CIMV2, inst(CIMV2, "CIM_SystemDevice",
					"GroupComponent", path(CIMV2, "CIM_ComputerSystem", system),
					"PartComponent", path(CIMV2, "CIM_Processor", device)));
		}
		add(INTEROP, inst(INTEROP, "CIM_RegisteredProfile", "InstanceID", "profile:base",
				"RegisteredName", "Base Server", "RegisteredVersion", "1.0.0"));
		add(INTEROP, inst(INTEROP, "CIM_ElementConformsToProfile",
				"ConformantStandard", path(INTEROP, "CIM_RegisteredProfile", "InstanceID", "profile:base"),
				"ManagedElement", path(CIMV2, "CIM_ComputerSystem", system)));
	}
}
