/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only.
 */
package com.vmware.vim.sso.http;

import com.vmware.vim.sso.client.SamlToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Verifies a holder-of-key token presented in an HTTP Authorization header of the form
 * <pre>
 * SIGN token="B64(token xml)" tokenSignature="B64" nonce="millis" signature="B64"
 * </pre>
 * The token xml is
 * {@code <Token><Subject/><NotBefore/><NotOnOrAfter/><Certificate/></Token>} (ISO-8601 times,
 * Certificate = base64 DER of the holder's certificate). tokenSignature is SHA256withRSA over the
 * token xml by a trusted signer; signature is SHA256withRSA by the holder's key over
 * "nonce\nMETHOD\nrequestURI\nhostName\nport\npayload".
 */
public class AuthVerifier {
   private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
   private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

   private final X509Certificate[] trusted;
   private final long clockToleranceMs;
   private final long maxRequestAgeMs;

   AuthVerifier(X509Certificate[] trusted, int clockToleranceSec, int maxRequestAgeSec) {
      this.trusted = trusted;
      this.clockToleranceMs = clockToleranceSec * 1000L;
      this.maxRequestAgeMs = maxRequestAgeSec * 1000L;
   }

   public SamlToken verifyToken(Request request, String[] httpAuthorizationValues)
         throws Exception {
      Map<String, String> params = null;
      for (String value : httpAuthorizationValues) {
         if (value != null && value.trim().startsWith("SIGN ")) {
            params = new HashMap<String, String>();
            Matcher m = PARAM.matcher(value);
            while (m.find()) {
               params.put(m.group(1), m.group(2));
            }
         }
      }
      if (params == null || !params.keySet().containsAll(
            java.util.Arrays.asList("token", "tokenSignature", "nonce", "signature"))) {
         throw new SignatureException("No signed token in the Authorization header");
      }
      // The token is read as plain XML with a separate base64 signature over all of its bytes. A
      // token from the real vSphere SSO service is a SAML 2.0 assertion whose signature is an XML
      // signature inside the assertion, so this stub checks tokens differently from the real
      // verifier.
      byte[] tokenBytes = Base64.getDecoder().decode(params.get("token"));
      if (!signedByTrusted(tokenBytes, Base64.getDecoder().decode(params.get("tokenSignature")))) {
         throw new SignatureException("Token is not signed by a trusted signer");
      }

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(tokenBytes));
      String subject = text(doc, "Subject");
      long notBefore = Instant.parse(text(doc, "NotBefore")).toEpochMilli();
      long notOnOrAfter = Instant.parse(text(doc, "NotOnOrAfter")).toEpochMilli();
      long now = System.currentTimeMillis();
      if (now < notBefore - clockToleranceMs || now >= notOnOrAfter + clockToleranceMs) {
         throw new SignatureException("Token is not valid at this time");
      }

      long nonce = Long.parseLong(params.get("nonce"));
      if (nonce > now + clockToleranceMs || now - nonce > maxRequestAgeMs + clockToleranceMs) {
         throw new SignatureException("Request is too old or from the future");
      }
      X509Certificate holder = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(
                  Base64.getDecoder().decode(text(doc, "Certificate"))));
      String signed = nonce + "\n" + request.method() + "\n" + request.requestURI() + "\n"
            + request.hostName() + "\n" + request.port() + "\n" + readAll(request.payload());
      if (!verify(holder.getPublicKey(), signed.getBytes(StandardCharsets.UTF_8),
            Base64.getDecoder().decode(params.get("signature")))) {
         throw new SignatureException("Request is not signed by the token holder");
      }
      return new SamlToken(new String(tokenBytes, StandardCharsets.UTF_8), subject, notBefore,
            notOnOrAfter);
   }

   private boolean signedByTrusted(byte[] data, byte[] signature) {
      for (X509Certificate cert : trusted) {
         try {
            if (verify(cert.getPublicKey(), data, signature)) {
               return true;
            }
         } catch (GeneralSecurityException e) {
            // not this signer
         }
      }
      return false;
   }

   private static boolean verify(PublicKey key, byte[] data, byte[] signature)
         throws GeneralSecurityException {
      Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
      sig.initVerify(key);
      sig.update(data);
      return sig.verify(signature);
   }

   private static String text(Document doc, String element) throws SignatureException {
      if (doc.getElementsByTagName(element).getLength() == 0) {
         throw new SignatureException("Token has no " + element);
      }
      return doc.getElementsByTagName(element).item(0).getTextContent().trim();
   }

   private static String readAll(InputStream in) throws java.io.IOException {
      try {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } finally {
         in.close();
      }
   }
}
