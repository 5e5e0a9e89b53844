/*
 * Acts as the plug-in activator. Eclipse constructs it, which records it as the shared instance,
 * and then calls start. start loads the workspace trust store into system properties when the file
 * exists, registers adapter factories, creates and initializes the target manager, opens a
 * proxy-service tracker and disables the ssh system type. stop closes the tracker, cleans up the
 * manager and clears the shared instance, and the static helpers that go through getDefault depend
 * on that shared instance. The trust store file sits in the plug-in's state location and is read
 * both at startup and by createCertificateUtil, which discards an unreadable file and retries
 * without one.
 */
package com.vmware.vide.rse;

import com.vmware.vide.rse.api.impl.TargetManager;
import com.vmware.vide.rse.model.ClusterElement;
import com.vmware.vide.rse.model.DataCenterElement;
import com.vmware.vide.rse.model.DataStoreElement;
import com.vmware.vide.rse.model.FolderElement;
import com.vmware.vide.rse.model.HBAElement;
import com.vmware.vide.rse.model.HostSystemElement;
import com.vmware.vide.rse.model.LunElement;
import com.vmware.vide.rse.model.PNicElement;
import com.vmware.vide.rse.model.PortGroupElement;
import com.vmware.vide.rse.model.ResourcesAdapterFactory;
import com.vmware.vide.rse.model.VSwitchElement;
import com.vmware.vide.rse.model.VirtualMachineElement;
import com.vmware.vide.rse.subsystems.ResourcesSubSystemConfiguration;
import com.vmware.vide.rse.subsystems.ResourcesSubSystemConfigurationAdapterFactory;
import com.vmware.vide.rse.util.CertificateUtil;
import com.vmware.vide.target.api.ITargetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.RSEPreferencesManager;
import org.eclipse.rse.ui.SystemBasePlugin;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle
 */
public class VIDERSEPlugin extends SystemBasePlugin {
   private static final Logger logger = LoggerFactory
         .getLogger(VIDERSEPlugin.class);
   // The plug-in ID
   public static final String PLUGIN_ID = "com.vmware.vide.rse";

   // Property sheet name
   public static final String ESX_PROPERTY_NAME = "ESX Properties";

   // The RSE Connection Type IDs
   public static final String SYSTEMTYPE_ESX_ID = "vide.rse.systemtype.esx";
   /**
    * start disables this system type by repeating the same literal id rather than referring to
    * this constant.
    */
   public static final String SYSTEMTYPE_VMSSH_ID = "vide.rse.systemtype.ssh";
   public static final String SYSTEMTYPE_VC_ID = "vide.rse.systemtype.vc";
   public static final String SYSTEMTYPE_VCVA_ID = "vide.rse.systemtype.vcva";

   // The shared instance
   private static VIDERSEPlugin plugin;

   // ICONS USED BY THE VIDERESource PLUGIN
   public static final String ICON_ID_POWERON = "action_poweron"; //$NON-NLS-1$
   public static final String ICON_ID_POWEROFF = "action_poweroff"; //$NON-NLS-1$
   public static final String ICON_ID_SUSPEND = "action_suspend4"; //$NON-NLS-1$
   public static final String ICON_ID_RESET = "action_reset"; //$NON-NLS-1$
   public static final String ICON_ID_CONSOLE = "action_console"; //$NON-NLS-1$
   public static final String ICON_ID_CONFIGURE = "action_configure"; //$NON-NLS-1$
   // Power states for nodes
   public static final String ICON_ID_POWER_STATE_ON = "status_poweredon"; //$NON-NLS-1$
   public static final String ICON_ID_POWER_STATE_OFF = "status_poweredoff"; //$NON-NLS-1$
   public static final String ICON_ID_POWER_STATE_SUSPENDED = "status_suspended"; //$NON-NLS-1$
//filter icons
   public static final String ICON_ID_VMLIST_FILTER = "vm_list_filter"; //$NON-NLS-1$
   public static final String ICON_ID_LUNLIST_FILTER = "lun_list_filter"; //$NON-NLS-1$
   public static final String ICON_ID_VSLIST_FILTER = "vs_list_filter"; //$NON-NLS-1$
   public static final String ICON_ID_HBALIST_FILTER = "hba_list_filter"; //$NON-NLS-1$
   public static final String ICON_ID_NICLIST_FILTER = "nic_list_filter"; //$NON-NLS-1$
//vc icons
   public static final String ICON_ID_FOLDER = "folder";
   public static final String ICON_ID_FOLDER_OPEN = "folder-open";
   
