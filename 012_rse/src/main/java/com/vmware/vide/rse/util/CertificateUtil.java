package com.vmware.vide.rse.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust store (the given file, else a copy of the JVM's cacerts) and the certificates that TLS
 * hosts present, checked against it.
 */
public class CertificateUtil {

   /**
    * One certificate a host presented, and whether the trust store trusts it.
    */
   public static class CertificateInfo {
      public boolean IS_TRUSTED;
      public X509Certificate CERTIFICATE;
      private final String host;
      private final int port;

      CertificateInfo(String host, int port, X509Certificate certificate, boolean trusted) {
         this.host = host;
         this.port = port;
         CERTIFICATE = certificate;
         IS_TRUSTED = trusted;
      }

      public String getHost() {
         return host;
      }

      public int getPort() {
         return port;
      }

      /**
       * The digest of the encoded certificate as colon-separated upper-case hex, e.g. "SHA1" or "MD5".
       */
      public String getThumbprint(String algorithm) throws Exception {
         byte[] digest = MessageDigest.getInstance(algorithm).digest(CERTIFICATE.getEncoded());
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            if (sb.length() > 0) {
               sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
         }
         return sb.toString();
      }

      /**
       * host:port and the serial number, e.g. "esx1:443-1a2b".
       */
      public String generateAlias() {
         return host + ":" + port + "-" + CERTIFICATE.getSerialNumber().toString(16);
      }
   }

   private final KeyStore trustStore;
   private final String passphrase;
   private boolean modified;

   /**
    * Loads the trust store file, or the JVM's cacerts when the file is null or missing.
    */
   public CertificateUtil(File trustStoreFile, String passphrase) throws Exception {
      this.passphrase = passphrase;
      trustStore = KeyStore.getInstance("JKS");
      File source = trustStoreFile != null && trustStoreFile.isFile() ? trustStoreFile
               : new File(System.getProperty("java.home"), "lib/security/cacerts");
      if (source.isFile()) {
         InputStream in = new FileInputStream(source);
         try {
            trustStore.load(in, passphrase.toCharArray());
         } finally {
            in.close();
         }
      } else {
         trustStore.load(null, null);
      }
   }

   /**
    * Makes the JVM's default TLS settings use this trust store file.
    */
   public static void setTrustStoreSystemProperties(String path, String passphrase) {
      System.setProperty("javax.net.ssl.trustStore", path);
      System.setProperty("javax.net.ssl.trustStorePassword", passphrase);
      System.setProperty("javax.net.ssl.trustStoreType", "JKS");
   }

   /**
    * Connects to host:port (port 443 when missing), and returns the presented certificates, each
    * marked trusted when the chain validates against the trust store or the trust store holds it.
    */
   public List<CertificateInfo> getCertificateInfo(String hostColonPort) throws Exception {
      int colon = hostColonPort.lastIndexOf(':');
      String host = colon < 0 ? hostColonPort : hostColonPort.substring(0, colon);
      int port = colon < 0 ? 443 : Integer.parseInt(hostColonPort.substring(colon + 1));

      final X509Certificate[][] chain = new X509Certificate[1][];
      final String[] authType = new String[1];
      TrustManager recorder = new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] certs, String type) {
         }

         public void checkServerTrusted(X509Certificate[] certs, String type) {
            chain[0] = certs;
            authType[0] = type;
         }

         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { recorder }, null);
      SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
      try {
         socket.setSoTimeout(15000);
         socket.startHandshake();
      } finally {
         socket.close();
      }

      boolean chainTrusted = false;
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);
      for (TrustManager tm : tmf.getTrustManagers()) {
         if (tm instanceof X509TrustManager) {
            try {
               ((X509TrustManager) tm).checkServerTrusted(chain[0], authType[0]);
               chainTrusted = true;
            } catch (CertificateException e) {
               // not trusted by the store
            }
         }
      }
      List<CertificateInfo> result = new ArrayList<CertificateInfo>();
      for (X509Certificate cert : chain[0]) {
         result.add(new CertificateInfo(host, port, cert, chainTrusted || trustStore.getCertificateAlias(cert) != null));
      }
      return result;
   }

   public boolean isTrustStoreModified() {
      return modified;
   }

   /**
    * Adds the certificate as a trusted entry; the store must be written to keep it.
    */
   public void addCertificateToKeyStore(CertificateInfo info, String alias) throws Exception {
      trustStore.setCertificateEntry(alias, info.CERTIFICATE);
      info.IS_TRUSTED = true;
      modified = true;
   }

   /**
    * Writes the store to the file; with setSystemProperties the JVM's default TLS settings are
    * pointed at it too.
    */
   public void writeTrustStoreToFile(String path, boolean setSystemProperties) throws Exception {
      File file = new File(path);
      if (file.getParentFile() != null) {
         file.getParentFile().mkdirs();
      }
      OutputStream out = new FileOutputStream(file);
      try {
         trustStore.store(out, passphrase.toCharArray());
      } finally {
         out.close();
      }
      modified = false;
      if (setSystemProperties) {
         setTrustStoreSystemProperties(path, passphrase);
      }
   }
}
