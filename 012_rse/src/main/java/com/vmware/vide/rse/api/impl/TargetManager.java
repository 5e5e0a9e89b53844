/*
 * Maps each RSE connection (IHost) to a Target, built lazily by TargetFactory and cached in a map
 * guarded by this manager's lock. init reads the contributed target types at once, then a system
 * job waits for RSE, registers this manager as a resource change listener through registry() and
 * tells the init listeners. From then on, hosts added or deleted in RSE become target list events
 * for the target listeners. Creating and removing targets goes through the RSE registry, and every
 * path that needs a Target calls target(), so one host yields one cached Target.
 */
package com.vmware.vide.rse.api.impl;

import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.rse.connector.vIDESshConnectorServiceManager;
import com.vmware.vide.target.api.ICommandOutputListener;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetChangedEvent;
import com.vmware.vide.target.api.ITargetListener;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.ITargetManagerInitListener;
import com.vmware.vide.target.api.ITargetManagerProvider;
import com.vmware.vide.target.api.TargetType;
import com.vmware.vide.target.api.TargetTypeRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.events.ISystemResourceChangeEvent;
import org.eclipse.rse.core.events.ISystemResourceChangeEvents;
import org.eclipse.rse.core.events.ISystemResourceChangeListener;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.ui.wizards.newconnection.RSEDefaultNewConnectionWizard;
import org.eclipse.rse.ui.wizards.newconnection.RSEMainNewConnectionWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The workbench target manager: one target per RSE connection (the local one aside). It is the
 * non-headless provider of the target API; the plug-in's instance is the one handed out.
 */
public class TargetManager implements ITargetManager, ITargetManagerProvider, ISystemResourceChangeListener {
   private static final Logger logger = LoggerFactory.getLogger(TargetManager.class);

   /**
    * Filled once by init from the extensions; every type lookup below reads it, so lookups made
    * before init find nothing.
    */
   private final TargetTypeRegistry typeRegistry = new TargetTypeRegistry();
   /**
    * A plain HashMap, so each read and write holds the lock on this manager: target() is
    * synchronized and the removal in systemResourceChanged synchronizes on this.
    */
   private final Map<IHost, Target> targets = new HashMap<IHost, Target>();
   /**
    * Copy-on-write, so listeners may be added or removed while an event loop walks the list
    * without a ConcurrentModificationException.
    */
   private final List<ITargetListener> targetListeners = new CopyOnWriteArrayList<ITargetListener>();
   /**
    * Walked on the init job's thread while callers may still add or remove listeners, hence
    * copy-on-write.
    */
   private final List<ITargetManagerInitListener> initListeners = new CopyOnWriteArrayList<ITargetManagerInitListener>();
   /**
    * Volatile because the init job's thread sets it and isInitialized reads it from other threads.
    */
   private volatile boolean initialized;
   /**
    * True once this manager is registered on the RSE registry; it keeps registry() from adding the
    * listener twice.
    */
   private boolean listening;
   private boolean bypassKeyCheck;

   /**
    * As the provider contributed in plugin.xml: the plug-in's own manager.
    */
   public ITargetManager getTargetManager() {
      // Returns the plug-in's instance, which need not be the object this method is called on.
      return VIDERSEPlugin.getTheTargetManager();
   }

   /**
    * Reads the target types contributed to the target API at once; the RSE connections are awaited
    * in a job, which then tells the init listeners.
    */
   public void init() throws Exception {
      // Done before scheduling, so getTargetTypes and createTarget can look up types before RSE
      // has finished starting.
      typeRegistry.rebuildTargetList(TargetTypeRegistry.getTargetsFromExtensions());
      Job job = new Job("Initializing targets") {
         @Override
         protected IStatus run(IProgressMonitor monitor) {
            try {
               // Blocks only the job's thread until RSE has restored its connections; registry()
               // then starts the listening.
               RSECorePlugin.waitForInitCompletion();
               registry();
            } catch (Exception e) {
               logger.error("RSE initialization failed", e);
            }
            // Set after the try, so initialized becomes true and the listeners hear INIT_PHASE_ALL
            // even when waiting or registering threw; that error is only logged.
            initialized = true;
            for (ITargetManagerInitListener l : initListeners) {
               l.phaseComplete(ITargetManagerInitListener.INIT_PHASE_ALL);
            }
            return Status.OK_STATUS;
         }
      };
      // A system job is not shown in the progress views.
      job.setSystem(true);
      job.schedule();
   }

