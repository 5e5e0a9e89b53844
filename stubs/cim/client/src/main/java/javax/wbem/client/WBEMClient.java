/*
 * Stand-in for the JSR 48 WBEM client API (javax.wbem), written for this project from its callers
 * and the DMTF CIM operations over HTTP (DSP0200); not the published client.
 */
package javax.wbem.client;

import java.util.Locale;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The intrinsic operations of a WBEM server. Paths name the namespace and, where the operation
 * needs one, the class or instance.
 */
public interface WBEMClient {

	/** Takes the scheme, host and port from the path and the user and password from the subject. */
	void initialize(CIMObjectPath path, Subject subject, Locale[] locales) throws WBEMException;

	void setProperty(String key, String value);

	/** Ends the client's use; an operation after it fails. */
	void close();

	CloseableIterator<CIMObjectPath> enumerateClassNames(CIMObjectPath path, boolean deep)
			throws WBEMException;

	CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep,
			boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin)
			throws WBEMException;

	CloseableIterator<CIMObjectPath> enumerateInstanceNames(CIMObjectPath path)
			throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep,
			boolean localOnly, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException;

	CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException;

	/** Instances (or classes, for a class path) associated with the object. */
	CloseableIterator<Object> associators(CIMObjectPath path, String assocClass,
			String resultClass, String role, String resultRole, boolean includeQualifiers,
			boolean includeClassOrigin, String[] propertyList) throws WBEMException;

	/** Association instances (or classes, for a class path) that refer to the object. */
	CloseableIterator<Object> references(CIMObjectPath path, String resultClass, String role,
			boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
			throws WBEMException;
}
