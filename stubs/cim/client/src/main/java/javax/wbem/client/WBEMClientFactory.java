/*
 * Stand-in for the JSR 48 WBEM client API (javax.wbem), written for this project from its callers
 * and the DMTF CIM operations over HTTP (DSP0200); not the published client.
 */
package javax.wbem.client;

import org.sblim.cimclient.internal.wbem.WBEMClientCIMXML;

public class WBEMClientFactory {

	private WBEMClientFactory() {
	}

	/** A new client for the protocol; only "CIM-XML" is known. */
	public static WBEMClient getClient(String protocol) {
		if ("CIM-XML".equalsIgnoreCase(protocol)) {
			return new WBEMClientCIMXML();
		}
		throw new IllegalArgumentException("Unsupported WBEM protocol: " + protocol);
	}
}