   public void cleanup() {
      // Removes the listener only if it was added; clearing the flag lets a later registry() call
      // register again.
      if (listening) {
         RSECorePlugin.getTheSystemRegistry().removeSystemResourceChangeListener(this);
         listening = false;
      }
   }

   /**
    * The RSE registry; this manager listens to it from the first use on.
    */
   private synchronized ISystemRegistry registry() {
      ISystemRegistry registry = RSECorePlugin.getTheSystemRegistry();
      // The first call from any method registers the listener; the lock keeps two threads from
      // both adding it.
      if (!listening) {
         registry.addSystemResourceChangeListener(this);
         listening = true;
      }
      return registry;
   }

   public String getId() {
      return "workspace";
   }

   public boolean isInitialized() {
      return initialized;
   }

   public void addInitListener(ITargetManagerInitListener listener) {
      initListeners.add(listener);
   }

   public void removeInitListener(ITargetManagerInitListener listener) {
      initListeners.remove(listener);
   }

   public List<TargetType> getTargetTypes() {
      return typeRegistry.getAvailableTargetTypes();
   }

   public TargetType lookupTargetTypeByRseSystemType(String systemTypeId) {
      return typeRegistry.lookupTargetTypeByRseSystemType(systemTypeId);
   }

   private synchronized Target target(IHost host) {
      Target target = targets.get(host);
      if (target == null) {
         // A null from the factory is not cached, so the next call for the same host asks the
         // factory again.
         target = TargetFactory.createTarget(this, host);
         if (target != null) {
            targets.put(host, target);
         }
      }
      return target;
   }

   public ITarget[] getTargets() {
      ISystemRegistry registry = registry();
      List<ITarget> result = new ArrayList<ITarget>();
      for (IHost host : registry.getHosts()) {
         // The local host is skipped here and appended after the loop.
         if (host != registry.getLocalHost()) {
            Target target = target(host);
            if (target != null) {
               result.add(target);
            }
         }
      }
      // the local host ("localhost" type, which the log browser offers) comes last, so that a
      // search by host name finds a remote target first
      Target local = registry.getLocalHost() == null ? null : target(registry.getLocalHost());
      if (local != null) {
         result.add(local);
      }
      return result.toArray(new ITarget[result.size()]);
   }

   /**
    * Callers pass the type first, then the connection name and the host name (the order every
    * caller uses). An existing connection of that name is returned as it is.
    */
   public ITarget createTarget(String type, String name, String hostName) {
      // An existing connection of this name wins even when its type or host name differ from the
      // arguments.
      ITarget existing = findTarget(name);
      if (existing != null) {
         return existing;
      }
      TargetType targetType = typeRegistry.lookupTargetTypeById(type);
      // For example, a type id that is not registered, or a type without an RSE system type, falls
      // back to the RSE SSH system type.
      String systemTypeId = targetType == null || targetType.getRseSystemTypeId() == null
               ? "org.eclipse.rse.systemtype.ssh" : targetType.getRseSystemTypeId();
      IRSESystemType systemType = RSECorePlugin.getTheCoreRegistry().getSystemTypeById(systemTypeId);
      try {
         // The new host's Target goes through target(), so a host-added event for the same host
         // reuses this cached object; any failure is logged and gives null.
         return target(registry().createHost(systemType, name, hostName, ""));
      } catch (Exception e) {
         logger.error("Cannot create target " + name, e);
         return null;
      }
   }

   public void removeTarget(ITarget target) {
      if (target instanceof Target) {
         // Only Targets of this manager carry an IHost; the cached entry is dropped in
         // systemResourceChanged on the host-deleted event, not here.
         registry().deleteHost(((Target) target).getHost());
      }
   }

   public ITarget findTarget(String name) {
      // A null name gives null without touching the registry.
      IHost host = name == null ? null : registry().getHost(name);
      return host == null ? null : target(host);
   }

