package com.vmware.vide.cli.utils;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.vmware.vide.ws.util.ExceptionResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.ConnectException;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyWebServiceClient {
	private final static Logger logger = LoggerFactory
			.getLogger(JerseyWebServiceClient.class);

	public static final String ERROR_NULL_OBJECT_RETURNED_FROM_POST = "null object returned from post";
	public static final String ERROR_NO_OBJECTS_RETURNED_FROM_POST = "No objects returned from post";
	public static final String ERROR_NULL_OBJECT_RETURNED_FROM_GET = "null object returned from get";
	public static final String ERROR_NO_OBJECTS_RETURNED_FROM_GET = "No objects returned from get";

	public static final String MEDIA_TYPE_JSON = "application/json";
	public static final String MEDIA_TYPE_XML = MediaType.APPLICATION_XML;

	private String serverUrl;
	private String getParamMediaType;
	private String getAcceptMediaType;
	private String postParamMediaType;
	private String postAcceptMediaType;

	// extra http headers
	// we preserve order of insertion
	private LinkedHashMap<String, String> extraHttpHeaders = null;

	private PrintStream traceStream = null;
	public final WebResource service;

	private boolean forceTrailingDirSep = true;

	/**
	 * 
	 * @param serverUrl
	 * @param userName
	 *            null indicates no password
	 * @param password
	 *            may not be null if userName is not null
	 */
	public JerseyWebServiceClient(String serverUrl, String userName,
			String password) {
		if (serverUrl == null || serverUrl.isEmpty())
			throw new IllegalArgumentException("serverUrl is null or empty");

		if (logger.isInfoEnabled()) {
			logger.info("serverUrl='{}' userName='{}' pw='{}'", new Object[] {
					serverUrl, userName, password == null ? null : "****" });
		}
		this.serverUrl = serverUrl;
		getParamMediaType = MediaType.APPLICATION_XML;
		getAcceptMediaType = MediaType.APPLICATION_XML;
		postParamMediaType = MediaType.APPLICATION_XML;
		postAcceptMediaType = MediaType.APPLICATION_XML;
		Client client = Client.create(new DefaultClientConfig());
		if (userName != null) {
			if (password == null)
				throw new IllegalArgumentException(
						"userName is non null, but password is null");
			client.addFilter(new HTTPBasicAuthFilter(userName, password));
		}
		service = client.resource(getBaseURI());
	}

	public static void disableCertificateValidation() {
		logger.info("disableCertificateValidation called to disable all SSL cert validation");

		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs,
					String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs,
					String authType) {
			}
		} };

		// Create all-trusting host name verifier
		HostnameVerifier allHostsValid = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};

		try {
			// Install the all-trusting trust manager
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
		} catch (Exception e) {
			// swallow error if there is one
		}
	}

	private WebResource.Builder addExtraHttpHeaders(WebResource.Builder builder) {
		if (extraHttpHeaders != null) {
			for (Map.Entry<String, String> entry : extraHttpHeaders.entrySet()) {
				builder = builder.header(entry.getKey(), entry.getValue());
				if (logger.isDebugEnabled()) {
					logger.debug("extra http header key={} value={}",
							entry.getKey(), entry.getValue());
				}
			}
		}
		return builder;

	}

	/**
	 * User passes single object to be posted and gets a single object as
	 * result.
	 * When postAcceptMediaType.equals("application/json") the result is
	 * deserialized as an array of clazz and its first element is returned.
	 * 
	 * @param clazz
	 *            - type of the returned object
	 * @param objectToPost
	 * @param path
	 * @param queryParams
	 *            - can be null
	 * @return
	 */
	public <T> T postObject(Class<T> clazz, Object objectToPost, String path,
			MultivaluedMap<String, String> queryParams)
			throws WebServiceException {
		try {
			if (forceTrailingDirSep && queryParams == null) {
				// trailing '/' is only added when there are no query params
				path = PathUtils.toPathEndingInUnixDirSep(path);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("POST " + serverUrl + path);
			}
			if (traceStream != null) {
				traceStream.println("POST " + serverUrl + path);
			}
			WebResource webResource = service.path(path);
			if (queryParams != null)
				webResource = webResource.queryParams(queryParams);

			WebResource.Builder builder = webResource.type(postParamMediaType)
					.accept(postAcceptMediaType);
			builder = addExtraHttpHeaders(builder);
			if (postAcceptMediaType.equals(MEDIA_TYPE_JSON)) {
				// create post result as single item array (another workaround
				// for deserialization problem)
				String jsonName = clazz.getName();
				Class<?> arrayClazz = null;
				try {
					arrayClazz = Class.forName("[L" + jsonName + ";");
				} catch (ClassNotFoundException e) {
					arrayClazz = Array.newInstance(clazz, 0).getClass();
				}

				Object[] arr = (Object[]) builder.post(arrayClazz,
						objectToPost);
				if (arr == null)
					throw new WebServiceException(
							ERROR_NULL_OBJECT_RETURNED_FROM_POST);
				if (arr.length == 0)
					throw new WebServiceException(
							ERROR_NO_OBJECTS_RETURNED_FROM_POST);
				return (T) arr[0];
			}
			return builder.post(clazz, objectToPost);
		} catch (Exception e) {
			throw createNewException(OperationType.POST, path, e);
		}
	}

	/**
	 * User passes single object to be posted and gets a single object as
	 * result.
	 * 
	 * @param clazz
	 *            - type of the returned object
	 * @param objectToPost
	 * @param path
	 * @return
	 */
	public <T> T postObject(Class<T> clazz, Object objectToPost, String path)
			throws WebServiceException {
		return postObject(clazz, objectToPost, path, null);
	}

	/**
	 * User passes single object to be posted. No result is returned.
	 * 
	 * @param objectToPost
	 *            - can't be null
	 * @param path
	 */
	public <T> void postObject(Object objectToPost, String path)
			throws WebServiceException {
		postObject(objectToPost, path, null);
	}

	/**
	 * User passes single object to be posted. No result is returned.
	 * 
	 * @param objectToPost
	 *            - can't be null
	 * @param path
	 * @param queryParams
	 *            - can be null
	 */
	public <T> void postObject(Object objectToPost, String path,
			MultivaluedMap<String, String> queryParams)
			throws WebServiceException {
		try {
			if (forceTrailingDirSep) {
				path = PathUtils.toPathEndingInUnixDirSep(path);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("POST " + serverUrl + path);
			}
			if (traceStream != null) {
				traceStream.println("POST " + serverUrl + path);
			}
			WebResource webResource = service.path(path);
			if (queryParams != null)
				webResource = webResource.queryParams(queryParams);
			WebResource.Builder builder = webResource.type(postParamMediaType)
					.accept(postAcceptMediaType);
			builder = addExtraHttpHeaders(builder);
			builder.post(objectToPost);
		} catch (Exception e) {
			throw createNewException(OperationType.POST, path, e);
		}

	}

	/**
	 * Post without a body. No result is returned.
	 * 
	 * @param path
	 * @param queryParams
	 *            - can be null
	 */
	public <T> void postObject(String path,
			MultivaluedMap<String, String> queryParams)
			throws WebServiceException {
		try {
			if (forceTrailingDirSep) {
				path = PathUtils.toPathEndingInUnixDirSep(path);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("POST " + serverUrl + path);
			}
			if (traceStream != null) {
				traceStream.println("POST " + serverUrl + path);
			}
			WebResource webResource = service.path(path);
			if (queryParams != null)
				webResource = webResource.queryParams(queryParams);

			WebResource.Builder builder = webResource.type(postParamMediaType)
					.accept(postAcceptMediaType);
			builder = addExtraHttpHeaders(builder);
			builder.post(); // just no param
		} catch (Exception e) {
			throw createNewException(OperationType.POST, path, e);
		}
	}

	/**
	 * Simple post - no parameters
	 * 
	 * @param path
	 */
	public <T> void postObject(String path) throws WebServiceException {
		postObject(path, (MultivaluedMap<String,String>)null);
	}

	/**
	 * Gets an array of clazz objects
	 * 
	 * @param clazz
	 * @param path
	 * @param queryParams
	 *            - can be null
	 * @return
	 */
	public <T> List<T> getObjects(Class<T[]> clazz, String path,
			MultivaluedMap<String, String> queryParams)
			throws WebServiceException {
		try {
			if (forceTrailingDirSep) {
				path = PathUtils.toPathEndingInUnixDirSep(path);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("GET " + serverUrl + path);
			}
			if (traceStream != null) {
				traceStream.println("GET {array} " + serverUrl + path);
			}
			List<T> arrayList = new ArrayList<T>();
			WebResource webResource = service.path(path);
			if (queryParams != null)
				webResource = webResource.queryParams(queryParams);
			WebResource.Builder builder = webResource.accept(getAcceptMediaType)
					.type(getParamMediaType);
			builder = addExtraHttpHeaders(builder);
			if (getAcceptMediaType.equals(MEDIA_TYPE_JSON)) {
				// its possible to web service returned is truncated - usually
				// it is the "[]". If it is truncated then future call to
				// builder.get(clazz) will return 500 error. To workaroudn bug
				// in deserialization. But here we'll convert it into empty list
				// instead. First read in entire response. Then its a string. If
				// string is just "[]" then instead of creating jersey clazz
				// object return empty list. Otherwise do getJersey object and
				// return list of results.
				try {
					ClientResponse response = builder.get(ClientResponse.class);
					InputStream in = response.getEntityInputStream();
					StringWriter sw = new StringWriter();
					IOUtils.copy(in, sw, (String) null);
					String str = sw.toString();
					if (str.trim().equals("[]")) {
						return arrayList;
					}
					// else continue to use other method of getting results
				} catch (IOException e) {
					// swallow, not strictly needed.
				}
			}
			T[] arr = builder.get(clazz);
			for (int i = 0; i < arr.length; ++i)
				arrayList.add(arr[i]);
			return arrayList;
		} catch (Exception e) {
			throw createNewException(OperationType.GET, path, e);
		}
	}

	/**
	 * Gets an array of clazz objects
	 * 
	 * @param clazz
	 * @param path
	 * @return
	 */
	public <T> List<T> getObjects(Class<T[]> clazz, String path)
			throws WebServiceException {
		return getObjects(clazz, path, null);
	}

	/**
	 * Gets a single clazz object
	 * 
	 * @param clazz
	 * @param path
	 * @param queryParams
	 *            - can be null
	 * @return
	 */
	public <T> T getObject(Class<T> clazz, String path,
			MultivaluedMap<String, String> queryParams)
			throws WebServiceException {
		try {
			if (forceTrailingDirSep && queryParams == null) {
				// trailing '/' is only added when there are no query params
				path = PathUtils.toPathEndingInUnixDirSep(path);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("GET " + serverUrl + path);
			}
			if (traceStream != null) {
				traceStream.println("GET " + serverUrl + path);
			}
			WebResource webResource = service.path(path);
			if (queryParams != null)
				webResource = webResource.queryParams(queryParams);

			WebResource.Builder builder = webResource.accept(getAcceptMediaType)
					.type(getParamMediaType);
			builder = addExtraHttpHeaders(builder);
			if (getAcceptMediaType.equals(MEDIA_TYPE_JSON)) {
				// create get result as single item array (another workaround
				// for deserialization problem)
				String jsonName = clazz.getName();
				Class<?> arrayClazz = null;
				try {
					arrayClazz = Class.forName("[L" + jsonName + ";");
				} catch (ClassNotFoundException e) {
					arrayClazz = Array.newInstance(clazz, 0).getClass();
				}
				Object[] arr = (Object[]) builder.get(arrayClazz);
				if (arr == null)
					throw new WebServiceException(
							ERROR_NULL_OBJECT_RETURNED_FROM_GET);
				if (arr.length == 0)
					throw new WebServiceException(
							ERROR_NO_OBJECTS_RETURNED_FROM_GET);
				return (T) arr[0];
			}
			return builder.get(clazz);
		} catch (Exception e) {
			throw createNewException(OperationType.GET, path, e);
		}
	}

	/**
	 * 
	 * @param clazz
	 * @param path
	 * @return
	 */
	public <T> T getObject(Class<T> clazz, String path)
			throws WebServiceException {
		return getObject(clazz, path, null);
	}

	public <T> void delete(String path, MultivaluedMap<String, String> queryParams)
			throws WebServiceException {
		try {
			if (forceTrailingDirSep) {
				path = PathUtils.toPathEndingInUnixDirSep(path);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("DELETE " + serverUrl + path);
			}
			if (traceStream != null) {
				traceStream.println("DELETE " + serverUrl + path);
			}
			WebResource webResource = service.path(path);
			if (queryParams != null)
				webResource = webResource.queryParams(queryParams);

			WebResource.Builder builder = webResource.type(MEDIA_TYPE_XML);
			builder = addExtraHttpHeaders(builder);
			builder.delete();
		} catch (Exception e) {
			throw createNewException(OperationType.DELETE, path, e);
		}
	}

	public <T> void delete(String path) throws WebServiceException {
		delete(path, null);
	}

	public String getGetParamMediaType() {
		return getParamMediaType;
	}

	public void setGetParamMediaType(String getParamMediaType) {
		this.getParamMediaType = getParamMediaType;
	}

	public String getPostParamMediaType() {
		return postParamMediaType;
	}

	public void setPostParamMediaType(String postParamMediaType) {
		this.postParamMediaType = postParamMediaType;
	}

	public String getGetAcceptMediaType() {
		return getAcceptMediaType;
	}

	public void setGetAcceptMediaType(String getAcceptMediaType) {
		this.getAcceptMediaType = getAcceptMediaType;
	}

	public String getPostAcceptMediaType() {
		return postAcceptMediaType;
	}

	public void setPostAcceptMediaType(String postAcceptMediaType) {
		this.postAcceptMediaType = postAcceptMediaType;
	}

	public boolean isEnableTracing() {
		return traceStream != null;
	}

	public void setEnableTracing(PrintStream stream) {
		traceStream = stream;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	private URI getBaseURI() {
		return UriBuilder.fromUri(serverUrl).build();
	}

	public boolean getForceTrailingDirSep() {
		return forceTrailingDirSep;
	}

	public void setForceTrailingDirSep(boolean forceTrailingDirSep) {
		this.forceTrailingDirSep = forceTrailingDirSep;
	}

	public LinkedHashMap<String, String> getExtraHttpHeaders() {
		return extraHttpHeaders;
	}

	public void setExtraHttpHeaders(
			LinkedHashMap<String, String> extraHttpHeaders) {
		this.extraHttpHeaders = extraHttpHeaders;
	}

	private WebServiceException createNewException(OperationType operationType,
			String target, Exception oldException) {

		String resourceId = operationType + " " + getServerUrl() + target;

		if (oldException instanceof ClientHandlerException) {
			ClientHandlerException ex = ((ClientHandlerException) oldException);
			if (ex.getCause() instanceof ConnectException) {
				String msg = "ConnectError while trying to connect to '"
						+ getServerUrl() + "'";
				WebServiceException newException1 = new WebServiceException(
						-1, -1, msg, resourceId, null, oldException);
				return newException1;
			}
		}
		if (oldException instanceof ConnectException) {
			String msg = "ConnectError while trying to connect to '"
					+ getServerUrl() + "'";
			WebServiceException newException1 = new WebServiceException(-1, -1,
					msg, resourceId, null, oldException);
			return newException1;
		}
		if (oldException instanceof UniformInterfaceException) {
			// the server answered with an error status; build the message
			// from the response
			ClientResponse clientResponseNoDeserialization = ((UniformInterfaceException) oldException)
					.getResponse();
			if (clientResponseNoDeserialization == null) {
				WebServiceException newException = new WebServiceException(-1,
						-1, oldException.getMessage(), resourceId, null,
						oldException);
				return newException;
			}
			int severity = -1;
			String errorCode = "";
			int statusCode = clientResponseNoDeserialization.getStatus();
			String message = "Server returned "
					+ clientResponseNoDeserialization.getStatus() + " '"
					+ clientResponseNoDeserialization.getClientResponseStatus()
					+ "'";
			String stacktrace = "";

			MediaType mt = clientResponseNoDeserialization.getType();
			String errorType;
			if (mt != null) {
				errorType = mt.toString();
			} else {
				errorType = "UNKNOWN";
			}

			if (!errorType.contains(MEDIA_TYPE_XML) && !errorType.contains("xml")) {
				// not xml: keep the response type and raw text
				stacktrace += " type='" + clientResponseNoDeserialization.getType() + "'";
				try {
					InputStream in = clientResponseNoDeserialization
							.getEntityInputStream();
					StringWriter sw = new StringWriter();
					IOUtils.copy(in, sw, (String) null);
					stacktrace += " raw response='" + sw.toString() + "'";
				} catch (IOException e) {
					// ignore
				}
			} else {
				// xml error responses are deserialized as ExceptionResponse
				// to get the exception message and stackTrace.
				ExceptionResponse er = null;
				try {
					er = clientResponseNoDeserialization
							.getEntity(ExceptionResponse.class);
					message = er.getMessage();
					String str = er.getStackTrace();
					if (str != null && !str.isEmpty()) {
						stacktrace += "stacktrace: " + str + "\n";
					}
				} catch (RuntimeException e1) {
					// failed so don't set stacktrace or anything else.
				}
			}
			WebServiceException newException = new WebServiceException(
					statusCode, severity, message, resourceId, stacktrace,
					oldException);
			return newException;
		}
		return new WebServiceException(-1, -1, oldException.getMessage(),
				resourceId, null, oldException);
	}

	public enum OperationType {
		GET, POST, DELETE
	};
}
