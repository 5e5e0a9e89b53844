/*
 * Stand-in for the JSR 48 WBEM client API (javax.cim), written for this project from its callers
 * and the DMTF CIM-XML representation (DSP0201); not the published client.
 */
package javax.cim;

/**
 * The path of a class (no keys) or instance (keys), optionally with the server and namespace.
 */
public class CIMObjectPath {

	private final String scheme;
	private final String host;
	private final String port;
	private final String namespace;
	private final String objectName;
	private final CIMProperty[] keys;

	public CIMObjectPath(String scheme, String host, String port, String namespace,
			String objectName, CIMProperty[] keys) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.namespace = namespace;
		this.objectName = objectName;
		this.keys = keys != null ? keys : new CIMProperty[0];
	}

	public CIMObjectPath(String objectName, String namespace) {
		this(null, null, null, namespace, objectName, null);
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getObjectName() {
		return objectName;
	}

	public CIMProperty[] getKeys() {
		return keys;
	}

	/** For example http://localhost:5988/root/cimv2:CIM_Processor.DeviceID="CPU0". */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (host != null) {
			sb.append(scheme != null ? scheme + "://" : "//").append(host);
			sb.append(port != null && !port.equals("-1") ? ":" + port : "");
		}
		if (namespace != null) {
			sb.append("/").append(namespace);
		}
		if (objectName != null) {
			sb.append(sb.length() > 0 ? ":" : "").append(objectName);
		}
		for (int i = 0; i < keys.length; i++) {
			Object value = keys[i].getValue();
			String text = value instanceof String || value instanceof CIMObjectPath
					? "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
					: String.valueOf(value);
			sb.append(i == 0 ? "." : ",").append(keys[i].getName()).append("=").append(text);
		}
		return sb.toString();
	}
}
