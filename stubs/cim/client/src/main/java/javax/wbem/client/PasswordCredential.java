/*
 * Stand-in for the JSR 48 WBEM client API (javax.wbem), written for this project from its callers
 * and the DMTF CIM operations over HTTP (DSP0200); not the published client.
 */
package javax.wbem.client;

public class PasswordCredential {

	private final char[] password;

	public PasswordCredential(String password) {
		this.password = password != null ? password.toCharArray() : new char[0];
	}

	public char[] getUserPassword() {
		return password;
	}
}