   public static final String ICON_ID_DATACENTER = "datacenter";
   public static final String ICON_ID_CLUSTER = "cluster";
   public static final String ICON_ID_HOST = "host";
   public static final String ICON_ID_HOST_X = "host-x";
   public static final String ICON_ID_HOST_RED = "host-red";
   
   // Activities area
   public static final String RSE_BEACON_ID = "rse";
   public static final String RSE_BEACON_ACTIVITY_NEW_CONNECTION = "NewConnection";
   public static final String RSE_BEACON_ACTIVITY_OPEN_CONNECTION = "OpenConnection";
   public static final String RSE_BEACON_ACTIVITY_SYSLOG_MONITOR = "SyslogMonitor";
   public static final String RSE_BEACON_ACTIVITY_INSTALL_PACKAGE = "InstallPackage";
   public static final String RSE_BEACON_ACTIVITY_REMOTE_DISPLAY = "RemoteDisplay";

   public static final String RSE_BEACON_ACTIVITY_EXPAND_ESX_OBJECT_TYPE = "OpenESXObjectType";
   public static final String RSE_BEACON_ACTIVITY_ESX_ACTION = "ESXVmAction";

   /**
    * File name of the trust store kept in this plug-in's state location;
    * getWorkbenchTrustStoreFile appends it to that directory.
    */
   public static final String RSE_WORKSPACE_TRUST_STORE_FILENAME = "workbench-cacerts.jks";
   /**
    * The same passphrase is used when initTrustStore sets the trust store properties and when
    * createCertificateUtil opens the file.
    */
   public static final String RSE_WORKSPACE_TRUST_STORE_PASSPHRASE = "changeit";
	
   public static final String ICON_ID_MARKLOG = "action_marklog"; //$NON-NLS-1$
   
   /**
    * Assigned and opened in start and closed in stop; before start it is null, so getProxyService
    * returns null.
    */
   private ServiceTracker tracker;
   /**
    * Created and initialized in start, then cleaned up and set back to null in stop.
    */
   private ITargetManager targetManager;

   /**
    * The constructor
    */
   public VIDERSEPlugin() {
      super();
      // Recorded before start runs, so getDefault already works during start; initTrustStore
      // depends on this through getWorkbenchTrustStoreFile.
      plugin = this;
   }

