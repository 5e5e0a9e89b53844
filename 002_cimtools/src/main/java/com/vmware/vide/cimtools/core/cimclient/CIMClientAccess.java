/*
 * Eclipse Job base that gives subclasses blocking WBEM operations against a CIM host through a
 * CIM-XML client. Each helper builds a new client from the host's URL, user, password and SSL
 * protocol, runs one request, and closes the client and any result iterator in finally blocks. The
 * list helpers copy the server's iterator into a list and check the progress monitor to stop
 * early. Subclasses implement run, call one helper, and store any CIMToolsException in the shared
 * exception field, which callers read through getException once the job has finished. A static
 * scheduling rule keeps these jobs from running at the same time.
 */
package com.vmware.vide.cimtools.core.cimclient;

import com.vmware.vide.cimtools.core.cimcore.CIMHost;
import com.vmware.vide.cimtools.utils.CIMToolsException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.sblim.cimclient.internal.wbem.WBEMClientCIMXML;

/**
 * 
 * Abstract class for all access to a WBEM service.
 * 
 */
public abstract class CIMClientAccess extends Job {

	/**
	 * Message prefixes for CIMToolsException; the helpers append the host, URL, user or object
	 * path and the server's message to them.
	 */
	private static final String ERROR_CIMHOST_UNAVAILABLE =  " Unable to access CIM Host ";
	private static final String ERROR_CIMCLASS_UNAVAILABLE =  " Unable to access CIM Class ";
	private static final String ERROR_ENUM_CIMCLASS =  " Failed to enumerate CIM classes ";
	private static final String ERROR_ENUM_CIMCLASSNAME =  " Failed to enumerate CIM class names ";
	private static final String ERROR_ENUM_CIMINSTANCE =  " Failed to enumerate CIM instances ";
	private static final String ERROR_ENUM_CIMINSTANCENAME =  " Failed to enumerate CIM instance namnes ";
	private static final String ERROR_GET_CIMCLASS =  " Failed to get CIM class ";
	private static final String ERROR_GET_CIMASSOCIATOR =  " Failed to get CIM associators ";
	private static final String ERROR_GET_CIMREFERENCE =  " Failed to get CIM references ";
	
	protected static final String TASK_WBEM_OPERATION = "WBEM operation";
	
	/**
	 * Value given to every created client as its HTTP timeout property.
	 */
	private static final int DEFAULT_TIMEOUT = 60000;
	boolean dataprocessed = false;
	/**
	 * Null until a subclass's run catches a failure and stores it here.
	 */
	protected CIMToolsException exception = null;

	private final int timeout;
	/**
	 * Every instance gets this one rule in the constructor, and the rule contains and conflicts
	 * only with itself. The Eclipse job manager therefore runs at most one of these jobs at a
	 * time, while jobs with other rules are not held back.
	 */
	private static ISchedulingRule mutexrule = new ISchedulingRule() {

		@Override
		public boolean contains(ISchedulingRule rule) {
			if (rule == this) return true;
			return false;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			if (rule == this) return true;
			return false;
		}
		
	};
	
	/**
	 * The name becomes the job's display name; the timeout is always the default here.
	 */
	public CIMClientAccess(String name)
	{
		super(name);
		timeout = DEFAULT_TIMEOUT;
		setRule(mutexrule);
	}

	/**
	 * Meant to be read after the job ends; a failed run returns CANCEL_STATUS, and this value
	 * tells a failure apart from a normal result.
	 */
	public CIMToolsException getException() {
		return exception;
	}
	
	/**
	 * In the shown subclasses, run returns OK_STATUS on success, and it returns CANCEL_STATUS
	 * after a CIMToolsException has been stored in exception.
	 */
	abstract protected IStatus run(IProgressMonitor monitor);

	/**
	 * Get an instance of a WBEM Client using a CIM Host.
	 * 
	 * @param host The CIM Host.
	 * @return {@link WBEMClient} The created WBEM client.
	 * @throws CIMToolsException
	 */
	protected WBEMClient getWBEMClient(CIMHost host) throws CIMToolsException
	{
		// Delegates to the URL-based overload with the connection settings stored in the host.
		return getWBEMClient(host.getHostURL(), host.getUsername(), host.getPassword(true), host.getSslProtocol());
	}

