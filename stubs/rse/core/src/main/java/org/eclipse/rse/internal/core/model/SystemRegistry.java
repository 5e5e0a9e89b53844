/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.events.ISystemResourceChangeEvent;
import org.eclipse.rse.core.events.ISystemResourceChangeEvents;
import org.eclipse.rse.core.events.ISystemResourceChangeListener;
import org.eclipse.rse.core.events.SystemResourceChangeEvent;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.IPropertySet;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.model.PropertySet;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The connections of the workspace, saved as hosts.xml in the core bundle's state location. The
 * subsystems of a connection come from the subsystem configurations of its system type.
 */
public class SystemRegistry implements ISystemRegistry {
   static final String SUBSYSTEM_POINT = RSECorePlugin.PLUGIN_ID + ".subsystemConfigurations";
   public static final String LOCAL_SYSTEM_TYPE = "org.eclipse.rse.systemtype.local";

   private final List<IHost> hosts = new CopyOnWriteArrayList<IHost>();
   private final List<ISystemResourceChangeListener> listeners = new CopyOnWriteArrayList<ISystemResourceChangeListener>();
   private List<ConfigEntry> configurations;
   private IHost localHost;
   private boolean restoring;

   /** One contribution of the subsystem configurations point; the class is made on first use. */
   private static class ConfigEntry {
      final IConfigurationElement element;
      final List<String> systemTypeIds;
      final int priority;
      ISubSystemConfiguration instance;

      ConfigEntry(IConfigurationElement element) {
         this.element = element;
         String ids = element.getAttribute("systemTypeIds");
         systemTypeIds = ids == null ? new ArrayList<String>() : Arrays.asList(ids.split("\\s*;\\s*"));
         int p = Integer.MAX_VALUE;
         try {
            p = Integer.parseInt(element.getAttribute("priority"));
         } catch (Exception e) {
            // no priority: last
         }
         priority = p;
      }

      boolean appliesTo(String typeId) {
         return systemTypeIds.contains(typeId) || systemTypeIds.contains("*");
      }
   }

