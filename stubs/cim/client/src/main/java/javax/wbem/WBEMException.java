/*
 * Stand-in for the JSR 48 WBEM client API (javax.wbem), written for this project from its callers
 * and the DMTF CIM operations over HTTP (DSP0200); not the published client.
 */
package javax.wbem;

/**
 * A failed operation, with the CIM status code the server (or the client) gave.
 */
public class WBEMException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int CIM_ERR_FAILED = 1;
	public static final int CIM_ERR_ACCESS_DENIED = 2;
	public static final int CIM_ERR_INVALID_NAMESPACE = 3;
	public static final int CIM_ERR_INVALID_PARAMETER = 4;
	public static final int CIM_ERR_INVALID_CLASS = 5;
	public static final int CIM_ERR_NOT_FOUND = 6;
	public static final int CIM_ERR_NOT_SUPPORTED = 7;

	private static final String[] NAMES = { "", "CIM_ERR_FAILED", "CIM_ERR_ACCESS_DENIED",
			"CIM_ERR_INVALID_NAMESPACE", "CIM_ERR_INVALID_PARAMETER", "CIM_ERR_INVALID_CLASS",
			"CIM_ERR_NOT_FOUND", "CIM_ERR_NOT_SUPPORTED" };

	private final int id;

	public WBEMException(int id, String message) {
		super((id > 0 && id < NAMES.length ? NAMES[id] : "CIM_ERR_" + id)
				+ (message != null && !message.isEmpty() ? " (" + message + ")" : ""));
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
