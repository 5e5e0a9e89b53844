package com.vmware.vide.vmwbrepository;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * HTTP client helpers shared by the repository client and the other portal services.
 */
@SuppressWarnings("deprecation")
public class HTTPClient {

   /**
    * The repository client's HTTP client (connect timeout, test-server certificate setting).
    */
   public static DefaultHttpClient getDefaultHTTPClient() throws Exception {
      return WebServiceController.getDefaultHTTPClient();
   }

   /**
    * Routes the client through the workbench proxy that the network preferences give for this
    * host and scheme ("HTTP" or "HTTPS"); proxies that need a login get it, NTLM included.
    */
   public static void checkForProxy(DefaultHttpClient client, String host, String scheme) {
      Activator activator = Activator.getDefault();
      if (activator == null) {
         return;
      }
      BundleContext context = activator.getBundle().getBundleContext();
      ServiceReference<IProxyService> ref = context.getServiceReference(IProxyService.class);
      if (ref == null) {
         return;
      }
      try {
         IProxyService service = context.getService(ref);
         // select leaves out the hosts the preferences exclude from proxying
         IProxyData[] proxies = service.select(new URI(scheme.toLowerCase(), "//" + host, null));
         if (proxies.length == 0 || proxies[0].getHost() == null) {
            return;
         }
         IProxyData data = proxies[0];
         client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(data.getHost(), data.getPort()));
         if (data.isRequiresAuthentication()) {
            client.getAuthSchemes().register(AuthPolicy.NTLM, new NTLMSchemeFactory());
            // "DOMAIN\\user:password"
            client.getCredentialsProvider().setCredentials(new AuthScope(data.getHost(), data.getPort()),
                  new NTCredentials(data.getUserId() + ":" + data.getPassword()));
         }
      } catch (Exception e) {
         // no usable proxy setting: connect directly
      } finally {
         context.ungetService(ref);
      }
   }

   /**
    * Adds a basic Authorization header for the named service. Without given credentials, the
    * ones the repository client holds (the signed-in user and session token) are sent; with none
    * at all the request goes out unauthenticated.
    */
   public static void addAuthenticationHeader(HttpRequest request, UsernamePasswordCredentials credentials,
         String identifier) throws Exception {
      String user;
      String password;
      if (credentials != null) {
         user = credentials.getUserName();
         password = credentials.getPassword();
      } else {
         WebServiceController controller = new WebServiceController();
         user = controller.getUserName();
         password = controller.getPassword();
      }
      if (user != null) {
         String auth = user + ":" + password;
         request.addHeader("Authorization", "Basic " + jcifs.util.Base64.encode(auth.getBytes("UTF-8")));
      }
   }
}