   private synchronized List<ConfigEntry> configurations() {
      if (configurations == null) {
         configurations = new ArrayList<ConfigEntry>();
         for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(SUBSYSTEM_POINT)) {
            configurations.add(new ConfigEntry(e));
         }
         configurations.sort(Comparator.comparingInt(c -> c.priority));
      }
      return configurations;
   }

   public ISubSystemConfiguration[] getSubSystemConfigurationsBySystemType(IRSESystemType systemType) {
      List<ISubSystemConfiguration> result = new ArrayList<ISubSystemConfiguration>();
      for (ConfigEntry entry : configurations()) {
         if (systemType != null && entry.appliesTo(systemType.getId())) {
            synchronized (entry) {
               if (entry.instance == null) {
                  try {
                     entry.instance = (ISubSystemConfiguration) entry.element.createExecutableExtension("class");
                  } catch (Exception e) {
                     RSECorePlugin.getDefault().getLog().error("Cannot create subsystem configuration "
                                                               + entry.element.getAttribute("id"), e);
                     continue;
                  }
               }
            }
            result.add(entry.instance);
         }
      }
      return result.toArray(new ISubSystemConfiguration[result.size()]);
   }

   public IHost[] getHosts() {
      return hosts.toArray(new IHost[0]);
   }

   public IHost getLocalHost() {
      return localHost;
   }

   public IHost getHost(String aliasName) {
      for (IHost host : hosts) {
         if (host.getAliasName().equalsIgnoreCase(aliasName)) {
            return host;
         }
      }
      return null;
   }

   /**
    * Takes no profile: this stub keeps every connection in one list, whereas the RSE registry
    * files each connection under a system profile and takes the profile name when one is created.
    */
   public IHost createHost(IRSESystemType systemType, String aliasName, String hostName, String description) throws Exception {
      if (systemType == null) {
         throw new IllegalArgumentException("No system type");
      }
      if (aliasName == null || aliasName.trim().isEmpty()) {
         throw new IllegalArgumentException("The connection name is empty");
      }
      if (getHost(aliasName) != null) {
         throw new IllegalArgumentException("A connection named " + aliasName + " already exists");
      }
      Host host = newHost(systemType, aliasName, hostName, description);
      save();
      fireEvent(new SystemResourceChangeEvent(host, ISystemResourceChangeEvents.EVENT_HOST_ADDED, this));
      return host;
   }

   private Host newHost(IRSESystemType systemType, String aliasName, String hostName, String description) {
      Host host = new Host(this, systemType, aliasName, hostName);
      host.setDescription(description);
      // listed before its subsystems are made, so configurations that look it up find it
      hosts.add(host);
      for (ISubSystemConfiguration config : getSubSystemConfigurationsBySystemType(systemType)) {
         try {
            ISubSystem ss = config.createSubSystem(host);
            if (ss != null) {
               host.addSubSystem(ss);
            }
         } catch (RuntimeException e) {
            RSECorePlugin.getDefault().getLog().error("Cannot create subsystem " + config.getId(), e);
         }
      }
      return host;
   }

   public void deleteHost(IHost host) {
      for (IConnectorService cs : host.getConnectorServices()) {
         try {
            if (cs.isConnected()) {
               cs.disconnect(new NullProgressMonitor());
            }
         } catch (Exception e) {
            // deleted anyway
         }
      }
      if (hosts.remove(host)) {
         save();
         fireEvent(new SystemResourceChangeEvent(host, ISystemResourceChangeEvents.EVENT_HOST_DELETED, this));
      }
   }

   public void disconnectAll() {
      for (IHost host : hosts) {
         for (IConnectorService cs : host.getConnectorServices()) {
            try {
               if (cs.isConnected()) {
                  cs.disconnect(new NullProgressMonitor());
               }
            } catch (Exception e) {
               // shutting down
            }
         }
      }
   }

   public void addSystemResourceChangeListener(ISystemResourceChangeListener listener) {
      listeners.add(listener);
   }

   public void removeSystemResourceChangeListener(ISystemResourceChangeListener listener) {
      listeners.remove(listener);
   }

   public void fireEvent(ISystemResourceChangeEvent event) {
      for (ISystemResourceChangeListener l : listeners) {
         try {
            l.systemResourceChanged(event);
         } catch (RuntimeException e) {
            RSECorePlugin.getDefault().getLog().error("Listener failed", e);
         }
      }
   }

   private File file() {
      return RSECorePlugin.getDefault().getStateLocation().append("hosts.xml").toFile();
   }

   /** Reads the saved connections and makes sure the local connection exists. */
   public void restore() {
      restoring = true;
      try {
         File file = file();
         if (file.isFile()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList nodes = doc.getElementsByTagName("host");
            for (int i = 0; i < nodes.getLength(); i++) {
               Element e = (Element) nodes.item(i);
               IRSESystemType type = RSECorePlugin.getTheCoreRegistry().getSystemTypeById(e.getAttribute("systemType"));
               if (type == null || getHost(e.getAttribute("alias")) != null) {
                  continue;
               }
               Host host = newHost(type, e.getAttribute("alias"), e.getAttribute("hostName"), e.getAttribute("description"));
               if (e.hasAttribute("userId")) {
                  host.setDefaultUserId(e.getAttribute("userId"));
               }
               NodeList sets = e.getElementsByTagName("propertySet");
               for (int j = 0; j < sets.getLength(); j++) {
                  Element se = (Element) sets.item(j);
                  PropertySet set = new PropertySet(se.getAttribute("name"));
                  NodeList props = se.getElementsByTagName("property");
                  for (int k = 0; k < props.getLength(); k++) {
                     Element pe = (Element) props.item(k);
                     set.addProperty(pe.getAttribute("key"), pe.getAttribute("value"));
                  }
                  set.setDirty(false);
                  host.addPropertySet(set);
               }
            }
         }
      } catch (Exception e) {
         RSECorePlugin.getDefault().getLog().error("Cannot read the saved connections", e);
      } finally {
         restoring = false;
      }
      for (IHost host : hosts) {
         if (LOCAL_SYSTEM_TYPE.equals(host.getSystemType().getId())) {
            localHost = host;
         }
      }
      IRSESystemType local = RSECorePlugin.getTheCoreRegistry().getSystemTypeById(LOCAL_SYSTEM_TYPE);
      if (localHost == null && local != null) {
         localHost = newHost(local, "Local", "LOCALHOST", "");
         hosts.remove(localHost);
         hosts.add(0, localHost);
         save();
      }
   }

   /** Writes all connections and marks their property sets clean. */
   public synchronized void save() {
      // Writes one file in the plug-in's state location; the RSE registry instead saves
      // connections per profile through its persistence manager, in a workspace project.
      if (restoring || RSECorePlugin.getDefault() == null) {
         return;
      }
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element root = doc.createElement("hosts");
         doc.appendChild(root);
         for (IHost host : hosts) {
            Element e = doc.createElement("host");
            e.setAttribute("alias", host.getAliasName());
            e.setAttribute("hostName", host.getHostName());
            e.setAttribute("systemType", host.getSystemType().getId());
            e.setAttribute("description", host.getDescription());
            if (host.getDefaultUserId() != null) {
               e.setAttribute("userId", host.getDefaultUserId());
            }
            for (IPropertySet set : host.getPropertySets()) {
               Element se = doc.createElement("propertySet");
               se.setAttribute("name", set.getName());
               for (String key : set.getPropertyKeys()) {
                  Element pe = doc.createElement("property");
                  pe.setAttribute("key", key);
                  pe.setAttribute("value", set.getPropertyValue(key));
                  se.appendChild(pe);
               }
               e.appendChild(se);
               set.setDirty(false);
            }
            root.appendChild(e);
         }
         Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.INDENT, "yes");
         t.transform(new DOMSource(doc), new StreamResult(file()));
      } catch (Exception e) {
         RSECorePlugin.getDefault().getLog().error("Cannot save the connections", e);
      }
   }
}
