/*
 * Fetches certification waiver lists over HTTPS and unmarshals each response body with JAXB into a
 * WaiversList. executeHttpGet builds the request URI from the host and port that Activator reads
 * from the environment (or its defaults), applies proxy settings and an authentication header, and
 * hands back the response entity only for a 200 status. The two public methods share the same
 * parse-and-close path and differ only in the request path: the global list uses the bare partner
 * prefix, the approved list appends an email. Every failure, whether in transport, status or
 * parsing, is logged and reported to the caller as null.
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.dashboard.peweb.waivers.WaiversList;
import com.vmware.vide.vmwbrepository.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>CertWaiverService</code> provides static methods for getting
 * component certification waivers.
 */
public class CertWaiverService {
   /**
    * Passed, with a null second argument, to HTTPClient.addAuthenticationHeader on every request
    * this class makes.
    */
   private static final String IDENTIFIER = "Certification Waivers";
   /**
    * Used as is for the global list; getApprovedWaivers appends the email, so "abc" requests
    * "/vmwb/certwaiver/waivers/partner/abc".
    */
   private static final String WAIVER_PARTNER = "/vmwb/certwaiver/waivers/partner/";
   
   private static final Logger logger = LoggerFactory.getLogger(CertWaiverService.class);

   /**
    * @param path Request path.  Can be <code>null</code>.
    * @param query HTTP query string to be appended to the URI.  Can be <code>null</code>.
    * @return HttpEntity or <code>null</code> if we got an error.
    */
   private static HttpEntity executeHttpGet(String path, String query) {
      DefaultHttpClient httpClient = null;
      try {
         httpClient = HTTPClient.getDefaultHTTPClient();
         String serverName = Activator.getProxyServerName();
         int portNumber = Activator.getProxyPortNumber();
          // The multi-argument URI constructor quotes characters that are illegal in the path, and
          // a null query or fragment is left out of the URI.
          URI uri = new URI("https", null, serverName,portNumber, path, query, null);
         // Runs before execute, so whatever proxy setup it applies to the client is in place for
         // this request.
         HTTPClient.checkForProxy(httpClient,uri.getHost(),"HTTPS");
         HttpGet request = new HttpGet(uri);
         HTTPClient.addAuthenticationHeader(request, null, IDENTIFIER);
         HttpResponse response = httpClient.execute(request);
         StatusLine status = response.getStatusLine();
         // Any status other than 200, including other 2xx codes, is logged and turned into null.
         if (status.getStatusCode() != HttpStatus.SC_OK) {
            logger.error("Get error from web service (" + status.getStatusCode() + ")");
            return null;
         }
         // The entity is returned unread; the caller must consume and close its content stream.
         return response.getEntity();
      } catch (Exception e) {
         logger.error(e.getMessage(), e);
      }
      return null;
   }

   /**
    * Returns the global waiver list.
    * 
    * @return WaiversList
    */
   public static WaiversList getGlobalWaivers() {
      // Callers cannot tell a failed request from a failed parse, because both yield null.
      HttpEntity entity = executeHttpGet(WAIVER_PARTNER, null);
      if (entity == null) {
         return null;
      }
      InputStream input = null;
      WaiversList waiversList = null;
      try {
         input = entity.getContent();
         // A new JAXBContext is built on every call.
         JAXBContext context = JAXBContext.newInstance(WaiversList.class);
         Unmarshaller m = context.createUnmarshaller();
         // If the root element does not map to WaiversList, the cast throws; the catch below logs
         // it and the method returns null.
         waiversList = (WaiversList) m.unmarshal(input);
      } catch (Exception e) {
         e.printStackTrace();
         logger.error(e.getMessage(), e);
      } finally {
         // An IOException on close is ignored, so a list that has already been parsed is still
         // returned.
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
            }
         }
      }
      return waiversList;
   }

   /**
    * Return the waiver list for the specified partner.
    * 
    * @param email String
    * @return WaiversList
    */
   public static WaiversList getApprovedWaivers(String email) {
      // The email is appended without checks, so a null email requests ".../partner/null".
      HttpEntity entity = executeHttpGet(WAIVER_PARTNER + email, null);
      if (entity == null) {
         return null;
      }
      InputStream input = null;
      WaiversList waiversList = null;
      try {
         input = entity.getContent();
         JAXBContext context = JAXBContext.newInstance(WaiversList.class);
         Unmarshaller m = context.createUnmarshaller();
         waiversList = (WaiversList) m.unmarshal(input);
      } catch (Exception e) {
         e.printStackTrace();
         logger.error(e.getMessage(), e);
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
            }
         }
      }
      return waiversList;
   }
}
