/*
 * Apache CXF request filter that guards web-service calls with SSO. A request passes either with
 * an AuthorizationKey header value that maps to an unexpired token in the shared
 * TokenStorageManager, or, for POST only, with a SAML token that verifies against the SSO server's
 * trusted certificates. The SAML path mints and stores a new auth key and rewrites the
 * Authorization header to AuthRequest=<key>, which AuthenticationProvider.getToken later redeems.
 * Certificates are fetched lazily through LookupServiceHelper, cached in the handler, and
 * refetched whenever verification with the cached set fails. When sso-enabled is false, every
 * request passes unchecked.
 */
package com.vmware.vide.ws.sso;

import com.vmware.vide.utils.digest.DigestHelper;
import com.vmware.vide.utils.properties.PropertyManager;
import com.vmware.vide.ws.sso.model.LookupServiceException;
import com.vmware.vide.ws.sso.model.SamlRequest;
import com.vmware.vide.ws.sso.model.Token;
import com.vmware.vide.ws.sso.model.UnauthorizedWebExceptionFactory;
import com.vmware.vide.ws.sso.util.WindowsRegistryUtils;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthVerifier;
import com.vmware.vim.sso.http.AuthVerifierFactory;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.jaxrs.ext.RequestHandler;
import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoRequestHandler implements RequestHandler {

	private static final Logger logger = LoggerFactory.getLogger(SsoRequestHandler.class);
	private static final String UNAUTHORIZED_ACCESS = "Unauthorized access";
	private static final String SSO_ENABLED = "sso-enabled";
	private static final String DEFAULT_SSO_ENABLED = "true";
	
	/**
	 * Read once in the constructor; any value other than "true", compared case-insensitively,
	 * disables the checks.
	 */
	private boolean ssoEnabled;

	private TokenStorageManager manager;
	private Random random;
	private URI lookupServiceUri = null;
	private LookupServiceHelper lookupServiceHelper = null;
	private X509Certificate[] trustedCertificates = null;

	public SsoRequestHandler() {

		manager = TokenStorageManager.getInstance();
		random = new SecureRandom();
		
		ssoEnabled = Boolean.valueOf(PropertyManager.getInstance().getString(SSO_ENABLED, DEFAULT_SSO_ENABLED));
		
		// Contact with the Lookup Service is attempted eagerly, but a failure is only logged;
		// retrieveCertAndValidateToken tries again on the first SAML request.
		try {
			lookupServiceHelper = new LookupServiceHelper();
            lookupServiceUri = getLookupServiceUri();
			lookupServiceHelper.contactLookupService(lookupServiceUri);
		} catch (LookupServiceException e) {
			logger.error("Unable to contact LookupService", e);
		}
	}

	/**
	 * Returning null lets CXF continue to the resource; a rejection is signalled by throwing the
	 * unauthorized exception rather than returning a Response.
	 */
	@SuppressWarnings("unchecked")
	public Response handleRequest(Message message, ClassResourceInfo info) {
		
		if(!ssoEnabled)
			return null;
		
		Object obj = message.get(Message.PROTOCOL_HEADERS);
		Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) obj);
		List<String> authHeaderFields = headers.get("Authorization");
		
		if ( authHeaderFields == null ) {
			logger.error("{} header not found", "Authorization");
			throw UnauthorizedWebExceptionFactory.getException(UNAUTHORIZED_ACCESS);
		}

		// Each Authorization header value becomes one property; for example,
		// "AuthorizationKey=abc" yields key AuthorizationKey with value abc.
		Properties headerProperties = loadToProperties(authHeaderFields);
		if (headerProperties.get("AuthorizationKey") != null) {
			String authKey = headerProperties.getProperty("AuthorizationKey");
			if (authKey == null) {
                logger.error("Auth key is missing");
				throw UnauthorizedWebExceptionFactory.getException(UNAUTHORIZED_ACCESS);
			}

			if (!validateAuthKey(authKey)) {
                logger.error("Auth key is invalid");
				throw UnauthorizedWebExceptionFactory.getException(UNAUTHORIZED_ACCESS);
			}

			return null;
		} else {
			// The SAML path accepts only POST; a request with any other method and no
			// AuthorizationKey is rejected.
			String requestType = (String) message.get("org.apache.cxf.request.method");
			if (requestType.equals("POST")) {
				/* Validate SAML tokens */
			    String[] httpTokens = authHeaderFields.toArray(new String[authHeaderFields.size()]);
				if(httpTokens.length > 0) {
				    SamlRequest samlRequest = new SamlRequest(message, "PbJfmUWDL268knUFsa5nWPMJ2f7NZLejev3x1C8QErLhWgTSsjdw6spP6FXQW2GfPVVPnMp8C4payxswQAdh3PxuKmn66KatTuAFHaXTrB7CrEk0LGUsyNtHTuqdZ8eq1");
					SamlToken samlTokenXML =validateSAMLToken(samlRequest, httpTokens);
					if(samlTokenXML!= null) {
						// The new key is stored in the manager before the header is rewritten, so
						// the downstream AuthenticationProvider.getToken call can find it through
						// the AuthRequest value.
						String authKey = createAuthKey(samlTokenXML.toXml());
						headerProperties = new Properties();
						headerProperties.put("AuthRequest", authKey);
						List<String> headerList = loadToList(headerProperties);
						// The Authorization header is replaced in place with the single value
						// "AuthRequest=<key>", and the same header map is also put into the
						// message under the key itself.
						headers.put("Authorization", headerList);
						message.put(authKey, headers);
					} else {
                        logger.error("SAML token is not valid");
						throw UnauthorizedWebExceptionFactory.getException(UNAUTHORIZED_ACCESS);
					}
				} else {
                    logger.error("{} field is not valid", "AuthRequest");
					throw UnauthorizedWebExceptionFactory.getException(UNAUTHORIZED_ACCESS);
				}
			} else {
                logger.error("Invalid authentication sequence");
				throw UnauthorizedWebExceptionFactory.getException(UNAUTHORIZED_ACCESS);
			}
		}
		return null;
	}

    /**
     * Retrieves the URI of the Lookup Service.
     * 
     * @return Lookup Service's URI
     * @throws LookupServiceException
     */
	private URI getLookupServiceUri() throws LookupServiceException {
		File lsUriFile = null;
		// On Windows, the URL file lies under the common application data folder, taken from
		// PROGRAMDATA or, if that is empty, from the registry's Common AppData shell folder.
		// Elsewhere, a system property gives the path, with a fixed default.
		if(System.getProperty("os.name").toLowerCase().contains("win")) {
			String value = System.getenv("PROGRAMDATA");
			if(value==null || value.length()==0) {
				value = WindowsRegistryUtils.getSystemValue(
						"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common AppData");
		    }
            if (value == null || value.length() == 0) {
                logger.error("Unable to locate Lookup Service's URI file in the windows system. Failure to fetch common app data folder from windows registry");
                throw new LookupServiceException("Unable to locate Lookup Service's URI");
            } else {
                logger.info("Success in retrieving common app data folder: " + value);
            }
			lsUriFile = new File( value + "\\VMware\\ls_url.txt" );
		} else {
			lsUriFile = new File( System.getProperty("com.vmware.vide.ws.sso.ls.url.file", "/etc/vmware-sso/ls_url.txt") );
		}

		URI lsUri = null;
		Reader lsUriReader = null;
		try {
			lsUriReader = new FileReader(lsUriFile);
            // The whole file is read and trimmed, so a trailing newline does not end up in the
            // URI; a malformed URI fails as a LookupServiceException.
            lsUri = new URI(IOUtils.toString(lsUriReader).trim());
		} catch(Exception e) {
		    logger.error("Unable to retrive Lookup Service's URI from the file system", e);
		    throw new LookupServiceException("Unable to retrive Lookup Service's URI", e);
		} finally {
		    IOUtils.closeQuietly(lsUriReader);
		}
		return lsUri;
	}

	/**
	 * StringTokenizer skips empty tokens and only the first two are kept, so "a=b=c" maps a to b,
	 * "=x" maps x to an empty value, and a line without "=" maps to an empty value. A later line
	 * with the same key replaces an earlier one.
	 */
	private Properties loadToProperties(List<String> headerLines) {

		Properties headProperties = new Properties();
		for (String headerline : headerLines) {
			StringTokenizer st = new StringTokenizer(headerline, "=");
			String headerKey = "";
			String headerValue = "";
			if (st.hasMoreTokens()) {
				headerKey = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				headerValue = st.nextToken();
			}
			headProperties.put(headerKey, headerValue);
		}
		return headProperties;
	}

	/**
	 * Rebuilds "key=value" strings in the Properties key iteration order, which is unspecified.
	 */
	private List<String> loadToList(Properties property) {

		Iterator<?> iter = property.keySet().iterator();
		List<String> headerList = new ArrayList<String>();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = property.getProperty(key);
			headerList.add(key + "=" + value);
		}
		return headerList;
	}

	/**
	 * A key is valid only if a token is stored under it and the manager does not report that token
	 * as expired.
	 */
	private boolean validateAuthKey(String authKey) {

		Token token = manager.get(authKey);
		if (token == null || manager.isExpired(token)) {
			return false;
		}
		return true;
	}

	/**
	 * The key is the MD5 digest of the token XML followed by 64 hex characters from 32 random
	 * bytes, so repeated logins with the same token still get distinct keys.
	 */
	private String createAuthKey(String xml) {

		String authKey = getMD5Digest(xml) + getRandomHex(32);
		Token token = new Token();
		token.setAuthToken(authKey);
		manager.put(authKey, token);
		return authKey;
	}

	/**
	 * With cached certificates, those are tried first; a null result or an exception triggers a
	 * fresh fetch, so a changed SSO root set is picked up on the next failing verification.
	 */
	private SamlToken validateSAMLToken(SamlRequest samlRequest, String[] httpTokens) {

		SamlToken samlToken = null;
		if(trustedCertificates==null) {
			samlToken = retrieveCertAndValidateToken(samlRequest, httpTokens);
		} else {
			try {
				AuthVerifier authVerifier = AuthVerifierFactory.instance(trustedCertificates, 180, 60);
				samlToken = authVerifier.verifyToken(samlRequest, httpTokens);
				if(samlToken==null) {
					samlToken = retrieveCertAndValidateToken(samlRequest, httpTokens);
				}
			} catch(Exception e) {
				samlToken = retrieveCertAndValidateToken(samlRequest, httpTokens);
			}
		}
		return samlToken;
	}

	/**
	 * Reconnects to the Lookup Service if needed, always fetches a fresh certificate set, caches
	 * it, and then verifies. Every failure is logged and reported as null, which handleRequest
	 * turns into an unauthorized exception.
	 */
	private SamlToken retrieveCertAndValidateToken(SamlRequest samlRequest, String[] httpTokens) {
		SamlToken samlToken = null;
		try {
            if (!lookupServiceHelper.hasContactedLookupService()) {
                if (lookupServiceUri == null) {
                    lookupServiceUri = getLookupServiceUri();
                }
                lookupServiceHelper.contactLookupService(lookupServiceUri);
            }
			// The field is overwritten before verification, so the new set stays cached even when
			// the token then fails.
			trustedCertificates = lookupServiceHelper.getTrustedCertificates();
			AuthVerifier authVerifier = AuthVerifierFactory.instance(trustedCertificates, 180, 60);
			samlToken = authVerifier.verifyToken(samlRequest, httpTokens);
		} catch(LookupServiceException e) {
		    logger.error("Unable to retrieve root certificates. Cannot validate token.", e);
		} catch(Exception e) {
            logger.error("Unable to verify token",e);
		}
		return samlToken;
	}
	
	private int getRandomNumber() {
	    return 10000 + random.nextInt(1000);
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first; for byte 0xA7 (-89), (b >> 4)
	 * & 0xF is 10, giving "a", and b & 0xF is 7, giving "7".
	 */
	private String getRandomHex(int byteCount) {
		byte[] bytes = new byte[byteCount];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(byteCount * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * Returns null after logging when the MD5 algorithm is unavailable.
	 */
	private String getMD5Digest(String data) {

		String result = null;
		try {
			result = DigestHelper.getMd5(data);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}
}
