/*
 * Keeps the targets of a workbench-free target manager and stores them in a properties file of the
 * plug-in storage directory. init must come first: it creates the directory, opens secure storage,
 * builds the type registry from extensions, loads saved targets and then tells init listeners;
 * save does nothing until then. createTarget and removeTarget change the list under the object
 * lock, rewrite the whole file and fire a change event to target listeners after leaving the lock.
 * Listener lists are copy-on-write, so adding or removing listeners during delivery is allowed.
 */
package com.vmware.vide.target.api.impl;

import com.vmware.vide.target.TargetPlugin;
import com.vmware.vide.target.api.ICommandOutputListener;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetChangedEvent;
import com.vmware.vide.target.api.ITargetListener;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.ITargetManagerInitListener;
import com.vmware.vide.target.api.TargetType;
import com.vmware.vide.target.api.TargetTypeRegistry;
import com.vmware.vide.utils.security.SecurePreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Headless {@link ITargetManager}: keeps its targets in the file targets.properties of the plug-in
 * storage directory (passwords go to secure storage, see {@link Target}) and takes the target
 * types from the targettypefactory extensions.
 */
public class TargetManager implements ITargetManager {

   private static final String TARGETS_FILE = "targets.properties";

   private static final String SECURE_STORAGE_FILE = "secure_storage";

   /**
    * Filled in init from the targettypefactory extensions; newTarget looks each type id up here.
    */
   private final TargetTypeRegistry registry = new TargetTypeRegistry();

   /**
    * Guarded by the monitor of this; getTargets hands out an array copy so callers can loop
    * without the lock.
    */
   private final List<ITarget> targets = new ArrayList<ITarget>();

   private final List<ITargetListener> targetListeners = new CopyOnWriteArrayList<ITargetListener>();

   private final List<ITargetManagerInitListener> initListeners =
         new CopyOnWriteArrayList<ITargetManagerInitListener>();

   /**
    * Volatile so isInitialized reads it without the lock; it is set only after load, and save
    * checks it, so no save can overwrite the file before its targets are read in.
    */
   private volatile boolean initialized;

   private File storageDirectory;

   private boolean bypassKeyCheck;

   private boolean suppressPrompt;

   /**
    * Synchronized with an early return, so concurrent or repeated calls set up the manager only
    * once.
    */
   public synchronized void init() throws Exception {
      if (initialized) {
         return;
      }
      storageDirectory = TargetPlugin.getDefault().getStorageDirectory();
      if (!storageDirectory.isDirectory() && !storageDirectory.mkdirs()) {
         throw new IOException("Unable to create directory " + storageDirectory);
      }
      // Target keeps passwords in the secure storage, which must be opened before any Target exists
      SecurePreferencesManager secure = SecurePreferencesManager.getInstance();
      if (secure.getSecurePreferences() == null) {
         secure.init(new File(storageDirectory, SECURE_STORAGE_FILE).toURI().toURL());
      }
      // Built before load because newTarget resolves each saved type through the registry.
      registry.rebuildTargetList(TargetTypeRegistry.getTargetsFromExtensions());
      load(new File(storageDirectory, TARGETS_FILE));
      initialized = true;
      // Listeners added after init are never called for it; these run while the lock is still
      // held.
      for (ITargetManagerInitListener listener : initListeners) {
         listener.phaseComplete(ITargetManagerInitListener.INIT_PHASE_ALL);
      }
   }

