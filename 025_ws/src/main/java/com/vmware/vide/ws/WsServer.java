package com.vmware.vide.ws;

import com.vmware.vide.target.api.TargetManagerPlugin;
import com.vmware.vide.ws.api.IServiceComponent;
import com.vmware.vide.ws.api.IWebServiceProvider;
import com.vmware.vide.ws.debug.TraceRequestHandler;
import com.vmware.vide.utils.properties.PropertyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.common.logging.Slf4jLogger;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.ext.RequestHandler;
import org.apache.cxf.jaxrs.lifecycle.ResourceProvider;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jetty.http.ssl.SslContextFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDK target WS server main entry point
 */
public class WsServer implements IApplication, IStopServerListener {

   /** interval to check for shutdown request */
   private static final int TIMER_INTERVAL = 3000; // milliseconds

   // property for enabling tracing
   private static final String TRACE = "trace";

   // property for HTTPS port
   private static final String HTTPS_PORT = "https-port";

   // property to set HTTPS idle time
   private static final String HTTPS_MAX_IDLE = "https-maxidle";

   // property to set keystore location
   private static final String HTTPS_KEYSTORE = "https-keystore";

   // property to set keystore password
   private static final String HTTPS_KEYSTORE_PASSWORD = "https-keystore-password";

   //property to set keystore type
   private static final String HTTPS_KEYSTORE_TYPE = "https-keystore-type";

   //property to set ciphers to excluded
   private static final String EXCLUDE_CIPHERS = "exclude-ciphers";

   /**
    * Default Cipher suites to be excluded from SSL communication
    */
   private static final String DEFAULT_VALUE_EXCLUDE_CIPHERS = 
           "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,SSL_RSA_WITH_DES_CBC_SHA,"+ 
           "SSL_RSA_EXPORT_WITH_RC4_40_MD5,"+                             
           "SSL_DHE_RSA_WITH_DES_CBC_SHA,SSL_DHE_DSS_WITH_DES_CBC_SHA,"+  
           "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,"+                      
           "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA," +                     
           "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,"+                          
           "SSL_RSA_WITH_3DES_EDE_CBC_SHA,"+                              
           "SSL_RSA_WITH_RC4_128_SHA,SSL_RSA_WITH_RC4_128_MD5,"+          
           "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA,"+                          
           "TLS_RSA_WITH_3DES_EDE_CBC_SHA,"+
           "TLS_RSA_WITH_RC4_128_SHA,TLS_RSA_WITH_RC4_128_MD5,"+ 
           "DHE_RSA_AES256_SHA,EDH_RSA_DES_CBC3_SHA,DHE_RSA_AES128_SHA,"+
           "DHE_DSS_AES256_SHA,EDH_DSS_DES_CBC3_SHA,DHE_DSS_AES128_SHA";
   
   private static final Logger logger = LoggerFactory.getLogger(WsServer.class);

   /** stop server flag */
   private volatile boolean stopServer;
   
   /**
    * This only sets the flag. The wait loop in start notices it within one TIMER_INTERVAL (up to 3
    * s) and then tears everything down.
    */
   @Override
   public void onStop() {
      stopServer = true;
   }

