/* Stand-in for an ESXi / vCenter vSphere API (vim25 SOAP) endpoint: a plain server for the calls the project makes through yavijava. */
package com.vmware.vide.stubs.esx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A vSphere API endpoint on https://localhost:PORT/sdk for one user, serving the Inventory: service
 * content, login, property collector reads and update waits, power and reconfigure tasks, host
 * services and options, and the diagnostic logs (files in DIR/logs). Its self-signed certificate is
 * made with keytool on first start (DIR/esx-standin.p12).
 *
 * Options: --port 8443 --dir /tmp/esx-standin --user root --password vmware --product esx|vc
 * --host-name localhost --vnc-port 5901
 */
public class EsxServer {
   private final Inventory inventory;
   private final String user;
   private final String password;
   private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
   private HttpsServer server;
   private int filterCount;

   /** A logged-in client: its property filters and what each last reported. */
   private static class Session {
      final String key = UUID.randomUUID().toString();
      final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();
      boolean cancelled;
   }

   private static class Filter {
      final ManagedObjectReference mor = new ManagedObjectReference();
      PropertyFilterSpec spec;
      final Map<String, Map<String, String>> reported = new HashMap<String, Map<String, String>>();
      int version;
   }

   /** A vim25 fault to send back. */
   private static class Fault extends Exception {
      private static final long serialVersionUID = 1L;
      final Object fault;

      Fault(Object fault, String message) {
         super(message);
         this.fault = fault;
      }
   }

   public EsxServer(String product, String hostName, File dir, int vncPort, String user, String password) throws Exception {
      inventory = new Inventory(product, hostName, dir, vncPort);
      this.user = user;
      this.password = password;
   }

   public static void main(String[] args) throws Exception {
      Map<String, String> opts = new HashMap<String, String>();
      for (int i = 0; i + 1 < args.length; i += 2) {
         opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
      }
      File dir = new File(opts.getOrDefault("dir", "/tmp/esx-standin"));
      dir.mkdirs();
      EsxServer server = new EsxServer(opts.getOrDefault("product", "esx"), opts.getOrDefault("host-name", "localhost"),
                                       dir, Integer.parseInt(opts.getOrDefault("vnc-port", "5901")),
                                       opts.getOrDefault("user", "root"), opts.getOrDefault("password", "vmware"));
      int port = server.start(Integer.parseInt(opts.getOrDefault("port", "8443")), dir);
      System.out.println("ESX stand-in listening on https://localhost:" + port + "/sdk");
   }