   @Deprecated
   public int executeCommand(ITarget target, String command, ICommandOutputListener outputListener) throws Exception {
      return target.executeCommand(command, outputListener, null);
   }

   @Deprecated
   public int executeCommand(ITarget target, String command, ICommandOutputListener outputListener,
                             IProgressMonitor monitor) throws Exception {
      return target.executeCommand(command, outputListener, monitor);
   }

   @Deprecated
   public void executeCommandAsync(ITarget target, String command, ICommandOutputListener listener) throws Exception {
      target.executeCommandAsync(command, listener);
   }

   public void addTargetListener(ITargetListener targetListener) {
      // Makes sure this manager listens to RSE before the listener is added, or it would get no
      // events while nothing else had called registry().
      registry();
      targetListeners.add(targetListener);
   }

   public void removeTargetListener(ITargetListener targetListener) {
      targetListeners.remove(targetListener);
   }

   /**
    * Opens the RSE new connection wizard; returns the target of the new connection, or null.
    */
   public ITarget openNewConnectionWizard() {
      // One-element array because the anonymous Runnable cannot assign a local; syncExec blocks
      // until run returns, so the value is there when read below.
      final IHost[] created = new IHost[1];
      Display display = PlatformUI.getWorkbench().getDisplay();
      display.syncExec(new Runnable() {
         public void run() {
            RSEMainNewConnectionWizard wizard = new RSEMainNewConnectionWizard();
            wizard.init(PlatformUI.getWorkbench(), new StructuredSelection());
            WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
            // Cancel, or a selected wizard other than the default one, leaves created[0] null and
            // the method returns null.
            if (dialog.open() == WizardDialog.OK && wizard.getSelectedWizard() instanceof RSEDefaultNewConnectionWizard) {
               created[0] = ((RSEDefaultNewConnectionWizard) wizard.getSelectedWizard()).getCreatedHost();
            }
         }
      });
      return created[0] == null ? null : target(created[0]);
   }

   /**
    * Kept for callers; SSH connections of this manager accept new host keys anyway.
    */
   public void setBypassKeyCheck(boolean bypassKeyCheck) {
      this.bypassKeyCheck = bypassKeyCheck;
   }

   public void setSuppressPrompt(boolean newSuppressPrompt) {
      // Sets the shared SSH connector manager, so it affects every vIDE SSH connection, not only
      // this manager's targets.
      vIDESshConnectorServiceManager.getInstance().setSuppressPopups(newSuppressPrompt);
   }

   public boolean getSuppressPrompt() {
      return vIDESshConnectorServiceManager.getInstance().getSuppressPopups();
   }

   /**
    * Turns connections created or deleted in RSE into target list events.
    */
   public void systemResourceChanged(ISystemResourceChangeEvent event) {
      // Only events whose source is a host matter; all others are ignored.
      if (!(event.getSource() instanceof IHost)) {
         return;
      }
      IHost host = (IHost) event.getSource();
      final int type;
      final ITarget target;
      if (event.getType() == ISystemResourceChangeEvents.EVENT_HOST_ADDED) {
         type = ITargetChangedEvent.TARGET_LIST_ADDED;
         // Creates and caches the Target of a new host if none was made yet.
         target = target(host);
      } else if (event.getType() == ISystemResourceChangeEvents.EVENT_HOST_DELETED) {
         type = ITargetChangedEvent.TARGET_LIST_DELETED;
         synchronized (this) {
            // Taken out of the cache under the lock; a host whose Target was never created gives
            // null, and then no event is sent.
            target = targets.remove(host);
         }
      } else {
         return;
      }
      if (target == null) {
         return;
      }
      // The anonymous event captures the final type and target; getSources builds a new
      // one-element array on each call.
      ITargetChangedEvent changed = new ITargetChangedEvent() {
         public int getType() {
            return type;
         }

         public ITarget[] getSources() {
            return new ITarget[] { target };
         }
      };
      // Listeners are called on whichever thread RSE delivers the event.
      for (ITargetListener l : targetListeners) {
         l.targetChanged(changed);
      }
   }
}
