/*
 * Logs each incoming JAX-RS request for debugging: its URL, every header with its values, and the
 * body of application/xml requests. Reading the body consumes the stream, so the body is buffered
 * into a CachedOutputStream and put back on the message. The handler then returns null, which lets
 * CXF continue processing the request normally.
 */
package com.vmware.vide.ws.debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.jaxrs.ext.RequestHandler;
import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceRequestHandler implements RequestHandler {
   private Logger logger = LoggerFactory.getLogger(TraceRequestHandler.class);

   public Response handleRequest(Message m, ClassResourceInfo resource) {
      String url = (String) m.get(Message.REQUEST_URL);
      logger.info("URL: {}", url);
      Map<String, List<String>> headerMap = CastUtils.cast((Map<?, ?>) m
            .get(Message.PROTOCOL_HEADERS));
      Set<String> headers = headerMap.keySet();
      for (String header : headers) {
         logger.info("Header: {}", header);
         List<String> values = headerMap.get(header);
         for (String value : values) {
            logger.info("Data: {}", value);
         }
      }
      String contentType = (String) m.get(Message.CONTENT_TYPE);
      // Only an exact "application/xml" matches; a value with parameters such as "application/xml;
      // charset=UTF-8" skips body logging.
      if (contentType != null && contentType.equals("application/xml")) {
         InputStream is = m.getContent(InputStream.class);
         CachedOutputStream cos = new CachedOutputStream();
         if (is != null) {
            try {
               IOUtils.copy(is, cos);
               cos.flush();
               // Decodes with the platform default charset, so the logged text may differ from the
               // encoding on the wire.
               String body = new String(cos.getBytes());
               logger.info("Body: {}", body);
               // Replaces the consumed original stream with one over the cached bytes, so later
               // handlers and the resource method can still read the body.
               m.setContent(InputStream.class, cos.getInputStream());
            } catch (IOException ex) {
               logger.warn("Unable to read request body", ex);
            } finally {
               try {
                  is.close();
               } catch (IOException ex) {
                  logger.warn("Unable to close streams", ex);
               }
               try {
                  cos.close();
               } catch (IOException ex) {
                  logger.warn("Unable to close streams", ex);
               }
            }
         }
      }
      return null;
   }
}