	/**
	 * Get an instance of a WBEM Client.
	 * 
	 * @param url The URL of the CIM-XML Server.
	 * @param user The user name.
	 * @param password The password.
	 * @param sslProtocol The SSL protocol to use.
	 * @return {@link WBEMClient} The created WBEM client.
	 * 
	 * @throws CIMToolsException If url or user is null, or the client cannot be initialized.
	 */
	protected WBEMClient getWBEMClient( URL url, String user, String password,
			String sslProtocol ) throws CIMToolsException
	{
		// Only url and user are checked; a null password or SSL protocol is passed on unchanged.
		if ( url == null || user == null )
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_CIMHOST_UNAVAILABLE, null);
		}
		// The cast to WBEMClientCIMXML further down depends on this factory returning the SBLIM
		// implementation for "CIM-XML".
		WBEMClient client = WBEMClientFactory
				.getClient("CIM-XML"); 

		try
		{
			CIMObjectPath path;
			// The path carries only scheme, host and port, for example "https", "esx1", "5989"; a
			// URL with no explicit port gives getPort() == -1, so "-1" is passed.
			path = new CIMObjectPath(url.getProtocol(), url.getHost(), String
					.valueOf(url.getPort()), null, null, null);

			// The user and password go to the client as a JAAS Subject holding a UserPrincipal and
			// a PasswordCredential.
			Subject subject = new Subject();
			subject.getPrincipals().add(new UserPrincipal(user));
			subject.getPrivateCredentials().add(
					new PasswordCredential(password));
			client.initialize(path, subject, Locale
					.getAvailableLocales());
			// Client properties take string values, so the timeout is converted with
			// String.valueOf.
			client.setProperty ("sblim.wbem.httpTimeout", String.valueOf(timeout));
			WBEMClientCIMXML clientCimXml = (WBEMClientCIMXML) client;
			// The SSL protocol is set as a local property after initialize has succeeded.
			clientCimXml.setLocalProperty("ssl.Protocol", sslProtocol);
		}
		catch ( Exception e )
		{
			// Any failure during setup, including a failed cast, is wrapped with the URL and user
			// in the message; the password is not added to it.
			throw CIMToolsException.createCIMClientAccessException(ERROR_CIMHOST_UNAVAILABLE 
					+ url.toString() + " " + user + " (" + e.getMessage() + ")", e);
		}
		return client;
	}

	/**
	 * WBEM operation EnumerateClassNames.
	 * 
	 * @param host
	 * @param objectpath
	 * @param deep
	 * @return
	 */
	protected List<CIMObjectPath> getEnumClassNames(CIMHost host, CIMObjectPath objectpath, 
			boolean deep, IProgressMonitor monitor) throws CIMToolsException
	{
		// The list is created first so that a cancellation can return an empty list instead of
		// null.
		List<CIMObjectPath> cimclasses = new ArrayList<CIMObjectPath>();

		if (host == null) {
			throw CIMToolsException.createCIMClientAccessException(ERROR_CIMHOST_UNAVAILABLE, null);
		}
		// Cancellation is checked before connecting, so a cancelled job never opens a client.
		if (monitor.isCanceled()) return cimclasses;
		WBEMClient client = getWBEMClient(host);
		try {
			CloseableIterator wbemresult = client.enumerateClassNames(objectpath, deep);
			try {
				// A cancellation after the request was sent returns the empty list, and the
				// finally blocks still close the iterator and the client.
				if (monitor.isCanceled()) return cimclasses;
				// This loop does not check the monitor, so once it starts it reads the whole
				// result.
				while (wbemresult.hasNext())
					cimclasses.add((CIMObjectPath) wbemresult.next());
			}
			finally {
				wbemresult.close();
			}
		}
		catch (WBEMException e)
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_ENUM_CIMCLASSNAME 
					+ "from " + host.getCIMHostName() + "\n" + e.getMessage(), e); 
		}
		finally {
			client.close();
		}
		return cimclasses;
	}

	/**
	 * WBEM operation EnumerateClasses.
	 * 
	 * @param host
	 * @param objectpath
	 * @param deep
	 * @param localOnly
	 * @param includeQualifiers
	 * @param includeClassOrigin
	 * @return
	 */
	protected ArrayList<CIMClass> getEnumClasses(CIMHost host, CIMObjectPath objectpath,
			boolean deep, boolean localOnly,
			boolean includeQualifiers, boolean includeClassOrigin,
			IProgressMonitor monitor) throws CIMToolsException
	{
		if (host == null) {
			throw CIMToolsException.createCIMClientAccessException(ERROR_CIMHOST_UNAVAILABLE, null);
		}
		ArrayList<CIMClass> cimclasses = new ArrayList<CIMClass>();
		// The subTask texts tell the user which step is running, the connection or the
		// enumeration.
		monitor.subTask("[WBEM Operation] Connect Client " + host.getText());
		WBEMClient client = getWBEMClient(host);
		try {
			if (monitor.isCanceled()) return cimclasses;
			monitor.subTask("[WBEM Operation] enumerateClasses");
			CloseableIterator wbemresult = client.enumerateClasses(objectpath, deep,
					localOnly, includeQualifiers, includeClassOrigin);
			try {
				if (monitor.isCanceled()) return cimclasses;
				while (wbemresult.hasNext()) {
					cimclasses.add((CIMClass) wbemresult.next());
					// A cancellation during the loop discards what was read so far and returns a
					// new empty list, so callers never get part of the result.
					if (monitor.isCanceled()) {
						cimclasses = new ArrayList<CIMClass>();
						return cimclasses;
					}
				}
			}
			finally {
				wbemresult.close();
			}
		}
		catch (WBEMException e)
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_ENUM_CIMCLASS 
					+ "from " + host.getCIMHostName() + "\n" + e.getMessage(), e); 
		}
		finally {
			client.close();
		}

		return cimclasses;
	}

	/**
	 * WBEM operation EnumerateInstanceNames.
	 * 
	 * @param host
	 * @param classpath
	 * @return
	 */
	protected List<CIMObjectPath> getEnumInstanceNames(CIMHost host, CIMObjectPath classpath,
			IProgressMonitor monitor) throws CIMToolsException
	{
		if ( host == null || classpath == null )
		{
			// The host is checked first; when both are null the message names the host.
			throw CIMToolsException.createCIMClientAccessException(host == null ? ERROR_CIMHOST_UNAVAILABLE : ERROR_CIMCLASS_UNAVAILABLE, null);
		}

		List<CIMObjectPath> instances = new ArrayList<CIMObjectPath>();
		WBEMClient client = getWBEMClient(host);
		try
		{
			if (monitor.isCanceled()) return instances;
			CloseableIterator wbemresult = client.enumerateInstanceNames(classpath);
			try {
				if (monitor.isCanceled()) return instances;
				while (wbemresult.hasNext()) {
					instances.add((CIMObjectPath) wbemresult.next());
					// Unlike getEnumClasses, a cancellation here returns the instance names read
					// so far.
					if (monitor.isCanceled()) return instances;
				}
			}
			finally {
				wbemresult.close();
			}
		}
		catch (WBEMException e)
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_ENUM_CIMINSTANCENAME 
					+ "for " + classpath.toString() + "\n" + e.getMessage(), e); 
		}
		finally {
			client.close();
		}
		
		return instances;
	}

	/**
	 * WBEM operation EnumerateInstances.
	 * 
	 * @param host
	 * @param classpath
	 * @param deep
	 * @param localOnly
	 * @param includeClassOrigin
	 * @param propertyList
	 * @return
	 */
	protected ArrayList<CIMInstance> getEnumInstances(CIMHost host, CIMObjectPath classpath,
			boolean deep, boolean localOnly,
			boolean includeClassOrigin, String[] propertyList,
			IProgressMonitor monitor) throws CIMToolsException
	{
		if ( host == null || classpath == null )
		{
			throw CIMToolsException.createCIMClientAccessException(host == null ? ERROR_CIMHOST_UNAVAILABLE : ERROR_CIMCLASS_UNAVAILABLE, null);
		}

		ArrayList<CIMInstance> instances = new ArrayList<CIMInstance>();
		WBEMClient client = getWBEMClient(host);
		try
		{
			if (monitor.isCanceled()) return instances;
			CloseableIterator wbemresult = client.enumerateInstances(classpath, deep,
					localOnly, includeClassOrigin, propertyList);
			try {
				if (monitor.isCanceled()) return instances;
				while (wbemresult.hasNext()) {
					instances.add((CIMInstance) wbemresult.next());
					// A cancellation returns the instances read so far, not an empty list.
					if (monitor.isCanceled()) return instances;
				}
			}
			finally {
				wbemresult.close();
			}
		}
		catch (WBEMException e)
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_ENUM_CIMINSTANCE 
					+ "for " + classpath.toString() + "\n" + e.getMessage(), e); 
		}
		finally {
			client.close();
		}
		
		return instances;
	}

	/**
	 * WBEM operation GetClass.
	 * 
	 * @param host
	 * @param classpath
	 * @param deep
	 * @param includeQualifiers
	 * @param includeClassOrigin
	 * @return
	 */
	protected CIMClass getCIMClass(CIMHost host, CIMObjectPath classpath,
			boolean deep, boolean includeQualifiers,
			boolean includeClassOrigin, IProgressMonitor monitor) throws CIMToolsException 
	{
		if ( host == null || classpath == null )
		{
			throw CIMToolsException.createCIMClientAccessException(host == null ? ERROR_CIMHOST_UNAVAILABLE : ERROR_CIMCLASS_UNAVAILABLE, null);
		}

		// Cancellation returns null rather than a class, so callers must accept null.
		if (monitor.isCanceled()) return null;
		WBEMClient client = getWBEMClient(host);
		try
		{
			if (monitor.isCanceled()) return null;
			// A null property list asks for all properties; the finally block closes the client
			// after this return.
			return client.getClass(classpath, deep, includeQualifiers,
					includeClassOrigin, null);
		}
		catch (WBEMException e)
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_GET_CIMCLASS 
					+ "for " + classpath.toString() + "\n" + e.getMessage(), e);
		}
		finally {
			client.close();
		}

	}

	/**
	 * WBEM operation Associators.
	 * 
	 * @param host
	 * @param objectpath
	 * @param assocname
	 * @param resultname
	 * @return
	 */
	protected ArrayList<CIMInstance> getAssociators(CIMHost host, CIMObjectPath objectpath,
			String assocname, String resultname) throws CIMToolsException 
	{
		// This helper takes no monitor, so it cannot be cancelled and always reads the full
		// result.
		ArrayList<CIMInstance> assocclasses = new ArrayList<CIMInstance>();
		WBEMClient client = getWBEMClient(host);
		try
		{
			// assocname restricts the association class and resultname the result class; both
			// roles are unrestricted, qualifiers and class origin are included, and the null
			// property list returns all properties.
			CloseableIterator wbemresult = client.associators(objectpath, assocname, resultname,
					null, null, true, true,
					null);
			try {
				while (wbemresult.hasNext())
					assocclasses.add((CIMInstance) wbemresult.next());
			}
			finally {
				wbemresult.close();
			}
		}
		catch (WBEMException e)
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_GET_CIMASSOCIATOR 
					+ "for " + objectpath.toString() + "\n" + e.getMessage(), e);
		}
		finally {
			client.close();
		}

		return assocclasses;
	} 

	/**
	 * WBEM operation References.
	 * 
	 * @param host
	 * @param objectpath
	 * @param resultclass
	 * @param role
	 * @param includeQualifiers
	 * @param includeClassOrigin
	 * @param propertyList
	 * @return
	 */
	protected ArrayList<CIMInstance> getReferences(CIMHost host, CIMObjectPath objectpath,
			String resultclass, String role,
			boolean includeQualifiers, boolean includeClassOrigin,
			String[] propertyList, IProgressMonitor monitor) throws CIMToolsException 
			{
		ArrayList<CIMInstance> references = new ArrayList<CIMInstance>();
		WBEMClient client = getWBEMClient(host);
		try
		{
			// Cancelled before the request, the result is the empty list created above.
			if (monitor.isCanceled()) return references;
			CloseableIterator wbemresult = client.references(objectpath, resultclass, role,
					includeQualifiers, includeClassOrigin, propertyList);
			try {
				if (monitor.isCanceled()) return references;
				while (wbemresult.hasNext()) {
					references.add((CIMInstance) wbemresult.next());
					// As in getEnumClasses, a cancellation in the loop discards partial results
					// and returns a new empty list.
					if (monitor.isCanceled()) {
						references = new ArrayList<CIMInstance>();
						return references;
					}
				}
			}
			finally {
				wbemresult.close();
			}
		}
		catch (WBEMException e)
		{
			throw CIMToolsException.createCIMClientAccessException(ERROR_GET_CIMREFERENCE 
					+ "for " + objectpath.toString() + "\n" + e.getMessage(), e);
		}
		finally {
			client.close();
		}

		return references;
			}

}