   /*
    * (non-Javadoc)
    * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.
    * BundleContext )
    */
   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);

      // Runs before the target manager is created below, so when the file exists the trust store
      // properties are already set by the time that manager initializes.
      initTrustStore();
      
      IAdapterManager manager = Platform.getAdapterManager();
      ResourcesSubSystemConfigurationAdapterFactory sscaFactory = new ResourcesSubSystemConfigurationAdapterFactory();
      // Lets the platform adapt ResourcesSubSystemConfiguration objects through this factory.
      manager.registerAdapters(sscaFactory, ResourcesSubSystemConfiguration.class);

      // One factory instance serves all eleven element classes registered below; an element class
      // left off this list gets no adapters from it.
      ResourcesAdapterFactory raFactory = new ResourcesAdapterFactory();
      manager.registerAdapters(raFactory, VirtualMachineElement.class);
      manager.registerAdapters(raFactory, LunElement.class);
      manager.registerAdapters(raFactory, HBAElement.class);
      manager.registerAdapters(raFactory, DataStoreElement.class);
      manager.registerAdapters(raFactory, VSwitchElement.class);
      manager.registerAdapters(raFactory, PNicElement.class);
      manager.registerAdapters(raFactory, PortGroupElement.class);
      manager.registerAdapters(raFactory, ClusterElement.class);
      manager.registerAdapters(raFactory, DataCenterElement.class);
      manager.registerAdapters(raFactory, FolderElement.class);
      manager.registerAdapters(raFactory, HostSystemElement.class);

      targetManager = new TargetManager();
      // init must follow construction; stop pairs it with cleanup.
      targetManager.init();
      
      // Tracks IProxyService by class name with no customizer; getProxyService reads whatever
      // service the tracker currently holds.
      tracker = new ServiceTracker(context, IProxyService.class.getName(), null);
      tracker.open();

      // Looks the ssh system type up by its literal id and turns it off in RSE preferences on
      // every start.
      IRSESystemType type = RSECorePlugin.getTheCoreRegistry().getSystemTypeById("vide.rse.systemtype.ssh");           
      RSEPreferencesManager.setIsSystemTypeEnabled(type, false);
   }

   /*
    * (non-Javadoc)
    * @see
    * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext
    * )
    */
   @Override
   public void stop(BundleContext context) throws Exception {
      // The null checks cover a stop that follows a start which threw before these fields were
      // assigned.
      if (tracker != null) {
         tracker.close();
      }
      
      if (targetManager != null) {
         targetManager.cleanup();
         // Cleared so that getTargetManager returns null after stop instead of a manager that has
         // already been cleaned up.
         targetManager = null;
      }
      
      // After this, getDefault returns null, and getTheTargetManager or getWorkbenchTrustStoreFile
      // would throw NullPointerException.
      plugin = null;
      super.stop(context);
   }

   /**
    * Returns the shared instance
    * 
    * @return the shared instance
    */
   public static VIDERSEPlugin getDefault() {
      // Null before construction and after stop.
      return plugin;
   }

   public static ITargetManager getTheTargetManager() {
      // Dereferences the shared instance without a check, so it works only while the plug-in is
      // active.
      return getDefault().getTargetManager();
   }
   
   public ITargetManager getTargetManager() {
      return targetManager;
   }
   
   public IProxyService getProxyService() {
      if (tracker != null) {
         // ServiceTracker returns null here when no proxy service is registered.
         return (IProxyService) tracker.getService();
      } else {
         return null;
      }
   }

   @Override
   protected void initializeImageRegistry() {
      // Each file name below is concatenated directly onto this prefix.
      String pluginURL = getIconPath();

      // action icons
      putImageInRegistry(ICON_ID_POWERON, pluginURL + "vm-poweron.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_POWEROFF, pluginURL + "vm-poweroff.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_SUSPEND, pluginURL + "vm-suspend.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_RESET, pluginURL + "vm-reset.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_CONSOLE, pluginURL + "physical_computer.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_CONFIGURE, pluginURL + "ConfigureVM.png"); //$NON-NLS-1$
      
      // filter icons
      putImageInRegistry(ICON_ID_VMLIST_FILTER, pluginURL + "main-inventory.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_LUNLIST_FILTER, pluginURL + "datastore.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_VSLIST_FILTER, pluginURL + "network.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_HBALIST_FILTER, pluginURL + "scsi.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_NICLIST_FILTER, pluginURL + "network_adapter.png"); //$NON-NLS-1$
      
      // type icons
      putImageInRegistry(ICON_ID_POWER_STATE_ON, pluginURL + "virtualMachine-poweredOn.png"); //$NON-NLS-1$
      // The powered-off state uses the plain virtual machine image.
      putImageInRegistry(ICON_ID_POWER_STATE_OFF, pluginURL + "virtualMachine.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_POWER_STATE_SUSPENDED, pluginURL + "virtualMachine-suspended.png"); //$NON-NLS-1$

      // VC icons
      putImageInRegistry(ICON_ID_FOLDER, pluginURL + "folder.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_FOLDER_OPEN, pluginURL + "folder-open.png"); //$NON-NLS-1$

      putImageInRegistry(ICON_ID_DATACENTER, pluginURL + "datacenter.png"); //$NON-NLS-1$
      // Clusters are shown with the compute-resource image.
      putImageInRegistry(ICON_ID_CLUSTER, pluginURL + "compute-resource.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_HOST, pluginURL + "host.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_HOST_X, pluginURL + "host-x.png"); //$NON-NLS-1$
      putImageInRegistry(ICON_ID_HOST_RED, pluginURL + "host-red.png"); //$NON-NLS-1$
      
      // action icons
      putImageInRegistry(ICON_ID_MARKLOG, pluginURL +"label.png");
   }

   /**
    * Each row must hold at least three entries, in the order id, display name, description, and a
    * shorter row throws ArrayIndexOutOfBoundsException. For example, {{"name","Name","VM name"}}
    * yields one descriptor with id name, label Name and description VM name. An empty outer array
    * yields an empty result.
    */
   public IPropertyDescriptor[] createPropertyDescripters(String[][] propertySets) {
      List<PropertyDescriptor> propertyDescs = new ArrayList<PropertyDescriptor>(); 
      for (int i = 0; i < propertySets.length; i++) {
         PropertyDescriptor pd = new PropertyDescriptor(propertySets[i][0], propertySets[i][1]);  
         pd.setDescription(propertySets[i][2]);

         propertyDescs.add(pd);
      }
      
      // Copies the list into an array of exactly its size, keeping the input row order.
      return propertyDescs.toArray(new PropertyDescriptor[propertyDescs.size()]);
   }
   
   public String getHelpPluginId() {
      return "com.vmware.vide.core.help";
   }

   /**
    * Returns the path whether or not the file exists; callers check isFile themselves.
    */
   public static File getWorkbenchTrustStoreFile() {
      IPath stateLocationPath = getDefault().getStateLocation();
      IPath cacertsPath = stateLocationPath.append(RSE_WORKSPACE_TRUST_STORE_FILENAME);
      return cacertsPath.toFile();
   }

   protected void initTrustStore() {
      File cacertsFile = getWorkbenchTrustStoreFile();
      // isFile is false both when the file is missing and when the path is a directory. In either
      // case only a log line is written, and the trust store properties are left as they were.
      if (cacertsFile.isFile()) {
         // The absolute path keeps the property independent of the process working directory.
         CertificateUtil.setTrustStoreSystemProperties(cacertsFile.getAbsolutePath(), RSE_WORKSPACE_TRUST_STORE_PASSPHRASE);
      } else {
         logger.info("Workbench local trust store file '{}' does NOT exist.  Skipping load.", cacertsFile.getAbsolutePath());
      }
   }

   /**
    * Builds a CertificateUtil over the workspace trust store. If that throws, any existing file is
    * deleted and construction is retried with no file, so only a failure of the retry reaches the
    * caller.
    */
   public CertificateUtil createCertificateUtil() throws Exception {
      File workspaceTrustStoreFile = VIDERSEPlugin.getWorkbenchTrustStoreFile();
      CertificateUtil cu = null;
      try {
         cu = new CertificateUtil(workspaceTrustStoreFile, RSE_WORKSPACE_TRUST_STORE_PASSPHRASE);
      } catch (Exception e) {
//         We do NOT ever want to fail initializing the CertificateUtil class critical because of
//         a problem reading the workspace-local trust store file (e.g., because the old file
//         is an old format, or is corrupted, etc).   Just delete the file, so that it will be
//         recreated automatically the next time a certificate is accepted by the user.
         logger.error("Exception trying to read workspace trust store file '" + workspaceTrustStoreFile.getAbsolutePath() + "'.", e);
         // Only a plain file is deleted; a missing path needs nothing, and the boolean result of
         // delete is ignored.
         if (workspaceTrustStoreFile.isFile()) {
           workspaceTrustStoreFile.delete();
         }
         
         // The retry passes null in place of the file, and an exception thrown here is not caught
         // and propagates out of this method.
         cu = new CertificateUtil(null, RSE_WORKSPACE_TRUST_STORE_PASSPHRASE);
      }
 
      return (cu);
   }

}
