/*
 * Stand-in for the SBLIM CIM client's CIM-XML client, written for this project from its callers
 * and the DMTF CIM operations over HTTP (DSP0200) and CIM-XML (DSP0201); not the published client.
 */
package org.sblim.cimclient.internal.wbem;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;

import org.w3c.dom.Element;

/**
 * Sends each operation as one CIM-XML request (HTTP POST to /cimom, basic authentication) and
 * reads the whole response before returning. Properties: "sblim.wbem.httpTimeout" (milliseconds),
 * local property "ssl.Protocol" (the SSLContext protocol for https, default TLS; the server
 * certificate is checked against the JVM's trust store).
 */
public class WBEMClientCIMXML implements WBEMClient {

	private String scheme;
	private String host;
	private int port;
	private String user;
	private String password;
	private int timeout = 0;
	private String sslProtocol;
	private int messageId = 1000;

	public void initialize(CIMObjectPath path, Subject subject, Locale[] locales)
			throws WBEMException {
		scheme = path.getScheme() != null ? path.getScheme().toLowerCase() : "http";
		host = path.getHost();
		int p = path.getPort() != null ? Integer.parseInt(path.getPort()) : -1;
		port = p > 0 ? p : scheme.equals("https") ? 5989 : 5988;
		for (UserPrincipal principal : subject.getPrincipals(UserPrincipal.class)) {
			user = principal.getName();
		}
		for (PasswordCredential credential : subject.getPrivateCredentials(PasswordCredential.class)) {
			password = new String(credential.getUserPassword());
		}
	}

	public void setProperty(String key, String value) {
		if ("sblim.wbem.httpTimeout".equals(key)) {
			timeout = Integer.parseInt(value);
		}
	}

	public void close() {
		host = null;
	}

	public void setLocalProperty(String key, String value) {
		if ("ssl.Protocol".equals(key)) {
			sslProtocol = value;
		}
	}

	public CloseableIterator<CIMObjectPath> enumerateClassNames(CIMObjectPath path, boolean deep)
			throws WBEMException {
		StringBuilder params = new StringBuilder();
		className(params, "ClassName", path.getObjectName());
		value(params, "DeepInheritance", deep);
		return call("EnumerateClassNames", path, params);
	}