   /** Starts serving on port (0 = any free port); returns the port. */
   public int start(int port, File dir) throws Exception {
      File keystore = new File(dir, "esx-standin.p12");
      if (!keystore.isFile()) {
         Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                                        "-alias", "esx", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                                        "-dname", "CN=localhost, OU=ESX stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                                        "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit",
                                        "-keypass", "changeit").inheritIO().start();
         if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
         }
      }
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) {
         ks.load(in, "changeit".toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, "changeit".toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      server = HttpsServer.create(new InetSocketAddress("localhost", port), 50);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/sdk", this::handle);
      server.start();
      return server.getAddress().getPort();
   }

   public void stop() {
      inventory.stop();
      server.stop(0);
   }

   private void handle(HttpExchange exchange) {
      String reply;
      int status = 200;
      try {
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         exchange.getRequestBody().transferTo(buf);
         String cookie = exchange.getRequestHeaders().getFirst("Cookie");
         Session session = null;
         if (cookie != null && cookie.contains("vmware_soap_session=\"")) {
            String key = cookie.substring(cookie.indexOf("vmware_soap_session=\"") + 21);
            session = sessions.get(key.substring(0, key.indexOf('"')));
         }
         Document doc = new SAXReader().read(new StringReader(buf.toString(StandardCharsets.UTF_8.name())));
         Element body = (Element) doc.getRootElement().elements().get(0);
         Element call = (Element) body.elements().get(0);
         try {
            if ("Login".equals(call.getName())) {
               session = login(call);
               exchange.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + session.key + "\"; Path=/; HttpOnly");
            }
            reply = dispatch(call.getName(), call, session);
         } catch (Fault f) {
            status = 500;
            reply = Soap.fault(f.fault, f.getMessage());
         }
      } catch (Exception e) {
         e.printStackTrace();
         status = 500;
         reply = Soap.fault(new SystemError(), String.valueOf(e));
      }
      try {
         byte[] bytes = Soap.envelope(reply).getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
         exchange.sendResponseHeaders(status, bytes.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
         }
      } catch (Exception e) {
         // the client went away
      } finally {
         exchange.close();
      }
   }

   private Session login(Element call) throws Fault {
      if (!user.equals(call.elementText("userName")) || !password.equals(call.elementText("password"))) {
         inventory.appendLog("hostd", "Rejected password for user " + call.elementText("userName"));
         throw new Fault(new InvalidLogin(), "Cannot complete login due to an incorrect user name or password.");
      }
      Session session = new Session();
      sessions.put(session.key, session);
      inventory.appendLog("hostd", "User " + user + " logged in");
      return session;
   }

   private static String args(Element call, String name) {
      StringBuilder sb = new StringBuilder();
      for (Object o : call.elements(name)) {
         sb.append(((Element) o).asXML());
      }
      return sb.toString();
   }

   private Inventory.Mo target(Element call) throws Fault {
      Element me = call.element("_this");
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(me.attributeValue("type"));
      mor.setVal(me.getText());
      Inventory.Mo mo = inventory.get(mor);
      if (mo == null) {
         ManagedObjectNotFound f = new ManagedObjectNotFound();
         f.obj = mor;
         throw new Fault(f, "The object has already been deleted or has not been completely created");
      }
      return mo;
   }

   private String dispatch(String method, Element call, Session session) throws Exception {
      if ("RetrieveServiceContent".equals(method)) {
         ServiceContent sc = new ServiceContent();
         sc.rootFolder = inventory.root.mor;
         sc.propertyCollector = inventory.propertyCollector.mor;
         sc.sessionManager = inventory.sessionManager.mor;
         sc.diagnosticManager = inventory.diagnosticManager.mor;
         sc.about = inventory.about();
         return Soap.response(method, sc, ServiceContent.class);
      }
      if (session == null) {
         NotAuthenticated f = new NotAuthenticated();
         f.privilegeId = "System.View";
         throw new Fault(f, "The session is not authenticated.");
      }
      Inventory.Mo mo = "PropertyFilter".equals(call.element("_this").attributeValue("type")) ? null : target(call);
      switch (method) {
         case "Login": {
            UserSession us = new UserSession();
            us.key = session.key;
            us.userName = user;
            us.fullName = user;
            us.loginTime = Calendar.getInstance();
            us.lastActiveTime = us.loginTime;
            us.locale = "en";
            us.messageLocale = "en";
            return Soap.response(method, us, UserSession.class);
         }
         case "Logout":
            sessions.remove(session.key);
            return Soap.response(method, null, null);
         case "RetrieveProperties":
            return Soap.response(method, retrieve((PropertyFilterSpec[]) Soap.read(args(call, "specSet"), "PropertyFilterSpec[]")),
                                 ObjectContent[].class);
         // The options argument is never read, so the whole result always comes back in one reply
         // without a token. vSphere may split a large result and return a token for
         // ContinueRetrievePropertiesEx. That call is not handled here and would get the
         // NotImplemented fault.
         case "RetrievePropertiesEx": {
            RetrieveResult rr = new RetrieveResult();
            rr.objects = retrieve((PropertyFilterSpec[]) Soap.read(args(call, "specSet"), "PropertyFilterSpec[]"));
            return Soap.response(method, rr.objects.length == 0 ? null : rr, RetrieveResult.class);
         }
         case "CreateFilter": {
            Filter filter = new Filter();
            filter.spec = (PropertyFilterSpec) Soap.read(args(call, "spec"), "PropertyFilterSpec");
            filter.mor.setType("PropertyFilter");
            synchronized (this) {
               filter.mor.setVal("session[" + session.key + "]filter-" + (++filterCount));
            }
            synchronized (inventory) {
               session.filters.put(filter.mor.getVal(), filter);
               session.cancelled = false;
            }
            return Soap.response(method, filter.mor, ManagedObjectReference.class);
         }
         case "DestroyPropertyFilter":
            synchronized (inventory) {
               session.filters.remove(call.elementText("_this"));
            }
            return Soap.response(method, null, null);
         case "CancelWaitForUpdates":
            synchronized (inventory) {
               session.cancelled = true;
               inventory.notifyAll();
            }
            return Soap.response(method, null, null);
         // The version argument sent by the client is not read. Each call reports what changed
         // since this server last answered for each filter of the session. In vSphere, the version
         // the client passes selects where the changes start.
         case "WaitForUpdatesEx":
            return Soap.response(method, waitForUpdates(session, (WaitOptions) Soap.read(args(call, "options"), "WaitOptions")),
                                 UpdateSet.class);
         case "PowerOnVM_Task":
         case "PowerOffVM_Task":
         case "SuspendVM_Task":
         case "ResetVM_Task":
            return Soap.response(method, inventory.power(mo, method), ManagedObjectReference.class);
         case "ReconfigVM_Task":
            return Soap.response(method, inventory.reconfigure(mo, (VirtualMachineConfigSpec) Soap.read(args(call, "spec"),
                                                                                                       "VirtualMachineConfigSpec")),
                                 ManagedObjectReference.class);
         case "RebootHost_Task":
            return Soap.response(method, inventory.reboot(), ManagedObjectReference.class);
         case "QueryDescriptions":
            return Soap.response(method, logDescriptors(), DiagnosticManagerLogDescriptor[].class);
         case "BrowseDiagnosticLog":
            return Soap.response(method, browse(call.elementText("key"), Integer.parseInt(call.elementText("start")),
                                                Integer.parseInt(call.elementText("lines"))), DiagnosticManagerLogHeader.class);
         case "UpdateServicePolicy":
         case "StartService":
         case "StopService":
         case "RestartService": {
            HostService service = inventory.service(call.elementText("id"));
            if (service == null) {
               InvalidArgument f = new InvalidArgument();
               f.invalidProperty = "id";
               throw new Fault(f, "A specified parameter was not correct: id");
            }
            synchronized (inventory) {
               if ("UpdateServicePolicy".equals(method)) {
                  service.policy = call.elementText("policy");
               } else {
                  service.running = !"StopService".equals(method);
               }
            }
            inventory.appendLog("hostd", method + " " + service.key);
            inventory.changed();
            return Soap.response(method, null, null);
         }
         // This stub only answers the call and re-reads nothing. On a real host, RefreshServices
         // refreshes the service information.
         case "RefreshServices":
            return Soap.response(method, null, null);
         case "QueryOptions": {
            OptionValue[] values = inventory.queryOptions(call.elementText("name"));
            if (values.length == 0) {
               InvalidName f = new InvalidName();
               f.name = call.elementText("name");
               throw new Fault(f, "A specified parameter was not correct: " + f.name);
            }
            return Soap.response(method, values, OptionValue[].class);
         }
         case "UpdateOptions":
            inventory.updateOptions((OptionValue[]) Soap.read(args(call, "changedValue"), "OptionValue[]"));
            return Soap.response(method, null, null);
         // Every method not listed in this switch gets a NotImplemented fault, including real
         // vSphere calls such as CurrentTime or CreateContainerView.
         default:
            throw new Fault(new NotImplemented(), "The operation " + method + " is not implemented by the stand-in.");
      }
   }

   private DiagnosticManagerLogDescriptor[] logDescriptors() {
      List<DiagnosticManagerLogDescriptor> result = new ArrayList<DiagnosticManagerLogDescriptor>();
      File[] files = inventory.logDir.listFiles((d, n) -> n.endsWith(".log"));
      java.util.Arrays.sort(files);
      for (File f : files) {
         DiagnosticManagerLogDescriptor d = new DiagnosticManagerLogDescriptor();
         String key = f.getName().substring(0, f.getName().length() - 4);
         d.key = key;
         d.fileName = "/var/log/" + f.getName();
         d.creator = key;
         d.format = "plain";
         d.mimeType = "text/plain";
         Description info = new Description();
         info.label = Character.toUpperCase(key.charAt(0)) + key.substring(1);
         info.summary = key + " log";
         d.info = info;
         result.add(d);
      }
      return result.toArray(new DiagnosticManagerLogDescriptor[result.size()]);
   }

   /** Lines start.. of a log (1-based), at most lines of them; lineEnd is the last line given. */
   private DiagnosticManagerLogHeader browse(String key, int start, int lines) throws Exception {
      File file = new File(inventory.logDir, key + ".log");
      if (!file.isFile()) {
         CannotAccessFile f = new CannotAccessFile();
         throw new Fault(f, "Cannot access log " + key);
      }
      List<String> all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      DiagnosticManagerLogHeader header = new DiagnosticManagerLogHeader();
      int first = Math.max(start, 1);
      int last = Math.min(first + lines - 1, all.size());
      header.lineStart = first;
      header.lineEnd = Math.max(last, Math.min(first - 1, all.size()));
      if (last >= first) {
         header.lineText = all.subList(first - 1, last).toArray(new String[0]);
      }
      return header;
   }

   // ---- property collector ----

   private static boolean typeMatches(String type, Inventory.Mo mo) {
      // The vSphere property collector matches a PropertySpec type against all of its subtypes.
      // Here only two cases go beyond an exact type match: ManagedEntity takes objects flagged
      // entity, and ComputeResource also takes ClusterComputeResource.
      return type.equals(mo.mor.getType()) || "ManagedEntity".equals(type) && mo.entity
               || "ComputeResource".equals(type) && "ClusterComputeResource".equals(mo.mor.getType());
   }

   /** The properties each spec selects, per object, as path -> value. */
   private Map<Inventory.Mo, Map<String, Object>> select(PropertyFilterSpec[] specs) {
      Map<Inventory.Mo, Map<String, Object>> result = new LinkedHashMap<Inventory.Mo, Map<String, Object>>();
      for (PropertyFilterSpec spec : specs) {
         for (ObjectSpec os : spec.objectSet) {
            Inventory.Mo start = inventory.get(os.obj);
            if (start == null) {
               continue;
            }
            List<Inventory.Mo> candidates = new ArrayList<Inventory.Mo>();
            if (!Boolean.TRUE.equals(os.skip)) {
               candidates.add(start);
            }
            // The TraversalSpecs in selectSet are not followed step by step. Any non-empty
            // selectSet adds every object that inventory.below returns for the start object. The
            // vSphere property collector reaches only the objects its traversal specs lead to.
            if (os.selectSet != null && os.selectSet.length > 0) {
               candidates.addAll(inventory.below(start));
            }
            for (Inventory.Mo mo : candidates) {
               for (PropertySpec ps : spec.propSet) {
                  if (!typeMatches(ps.type, mo)) {
                     continue;
                  }
                  Map<String, Object> values = result.computeIfAbsent(mo, k -> new LinkedHashMap<String, Object>());
                  if (Boolean.TRUE.equals(ps.all)) {
                     values.putAll(mo.props);
                  } else if (ps.pathSet != null) {
                     for (String path : ps.pathSet) {
                        values.put(path, inventory.property(mo, path));
                     }
                  }
               }
            }
         }
      }
      return result;
   }

   private ObjectContent[] retrieve(PropertyFilterSpec[] specs) {
      synchronized (inventory) {
         List<ObjectContent> result = new ArrayList<ObjectContent>();
         for (Map.Entry<Inventory.Mo, Map<String, Object>> e : select(specs).entrySet()) {
            ObjectContent oc = new ObjectContent();
            oc.obj = e.getKey().mor;
            List<DynamicProperty> props = new ArrayList<DynamicProperty>();
            for (Map.Entry<String, Object> p : e.getValue().entrySet()) {
               if (p.getValue() != null) {
                  DynamicProperty dp = new DynamicProperty();
                  dp.name = p.getKey();
                  dp.val = p.getValue();
                  props.add(dp);
               }
            }
            oc.propSet = props.toArray(new DynamicProperty[props.size()]);
            result.add(oc);
         }
         return result.toArray(new ObjectContent[result.size()]);
      }
   }

   /** The changes since the last call for this session's filters; waits for one unless maxWaitSeconds is 0. */
   private UpdateSet waitForUpdates(Session session, WaitOptions options) throws Exception {
      Integer maxWait = options == null ? null : options.maxWaitSeconds;
      long deadline = maxWait == null ? Long.MAX_VALUE : System.currentTimeMillis() + maxWait * 1000L;
      synchronized (inventory) {
         while (true) {
            if (session.cancelled) {
               session.cancelled = false;
               throw new Fault(new RequestCanceled(), "The task was canceled by a user.");
            }
            List<PropertyFilterUpdate> updates = new ArrayList<PropertyFilterUpdate>();
            for (Filter filter : session.filters.values()) {
               PropertyFilterUpdate pfu = diff(filter);
               if (pfu != null) {
                  updates.add(pfu);
               }
            }
            if (!updates.isEmpty()) {
               UpdateSet set = new UpdateSet();
               set.version = Long.toString(inventory.changeCount);
               set.filterSet = updates.toArray(new PropertyFilterUpdate[updates.size()]);
               return set;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
               return null;
            }
            inventory.wait(Math.min(left, 60000));
         }
      }
   }

   private PropertyFilterUpdate diff(Filter filter) {
      List<ObjectUpdate> updates = new ArrayList<ObjectUpdate>();
      Map<String, Map<String, String>> now = new HashMap<String, Map<String, String>>();
      for (Map.Entry<Inventory.Mo, Map<String, Object>> e : select(new PropertyFilterSpec[] { filter.spec }).entrySet()) {
         String key = e.getKey().mor.getType() + ":" + e.getKey().mor.getVal();
         Map<String, String> encoded = new LinkedHashMap<String, String>();
         List<PropertyChange> changes = new ArrayList<PropertyChange>();
         Map<String, String> before = filter.reported.get(key);
         for (Map.Entry<String, Object> p : e.getValue().entrySet()) {
            StringBuilder sb = new StringBuilder();
            Soap.write(sb, "v", Object.class, p.getValue());
            encoded.put(p.getKey(), sb.toString());
            if (before == null || !sb.toString().equals(before.get(p.getKey()))) {
               PropertyChange pc = new PropertyChange();
               pc.name = p.getKey();
               pc.op = PropertyChangeOp.assign;
               pc.val = p.getValue();
               changes.add(pc);
            }
         }
         now.put(key, encoded);
         // A leave update is sent only when an object drops out of the selection on a later call.
         // A filter destroyed through DestroyPropertyFilter just stops being diffed and never
         // reports leave.
         if (before == null || !changes.isEmpty()) {
            ObjectUpdate ou = new ObjectUpdate();
            ou.kind = before == null ? ObjectUpdateKind.enter : ObjectUpdateKind.modify;
            ou.obj = e.getKey().mor;
            ou.changeSet = changes.toArray(new PropertyChange[changes.size()]);
            updates.add(ou);
         }
      }
      for (String key : filter.reported.keySet()) {
         if (!now.containsKey(key)) {
            ObjectUpdate ou = new ObjectUpdate();
            ou.kind = ObjectUpdateKind.leave;
            String[] parts = key.split(":", 2);
            ou.obj = new ManagedObjectReference();
            ou.obj.setType(parts[0]);
            ou.obj.setVal(parts[1]);
            updates.add(ou);
         }
      }
      filter.reported.clear();
      filter.reported.putAll(now);
      if (updates.isEmpty()) {
         return null;
      }
      PropertyFilterUpdate pfu = new PropertyFilterUpdate();
      pfu.filter = filter.mor;
      pfu.objectSet = updates.toArray(new ObjectUpdate[updates.size()]);
      return pfu;
   }
}
