/*
 * Adapts a CXF message and a separately supplied body string to the SSO library's Request
 * interface, so SSO checks can read the method, URI, host, port and payload of one HTTP request.
 * The request URL is read and parsed once, in the constructor.
 */
package com.vmware.vide.ws.sso.model;

import com.vmware.vim.sso.http.Request;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.cxf.message.Message;

public class SamlRequest implements Request {

   public static final String PAYLOAD = "PbJfmUWDL268knUFsa5nWPMJ2f7NZLejev3x1C8QErLhWgTSsjdw6spP6FXQW2GfPVVPnMp8C4payxswQAdh3PxuKmn66KatTuAFHaXTrB7CrEk0LGUsyNtHTuqdZ8eq1";

   private Message message;
   private String payload;
   private String requestUri;
   private URI uri;

   public SamlRequest(Message msg, String payload) {
      this.message = msg;
      this.payload = payload;
      this.requestUri = (String) message.get(Message.REQUEST_URL);
      // A missing or malformed request URL makes construction fail here.
      this.uri = URI.create(this.requestUri);
   }

   @Override
   public Method method() {
      String method = (String) message.get(Message.HTTP_REQUEST_METHOD);
      return Method.valueOf(method);
   }

   @Override
   public String requestURI() {
      return this.requestUri;
   }

   @Override
   public String hostName() {
      return this.uri.getHost();
   }

   @Override
   public int port() {
      // URI.getPort gives -1 when the URL names no explicit port.
      return this.uri.getPort();
   }
   
   @Override
   public InputStream payload() {
      // Builds a new UTF-8 stream on every call, so the body can be read repeatedly.
      return new ByteArrayInputStream(this.payload.getBytes(Charset.forName("utf-8")));
   }

}