	public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep,
			boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin)
			throws WBEMException {
		StringBuilder params = new StringBuilder();
		className(params, "ClassName", path.getObjectName());
		value(params, "DeepInheritance", deep);
		value(params, "LocalOnly", localOnly);
		value(params, "IncludeQualifiers", includeQualifiers);
		value(params, "IncludeClassOrigin", includeClassOrigin);
		return call("EnumerateClasses", path, params);
	}

	public CloseableIterator<CIMObjectPath> enumerateInstanceNames(CIMObjectPath path)
			throws WBEMException {
		StringBuilder params = new StringBuilder();
		className(params, "ClassName", path.getObjectName());
		return call("EnumerateInstanceNames", path, params);
	}

	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException {
		StringBuilder params = new StringBuilder();
		className(params, "ClassName", path.getObjectName());
		value(params, "DeepInheritance", deep);
		value(params, "LocalOnly", localOnly);
		value(params, "IncludeClassOrigin", includeClassOrigin);
		value(params, "PropertyList", propertyList);
		return call("EnumerateInstances", path, params);
	}

	public CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		StringBuilder params = new StringBuilder();
		className(params, "ClassName", path.getObjectName());
		value(params, "LocalOnly", localOnly);
		value(params, "IncludeQualifiers", includeQualifiers);
		value(params, "IncludeClassOrigin", includeClassOrigin);
		value(params, "PropertyList", propertyList);
		Iterator<CIMClass> result = call("GetClass", path, params);
		return result.hasNext() ? result.next() : null;
	}

	public CloseableIterator<Object> associators(CIMObjectPath path, String assocClass,
			String resultClass, String role, String resultRole, boolean includeQualifiers,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException {
		StringBuilder params = new StringBuilder();
		objectName(params, path);
		className(params, "AssocClass", assocClass);
		className(params, "ResultClass", resultClass);
		value(params, "Role", role);
		value(params, "ResultRole", resultRole);
		value(params, "IncludeQualifiers", includeQualifiers);
		value(params, "IncludeClassOrigin", includeClassOrigin);
		value(params, "PropertyList", propertyList);
		return call("Associators", path, params);
	}

	public CloseableIterator<Object> references(CIMObjectPath path, String resultClass,
			String role, boolean includeQualifiers, boolean includeClassOrigin,
			String[] propertyList) throws WBEMException {
		StringBuilder params = new StringBuilder();
		objectName(params, path);
		className(params, "ResultClass", resultClass);
		value(params, "Role", role);
		value(params, "IncludeQualifiers", includeQualifiers);
		value(params, "IncludeClassOrigin", includeClassOrigin);
		value(params, "PropertyList", propertyList);
		return call("References", path, params);
	}

	// ---- parameters ----

	private static void className(StringBuilder sb, String name, String className) {
		if (className != null) {
			sb.append("<IPARAMVALUE NAME=\"").append(name).append("\">");
			CIMXMLCodec.writeClassName(sb, className);
			sb.append("</IPARAMVALUE>");
		}
	}

	private static void value(StringBuilder sb, String name, Object value) {
		if (value != null) {
			sb.append("<IPARAMVALUE NAME=\"").append(name).append("\">");
			CIMXMLCodec.writeValue(sb, value);
			sb.append("</IPARAMVALUE>");
		}
	}

	/** An instance path as INSTANCENAME, a class path as CLASSNAME. */
	private static void objectName(StringBuilder sb, CIMObjectPath path) {
		if (path.getKeys().length == 0) {
			className(sb, "ObjectName", path.getObjectName());
		} else {
			sb.append("<IPARAMVALUE NAME=\"ObjectName\">");
			CIMXMLCodec.writeInstanceName(sb, path);
			sb.append("</IPARAMVALUE>");
		}
	}

	// ---- transport ----

	/**
	 * Runs one intrinsic method in the namespace of path and returns the items of its
	 * IRETURNVALUE.
	 */
	@SuppressWarnings("unchecked")
	private <T> CloseableIterator<T> call(String method, CIMObjectPath path, CharSequence params)
			throws WBEMException {
		if (host == null) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "client not initialized");
		}
		String namespace = path.getNamespace();
		if (namespace == null || namespace.isEmpty()) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_NAMESPACE, "no namespace");
		}
		StringBuilder body = new StringBuilder(CIMXMLCodec.HEADER);
		body.append("<MESSAGE ID=\"").append(messageId++).append("\" PROTOCOLVERSION=\"1.0\">");
		body.append("<SIMPLEREQ><IMETHODCALL NAME=\"").append(method).append("\">");
		CIMXMLCodec.writeNamespace(body, namespace);
		body.append(params).append("</IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>");

		HttpResponse<byte[]> response;
		try {
			HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
			if (timeout > 0) {
				builder.connectTimeout(Duration.ofMillis(timeout));
			}
			if (scheme.equals("https")) {
				SSLContext context = SSLContext.getInstance(sslProtocol != null ? sslProtocol : "TLS");
				context.init(null, null, null);
				builder.sslContext(context);
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(
					new URI(scheme, null, host, port, "/cimom", null, null))
					.header("Content-Type", "application/xml; charset=\"utf-8\"")
					.header("CIMOperation", "MethodCall").header("CIMMethod", method)
					.header("CIMObject", URLEncoder.encode(namespace, StandardCharsets.UTF_8))
					.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
			if (user != null) {
				request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
						(user + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8)));
			}
			if (timeout > 0) {
				request.timeout(Duration.ofMillis(timeout));
			}
			response = builder.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "interrupted");
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString());
		}
		if (response.statusCode() == 401) {
			throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, "HTTP 401 Unauthorized");
		}
		if (response.statusCode() != 200) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "HTTP " + response.statusCode()
					+ response.headers().firstValue("CIMError").map(s -> " " + s).orElse(""));
		}
		Element rsp;
		try {
			rsp = CIMXMLCodec.find(CIMXMLCodec.parse(response.body()), "IMETHODRESPONSE");
		} catch (Exception e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "bad response: " + e);
		}
		if (rsp == null) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "no IMETHODRESPONSE");
		}
		Element error = CIMXMLCodec.child(rsp, "ERROR");
		if (error != null) {
			throw new WBEMException(Integer.parseInt(error.getAttribute("CODE")),
					error.getAttribute("DESCRIPTION"));
		}
		CIMObjectPath base = new CIMObjectPath(scheme, host, String.valueOf(port), namespace,
				null, null);
		final List<Object> items = new ArrayList<Object>();
		Element ret = CIMXMLCodec.child(rsp, "IRETURNVALUE");
		if (ret != null) {
			for (Element item : CIMXMLCodec.children(ret, null)) {
				items.add(CIMXMLCodec.readObject(item, base));
			}
		}
		final Iterator<Object> it = items.iterator();
		return (CloseableIterator<T>) new CloseableIterator<Object>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Object next() {
				return it.next();
			}

			// Does nothing, because every item has already been read and decoded before the
			// iterator is returned; in the SBLIM client, results are by default parsed from the
			// response as the caller iterates, and closing the iterator stops that reading early.
			public void close() {
			}
		};
	}
}
