/*
 * Connects to the Lookup Service through a trust store built from a locally configured PEM file,
 * then uses that connection to find the SSO admin endpoint and fetch the SSO server's trusted root
 * certificates. contactLookupService must succeed before getTrustedCertificates is called, because
 * the endpoint search goes through the stored lookupService stub. The admin endpoint's own Base64
 * trust anchor becomes a one-certificate key store for the admin client, which then supplies the
 * root set. Failures are logged and rethrown as LookupServiceException, except in certificate file
 * loading, which only logs.
 */
package com.vmware.vide.ws.sso;

import com.vmware.vide.utils.properties.PropertyManager;
import com.vmware.vide.ws.sso.model.LookupServiceException;
import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupServiceHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(LookupServiceHelper.class);
	private static final String SSO_CERTS = "sso-certs";
	private static final URI SSO_ADMIN_TYPE = URI.create("urn:sso:admin");
	private static final String KEYSTORE_TYPE = "JKS";

	private LookupService lookupService = null;
	private X509Certificate[] trustedCertificates;
	/**
	 * Static, so the VMODL context for the lookup binding package is set up once for the class
	 * rather than once per helper instance.
	 */
	private static boolean isContextInitialized = false;

	public LookupServiceHelper() throws LookupServiceException {

		if (!isContextInitialized) {
			VmodlContext.initContext(new String[] { "com.vmware.vim.binding.lookup" });
			isContextInitialized = true;
		}
	}

	/**
	 * Builds an HTTP client whose trust store holds the certificates from getX509Certs, gets the
	 * ServiceInstance stub through the fixed managed-object reference, reads its service content
	 * and creates the LookupService stub from it. Any exception, including key store errors, is
	 * wrapped in LookupServiceException. If an intermediate factory or stub returns null, ls stays
	 * null and is stored and returned without an exception.
	 */
	public LookupService contactLookupService(
			URI lookupServiceUri) throws LookupServiceException {
		LookupService ls = null;
        
		try {
            HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
			if (httpConfig != null) {
                // If the certificate file could not be loaded, getX509Certs returns null and
                // createKeyStore fails while iterating over it, so the problem surfaces here as a
                // contact failure.
                httpConfig.setTrustStore(createKeyStore(getX509Certs()));
                
				Client lsClient = Client.Factory.createClient(
						lookupServiceUri, version1.class, null, httpConfig);
				if (lsClient != null) {
					ManagedObjectReference mor = new ManagedObjectReference();
					mor.setType("LookupServiceInstance");
					mor.setValue("ServiceInstance");
					ServiceInstance lsSI = lsClient.createStub(
							ServiceInstance.class, mor);
					if (lsSI != null) {
						ServiceContent lsSIC = lsSI.retrieveServiceContent();
						if (lsSIC != null) {
							ls = lsClient.createStub(LookupService.class,
									lsSIC.getLookupService());
							if(ls == null) {
								throw new LookupServiceException("Unable to contact Lookup Service");
							}
						}
					}
				}
			}
		} catch (Exception e) {
		    logger.error("Unable to contact Lookup Service at {}", lookupServiceUri.getAuthority());
		    throw new LookupServiceException("Unable to contact Lookup Service", e);
        }
		logger.info("Lookup Service contacted at {}", lookupServiceUri.getAuthority());
        // Stored so that hasContactedLookupService and findSingleServiceEndpoint can use the stub;
        // a null result leaves the helper in the not-contacted state.
        lookupService = ls;
		return ls;
	}
	
	/**
	 * used by the caller class to determine whether or not a successful
	 * connection to the Lookup Service was established
	 * @return
	 */
	public boolean hasContactedLookupService() {
	    // True only after a contactLookupService call that produced a non-null stub.
	    if (lookupService != null) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Retrieve trusted certs from SSO server
	 * 
	 * @return
	 * @throws LookupServiceException
	 */
	public X509Certificate[] getTrustedCertificates() throws LookupServiceException {

		// Needs a prior successful contactLookupService call; while lookupService is still null,
		// the search fails and is rethrown as LookupServiceException.
		ServiceEndpoint ssoAdminEndpoint = findSingleServiceEndpoint(SSO_ADMIN_TYPE);

		// A null trust anchor yields a null certificate here, which then fails inside
		// createKeyStore when its subject name is read.
		X509Certificate ssoCert = createCertificateFromAnchor(ssoAdminEndpoint.getSslTrustAnchor());
		X509Certificate[] certs = { ssoCert };
		KeyStore ssoKeyStore = createKeyStore(certs);

		AdminClient client = createSsoClient(ssoAdminEndpoint.getUrl(),
				ssoKeyStore);

		/**
		 * Retrieve the root certificates from SSO.
		 */
		Set<X509Certificate> certificatesSet = client.getServerConfigurator()
				.getTrustedCertificates();
		// Each call replaces the cached array with the server's current set, in the set's
		// iteration order.
		trustedCertificates = certificatesSet.toArray(new X509Certificate[certificatesSet.size()]);
		logger.info("{} trusted certificates were fetched", trustedCertificates.length);

		return trustedCertificates;
	}

	private ServiceEndpoint findSingleServiceEndpoint(URI serviceType) throws LookupServiceException {
		
		// The search is narrowed to the given service type, vmomi endpoints, and the Lookup
		// Service's own site.
		SearchCriteria sc = new SearchCriteria();
		Service[] services = null;
		try {
		    sc.serviceType = serviceType;
			sc.endpointProtocol = ServiceEndpoint.EndpointProtocol.vmomi.name();
			sc.viSite = lookupService.getViSite();
			services = lookupService.find(sc);
 		} catch(Exception e) {
		    logger.error("Unable to retrieve service end point {}", serviceType.getAuthority());
		    throw new LookupServiceException("Unable to retrieve service end point", e);
		}
		ServiceEndpoint serviceEndpoint = null;
		// Only the first matching service and its first endpoint are used; an empty result and a
		// service without endpoints both end in the exception below.
		if (services != null && services.length > 0) {
			Service service = services[0];
			if (service.getEndpoints() != null
					&& service.getEndpoints().length > 0) {
				serviceEndpoint = service.getEndpoints()[0];
			}
		}
		if (serviceEndpoint == null) {
		    logger.error("Unable to retrieve service end point {}", serviceType.getAuthority());
		    throw new LookupServiceException("Unable to retrieve service end point");
		}
		logger.info("Service end point retrieved, url={}", serviceEndpoint.getUrl());
		
		return serviceEndpoint;
	}

	private X509Certificate createCertificateFromAnchor(String sslTrustAnchor) throws LookupServiceException {
		
		X509Certificate data = null;
		// A null anchor returns null rather than failing; otherwise the anchor text is
		// Base64-decoded into certificate bytes before parsing.
		if (sslTrustAnchor != null) {
			try {
				CertificateFactory x509CertificateFactory = CertificateFactory.getInstance("X.509");
				data = (X509Certificate) x509CertificateFactory.generateCertificate(new ByteArrayInputStream(Base64
						.decodeBase64(sslTrustAnchor.getBytes("UTF8"))));
			} catch (Exception e) {
			    logger.error("Invalid X.509 certificate. Data: {}", sslTrustAnchor, e);
			    throw new LookupServiceException("Invalid X.509 certificate. Error: " + e.getMessage() + "; Data: " + sslTrustAnchor, e);
			}
		}
		return data;
	}

	private KeyStore createKeyStore(X509Certificate[] certificates) throws LookupServiceException {
		
		try {
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
			// Loading with a null stream initialises an empty key store, and this must happen
			// before any entry is added.
			keyStore.load(null); // init KS
			for (X509Certificate cert : certificates) {
				// Entries are keyed by subject name, so of two certificates with the same subject
				// only the last stays in the store.
				keyStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
			}
			return keyStore;
		} catch (Exception e) {
			logger.error("Unable to create SSO certificate keystore", e);
			throw new LookupServiceException("Unable to create SSO certificate keystore", e);
		}
	}

	private AdminClient createSsoClient(URI ssoAdminLocation, KeyStore ssoKs) throws LookupServiceException {
		
		// The SSL configuration is built around the one-certificate key store that
		// getTrustedCertificates created from the endpoint's trust anchor.
		VmomiClientConfiguration config = new VmomiClientConfiguration.Builder(ssoAdminLocation)
			.setSslConfiguration(new VmomiClientConfiguration.SslConfiguration(null, ssoKs, null)).createConfig();

		AdminClientFactory factory = VmomiClientFactory.createAdminClientFactory(config);
		AdminClient client = factory.createAdminClient();
		if (client == null) {
		    logger.error("Unable to create SSO client {}", ssoAdminLocation.getAuthority());
		    throw new LookupServiceException("Unable to create SSO client" + ssoAdminLocation.getAuthority());
		}
		
		return client;
	}
	
	/**
	 * Reads every X.509 certificate from the configured PEM file and skips any other kind of PEM
	 * object. Any failure, including an unset path property, is logged and null is returned rather
	 * than an empty array, so callers receive null.
	 */
	private X509Certificate[] getX509Certs() {
		InputStream in = null;
		PEMReader pemReader = null;
		X509Certificate[] certs = null;
		try{
			File file = getCertificateFile();
			if(file==null) {
				throw new Exception("Unable to find certificate file");
			}
		    // Registers the Bouncy Castle provider on each call; Security.addProvider does nothing
		    // when a provider with the same name is already installed.
		    Security.addProvider(new BouncyCastleProvider());
		    List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		    pemReader = new PEMReader(new FileReader(file.getAbsolutePath()));
		    Object obj = null;
		    while ((obj = pemReader.readObject()) != null) {
		        if(obj instanceof X509Certificate) {
		        	X509Certificate cert = (X509Certificate) obj;
		        	certificates.add(cert);
		        }
		    }
		    certs = certificates.toArray(new X509Certificate[certificates.size()]);
		    logger.info("Loaded {} certificate(s)", certificates.size());
		} catch ( Exception e ) {
			logger.error("Unable to load certificates", e);
		} finally {
			if(pemReader!=null) {
				try {
					pemReader.close();
				} catch (IOException e1) {
					logger.warn("Unable to close stream", e1);
				}
			}
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e1) {
					logger.warn("Unable to close stream", e1);
				}
			}
		}
		return certs;
	}

	/**
	 * Resolves the sso-certs property into a file; an unset property gives null, which
	 * getX509Certs turns into an exception. The %PROGRAMDATA% placeholder is replaced by the
	 * PROGRAMDATA variable, or else by ALLUSERSPROFILE plus "Application Data". For example, with
	 * ALLUSERSPROFILE set to C:\All and the property "%PROGRAMDATA%\c.pem", the path becomes
	 * C:\All\Application Data\c.pem. Existence is not checked here; a missing file fails when it
	 * is opened.
	 */
	private File getCertificateFile() throws Exception {
		File file = null;
		PropertyManager manager = PropertyManager.getInstance();
		String certPath = manager.getString(SSO_CERTS, null);
		if(certPath!=null) {
			if ( certPath.contains("%PROGRAMDATA%")) {
				String value = System.getenv("PROGRAMDATA");
				if(value==null) {
					value = System.getenv("ALLUSERSPROFILE");
					if(value==null) {
						throw new Exception("Unable to find certificate file");
					}
					value += File.separator + "Application Data";
				}
				certPath = certPath.replace("%PROGRAMDATA%", value);
			}
			logger.info("Using certificate file {}", certPath);
			file = new File( certPath );
		}
		return file;
	}

}