   /**
    * Each failure is only printed, so a failed save or one failing disconnect does not stop the
    * remaining targets from being disconnected.
    */
   public void cleanup() {
      try {
         save();
      } catch (IOException e) {
         e.printStackTrace();
      }
      for (ITarget target : getTargets()) {
         try {
            target.disconnect();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public String getId() {
      return "headless";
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
      return registry.getAvailableTargetTypes();
   }

   public synchronized ITarget[] getTargets() {
      return targets.toArray(new ITarget[targets.size()]);
   }

   /**
    * A target of the same name is replaced.
    */
   public ITarget createTarget(String type, String name, String host) {
      ITarget target;
      synchronized (this) {
         target = newTarget(type, name, host, null, null);
         // Matching uses the name of the newly built target, so an existing target with that name
         // is dropped and the new one goes to the end of the list.
         ITarget old = findTarget(target.getName());
         if (old != null) {
            targets.remove(old);
         }
         targets.add(target);
         saveQuietly();
      }
      // Fired after leaving the synchronized block, so listeners run without the manager's lock.
      fireTargetChanged(ITargetChangedEvent.TARGET_LIST_ADDED, target);
      return target;
   }

   private ITarget newTarget(String type, String name, String host, String user, String description) {
      TargetType targetType = registry.lookupTargetTypeById(type);
      // An unregistered id is stored as TARGET_TYPE_UNKNOWN while the null type is still handed to
      // the Target.
      if (targetType == null) {
         type = TARGET_TYPE_UNKNOWN;
      }
      Target target = new Target(host, name, type, user, targetType);
      target.setDescription(description);
      return target;
   }

   public void removeTarget(ITarget target) {
      synchronized (this) {
         // A target that is not in the list is neither saved, disconnected nor reported.
         if (!targets.remove(target)) {
            return;
         }
         saveQuietly();
      }
      try {
         target.disconnect();
      } catch (Exception e) {
         e.printStackTrace();
      }
      fireTargetChanged(ITargetChangedEvent.TARGET_LIST_DELETED, target);
   }

   /**
    * Returns the first target whose name equals exactly, in list order, or null if none does.
    */
   public synchronized ITarget findTarget(String name) {
      for (ITarget target : targets) {
         if (target.getName().equals(name)) {
            return target;
         }
      }
      return null;
   }

   @Deprecated
   public int executeCommand(ITarget target, String command, ICommandOutputListener outputListener)
         throws Exception {
      return target.executeCommand(command, outputListener, null);
   }

   @Deprecated
   public int executeCommand(ITarget target, String command, ICommandOutputListener outputListener,
         IProgressMonitor monitor) throws Exception {
      return target.executeCommand(command, outputListener, monitor);
   }

   @Deprecated
   public void executeCommandAsync(ITarget target, String command, ICommandOutputListener listener)
         throws Exception {
      target.executeCommandAsync(command, listener);
   }

   public void addTargetListener(ITargetListener targetListener) {
      targetListeners.add(targetListener);
   }

   public void removeTargetListener(ITargetListener targetListener) {
      targetListeners.remove(targetListener);
   }

   /**
    * There is no wizard without a workbench.
    */
   public ITarget openNewConnectionWizard() {
      // Always null here.
      return null;
   }

   public void setBypassKeyCheck(boolean bypassKeyCheck) {
      this.bypassKeyCheck = bypassKeyCheck;
   }

   public void setSuppressPrompt(boolean newSuppressPrompt) {
      this.suppressPrompt = newSuppressPrompt;
   }

   public boolean getSuppressPrompt() {
      return suppressPrompt;
   }

   private void fireTargetChanged(int type, ITarget target) {
      TargetChangedEvent event = new TargetChangedEvent(type, new ITarget[] { target });
      // Iterates over a snapshot of the copy-on-write list, so a listener may remove itself while
      // being called.
      for (ITargetListener listener : targetListeners) {
         listener.targetChanged(event);
      }
   }

   /**
    * Entries target.N.name/host/type/user/description, N counting from 0.
    */
   private void load(File file) throws IOException {
      if (!file.exists()) {
         return;
      }
      Properties props = new Properties();
      InputStream in = new FileInputStream(file);
      try {
         props.load(in);
      } finally {
         in.close();
      }
      // Stops at the first index without a host entry; with entries 0, 1 and 3 only 0 and 1 are
      // loaded.
      for (int i = 0; props.getProperty("target." + i + ".host") != null; i++) {
         String key = "target." + i + ".";
         targets.add(newTarget(props.getProperty(key + "type"), props.getProperty(key + "name"),
               props.getProperty(key + "host"), props.getProperty(key + "user"),
               props.getProperty(key + "description")));
      }
   }

   /**
    * Numbers the entries again from 0 in list order, so removed targets leave no gaps for load to
    * stop at.
    */
   private synchronized void save() throws IOException {
      if (!initialized) {
         return;
      }
      Properties props = new Properties();
      int i = 0;
      for (ITarget target : targets) {
         String key = "target." + i++ + ".";
         props.setProperty(key + "name", target.getName());
         props.setProperty(key + "host", target.getHostName());
         props.setProperty(key + "type", target.getTargetType());
         // Skipped when null because Properties cannot hold null values.
         if (target.getUserId() != null) {
            props.setProperty(key + "user", target.getUserId());
         }
         props.setProperty(key + "description", target.getDescription());
      }
      // FileOutputStream truncates the file, so it always holds only the current list.
      OutputStream out = new FileOutputStream(new File(storageDirectory, TARGETS_FILE));
      try {
         props.store(out, "targets of the headless target manager");
      } finally {
         out.close();
      }
   }

   /**
    * Used inside list changes so an IOException is printed and the in-memory change stays even
    * when the file is not written.
    */
   private void saveQuietly() {
      try {
         save();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