   /**
    * Blocks until onStop is called. Every setup failure returns EXIT_ERR before the admin listener
    * thread is started.
    */
   @SuppressWarnings("unchecked")
   @Override
   public Object start(IApplicationContext context) {
      // Cleared so that a stop from an earlier run does not end this run at once.
      stopServer = false;

      // route cxf (and jetty) logging to slf4j
      LogUtils.setLoggerClass(Slf4jLogger.class);

      // CXF finds its JAX-RS runtime and providers through the context class loader; Jetty's
      // request threads inherit it from this thread
      Thread.currentThread().setContextClassLoader(JAXRSServerFactoryBean.class.getClassLoader());
      
      // ensure tmp directory exists since jetty needs it
      String temp = System.getProperty(WsServerConsts.TEMP_KEY);
      // When the property is unset, no directory check is made.
      if (temp != null) {
         File tempDir = new File(temp);
         if (!tempDir.exists()) {
            if (!tempDir.mkdirs()) {
               logger.error("Unable to create directory {}", tempDir.getAbsolutePath());
               return WsServerConsts.EXIT_ERR;
            }
         }
      }
      
      // retrieve config file name if specified
      String config = System.getProperty(WsServerConsts.CONFIG_KEY);
      
      // initialize property manager
      PropertyManager manager = PropertyManager.getInstance();
      // A null file is passed when no config property is given.
      manager.init(config != null ? new File(config) : null);

      // read port for admin shutdown
      int adminPort = manager.getInt(WsServerConsts.ADMIN_PORT,
            WsServerConsts.DEFAULT_ADMIN_PORT);

      // initialize target map manager
      try {
         // A failure here aborts startup before any extension is loaded.
         TargetManagerPlugin.getDefault().getTargetManager().init();
      } catch (Exception e) {
         logger.error("Unable to initialize target manager", e);
         return WsServerConsts.EXIT_ERR;
      }

      // build resource list from extension point 'provider'
      List<ResourceProvider> providers = new ArrayList<ResourceProvider>();
      // The providers are also kept apart from the REST list, because their web app contexts are
      // built only once Jetty exists.
      List<IWebServiceProvider> wsProviders = new ArrayList<IWebServiceProvider>();
      String id = WsPlugin.getDefault().getBundle().getSymbolicName();
      IExtensionRegistry registry = Platform.getExtensionRegistry();
      IExtensionPoint point = registry.getExtensionPoint(id, "provider");
      if (point != null) {
         for (IExtension extension : point.getExtensions()) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
               // A provider that fails to load, cast or init aborts the whole startup. A
               // ClassCastException is caught here as well.
               try {
                  // create instance and add to list
                  Object obj = element.createExecutableExtension("class");
                  wsProviders.add((IWebServiceProvider)obj);
                  
                  // pass in global properties
                  ((IWebServiceProvider)obj).init();
                  
                  // add to rest providers list - must wrap in singleton provider clas
                  providers.add(new SingletonResourceProvider(obj));
               } catch (Exception e) {
                  logger.error("Unable to load provider extension from {}", element.getNamespaceIdentifier(), e);
                  return WsServerConsts.EXIT_ERR;
               }
            }
         }
      }
      
      // build pre-process request list from extension point 'preprocessor'
      List<RequestHandler> preprocessors = new ArrayList<RequestHandler>();
      // The same registry and bundle id are reused for each extension point.
      point = registry.getExtensionPoint(id, "preprocessor");
      if (point != null) {
         for (IExtension extension : point.getExtensions()) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
               try {
                  // create instance and add to list
                  Object obj = element.createExecutableExtension("class");
                  preprocessors.add((RequestHandler)obj);
               } catch (Exception e) {
                  logger.error("Unable to load request pre-processors from {}", element.getNamespaceIdentifier(), e);
                  return WsServerConsts.EXIT_ERR;
               }
            }
         }
      }
      
      // build service component list from extension point 'service'
      List<IServiceComponent> services = new ArrayList<IServiceComponent>();
      point = registry.getExtensionPoint(id, "service");
      if (point != null) {
         for (IExtension extension : point.getExtensions()) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
               try {
                  // create instance and add to list
                  Object obj = element.createExecutableExtension("class");
                  // Services start in registry order, one at a time, and are stopped later in the
                  // same order.
                  // start component
                  ((IServiceComponent)obj).start();
                  
                  services.add((IServiceComponent)obj);
               } catch (Exception e) {
                  logger.error("Unable to load service component from {}", element.getNamespaceIdentifier(), e);
                  stopServices(services);
                  return WsServerConsts.EXIT_ERR;
               }
            }
         }
      }
      
      // check if trace is requested - add to first in preprocess list
      boolean trace = Boolean.valueOf(manager.getString(TRACE, "false"));
      if (trace) {
         logger.info("Loading trace preprocessor");
         // Index 0 puts tracing ahead of all extension preprocessors.
         preprocessors.add(0, new TraceRequestHandler());
      }
      
      // create cxf rest service factory
      JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
      factory.setResourceProviders(providers);
      // With no preprocessors, the factory's own provider defaults are left untouched.
      if (!preprocessors.isEmpty()) {
         factory.setProviders(preprocessors);
      }
      
      // bind to all interfaces
      factory.setAddress(String.format("http://0.0.0.0:%d/", adminPort));
      
      Server server;
      org.eclipse.jetty.server.Server jetty;
      try {
         // retrieve cxf server instance
         server = factory.create();
         
         // grab jetty handler
         JettyHTTPDestination destination = (JettyHTTPDestination)server.getDestination();
         // These casts assume CXF's Jetty HTTP transport. A mismatch still throws out of start,
         // once the started services are stopped.
         JettyHTTPServerEngine engine = (JettyHTTPServerEngine)destination.getEngine();
         jetty = engine.getServer();
      } catch (RuntimeException e) {
         stopServices(services);
         throw e;
      }
      
      // The plain HTTP connector CXF created on adminPort is removed below. After that, the
      // services are reachable only through the HTTPS connector added here.
      try {
         // stop jetty to add context handlers
         jetty.stop();
         
         // load and create static web apps as specified by web service providers
         List<WebAppContext> contexts = new ArrayList<WebAppContext>();
         for (IWebServiceProvider provider : wsProviders) {
            String contextPath = provider.getContextPath();
            String warBase = provider.getWarBase();
            // Providers returning null for either value serve REST resources only.
            if (contextPath != null && warBase != null) {
               WebAppContext webApp = new WebAppContext();
               webApp.setServer(jetty);
               webApp.setContextPath(contextPath);
               webApp.setWar(warBase);
               contexts.add(webApp);
            }
         }
         
         // retrieve contexts for webs apps
         Handler handler = jetty.getHandler();
         // This assumes CXF installed a ContextHandlerCollection. Any other handler type ends in
         // EXIT_ERR.
         ContextHandlerCollection handlerCollection = (ContextHandlerCollection)handler;
         for (WebAppContext app : contexts) {
            handlerCollection.addHandler(app);
         }
         
         // reset jetty context handlers
         jetty.setHandler(handlerCollection);
         
         // remove existing connectors
         for (Connector c : jetty.getConnectors()) {
            jetty.removeConnector(c);
         }
         
         // create ssl/tls connector
         SslSocketConnector connector = new SslSocketConnector();
         // Defaults: port 12443, idle time 30000 ms (30 s), and a request header limit of 64*1024
         // = 65536 bytes.
         SslContextFactory sslContext = connector.getSslContextFactory();
         
         // configure ports
         connector.setPort(manager.getInt(HTTPS_PORT, 12443));
         
         // timeouts
         connector.setMaxIdleTime(manager.getInt(HTTPS_MAX_IDLE, 30000));
         
         // buffers
         connector.setRequestHeaderSize(64*1024);
         
         // configure keystore and ciphers
         sslContext.setKeyStoreType(manager.getString(HTTPS_KEYSTORE_TYPE, "jks"));
         sslContext.setKeyStore(manager.getString(
               HTTPS_KEYSTORE, "/opt/vmware/vide/keystore"));
         sslContext.setKeyStorePassword(manager.getString(
               HTTPS_KEYSTORE_PASSWORD, "<keystore-password>"));
         // Example: "A, B ,C" becomes "A,B,C" and then {"A","B","C"}. Spaces inside a name are
         // removed too.
         String excludeCiphers = manager.getString(
               EXCLUDE_CIPHERS, DEFAULT_VALUE_EXCLUDE_CIPHERS);
         //Strip the spaces in the list
         excludeCiphers = excludeCiphers.replaceAll("\\s+", "");
         //Get an array where each member represent a cipher
         String[] arrayCiphers = excludeCiphers.split(",");
         //Exclude the unwanted Cipher suites to get only secured ones.
         sslContext.setExcludeCipherSuites(arrayCiphers);
         
         // Added while Jetty is stopped, so it starts together with the server below.
         jetty.addConnector(connector);
         
         // restart jetty
         jetty.start();
      } catch (Exception e) {
         logger.error("Unable to initialize web server", e);
         stopServices(services);
         return WsServerConsts.EXIT_ERR;
      }
      
      // start new thread to listen for admin commands
      WsServerAdminRunnable admin = new WsServerAdminRunnable(adminPort, this);
      new Thread(admin).start();

      // wait for server shutdown notice
      while (!stopServer) {
         // Interruption is ignored; only the stop flag ends this loop.
         try {
            Thread.sleep(TIMER_INTERVAL);
         } catch (InterruptedException e) {
         }
      }

      // stop jetty server
      try {
         // join waits for Jetty's threads to finish before the services are stopped.
         jetty.stop();
         jetty.join();
      } catch (Exception e) {
        logger.error("Error stopping web server", e);
      }
      
      // stop all services
      for (IServiceComponent service : services) {
         // One failing service does not prevent the rest from being stopped.
         try {
            service.stop();
         } catch (Exception e) {
            logger.error("Error stopping service component", e);
         }
      }
      
      // stop shutdown listener thread
      admin.stop();
      
      // we are done!
      return IApplication.EXIT_OK;
   }

   private void stopServices(List<IServiceComponent> services) {
      for (IServiceComponent service : services) {
         try {
            service.stop();
         } catch (Exception e) {
            logger.error("Error stopping service component", e);
         }
      }
   }

   /**
    * Left empty; shutdown happens only when onStop ends the wait loop in start.
    */
   @Override
   public void stop() {
   }

}
