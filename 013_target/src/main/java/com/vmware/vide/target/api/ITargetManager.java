package com.vmware.vide.target.api;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A management class for ITarget instances.
 * 
 */
public interface ITargetManager {
   /**
    * Initialize the Target Manager interface
    * @throws Exception problem with initialization, such as file creation
    */
   public void init() throws Exception;
   
   /**
    * Perform any clean up of resources now that the ITargetManager is about to be thrown out
    * for garbage collection.  Note: not all implementations of ITargetManager need to override
    * this.  This function may never get called, but if additional resources need to be cleaned up
    * (e.g. threads) then this is where that is located.
    */
   public void cleanup();
   
   /**
    * Return Unique ID of the TargetManager.
    * <pre>
    * The target manager id is used to tag all targets that it manages
    * so that when the targets are persistently stored (e.g. workspace resources artifacts or even serialized files)
    * the TargetManager that they should be created in, and associated with is known.
    * In some cases, each Target Manager is for server child process to a workspace process, and in normal cases
    * there is one Target Manager per process.
    * An ID is required if persistence and workspace aware usage
    * is desired. Using the same ID for multiple targets managers could have unknown side effects.
    * Most users will not need to use instantiate or extend the TargetManager with an ID
    * since the plugin infrastructure takes care of that.
    * </pre>
    * @return Unique ID of the manager, such as "workspace".
    */
   public String getId();

   /**
    * 
    * @return true if ITargetManager.init() has completed, false if unknown or not complete
    */
   public boolean isInitialized();
  
   /**
    * Call-back of ITarget managers that have registered an Init Listener from any thread on init completion
    */
   public void addInitListener(ITargetManagerInitListener listener);

   /**
    * Remove an Init Listener
    */
   public void removeInitListener(ITargetManagerInitListener listener);
   
   /**
    * Return all the possible target types available.
    * @return list of target types
    */
   public List<TargetType> getTargetTypes();

   
   /**
    * Get the known targets
    * @return a list of known targets
    */
   public ITarget[] getTargets();

   
   /**
    * Create a new target with the given type, name and host.  If no
    * type is given, the standard ITarget is created.  Type will
    * be set to ITargetManager.TARGET_TYPE_UNKNOWN if differs from known target
    * types available.
    * @param type    One of the following ITargetManager.TARGET_TYPE_* values
    * @param name    new target name.
    * @param host    ip/hostname
    * @return the new Target
    */
   public ITarget createTarget(String type, String name, String host);

   /**
    * Remove Target from known list of targets.  Does nothing if target not
    * found in list.
    * 
    * @param target
    */
   public void removeTarget(ITarget target);


   /**
    * Find a target with the given name.
    * 
    * @param name
    *           the name of the target to find
    * @return a target with the given name or <code>null</code> if not found
    */
   public ITarget findTarget(String name);


   /**
    * Execute an command on a target.
    * 
    * @param target
    *           the target on which the command should be executed on
    * @param command
    *           the command to execute
    * @param outputListener
    *           a listener to report command output or <code>null</code> if not of interest
    * @return the exit code as a integer or -404 if command can't be launched due to program not
    *         found
    * @throws Exception
    *            when unable to execute the command
    *            
    * @deprecated use execute on ITarget object
    */
   @Deprecated
   public int executeCommand(ITarget target, String command, ICommandOutputListener outputListener) throws Exception;

   /**
    * Execute an command on a target.
    * 
    * @param target
    *           the target on which the command should be executed on
    * @param command
    *           the command to execute
    * @param outputListener
    *           a listener to report command output or <code>null</code> if not of interest
    * @param monitor
    *           a progress monitor or <code>null</code> if progress is not of interest
    * @return the exit code as a integer or -404 if command can't be launched due to program not
    *         found
    * @throws Exception
    *            when unable to execute the command
    *            
    * @deprecated use execute on ITarget object
    */
   @Deprecated
   public int executeCommand(ITarget target, String command, ICommandOutputListener outputListener, IProgressMonitor monitor) throws Exception;

   /**
    * Execute an command on a target.
    * 
    * @param target
    *           the target on which the command should be executed on
    * @param command
    *           the command to execute
    * @param listener
    *           a listener to called back on command completion
    * @throws Exception
    *            when failed to execute the command asynchronously
    *            
    * @deprecated use execute on ITarget object
    */
   @Deprecated
   public void executeCommandAsync(ITarget target, String command, ICommandOutputListener listener)
            throws Exception;

   /**
    * Add an <code>ITargetListener</code> interested in receiving changes
    * 
    * @param targetListener
    *           the object that will receive the changes
    */
   public void addTargetListener(ITargetListener targetListener);

   /**
    * Remove an <code>ITargetListener</code> from receiving notification of changes.
    * 
    * @param targetListener
    *           the object that will no longer receive the changes
    */
   public void removeTargetListener(ITargetListener targetListener);

   /**
    * Provides a common mechanism for Linux and Windows targets to be manually created.
    * <p>
    * This is not required for the Visor, as that can be discovered and will appear within the
    * Targets View.
    * 
    */
   public ITarget openNewConnectionWizard();
   
   /**
    * Set the behavior that upon key conflict, do not prompt but overwrite original key.
    * 
    * @param bypassKeyCheck true if set to bypass to key check
    */
   public void setBypassKeyCheck(boolean bypassKeyCheck);
   
   /**
    * Set the behavior suppressing prompt dialogs if they otherwise occur.
    * 
    * @param newSuppressPrompt true enables certain prompts to be suppressed
    */
   public void setSuppressPrompt(boolean newSuppressPrompt);

   /**
    * Get the behavior suppressing prompt dialogs if they otherwise occur.
    * 
    * @return true if certain prompts to be suppressed
    */
   public boolean getSuppressPrompt();

   /**
    * Target type identifiers. They are the values for the type argument of createTarget and the
    * result of ITarget.getTargetType(). They are matched as plain strings, so changing a value
    * stops existing targets that carry the old one from matching. Every interface field is
    * implicitly public static final, so the modifiers here only restate that.
    */
   public static final String TARGET_TYPE_LINUX = "linux";

   /**
    * ESX hosts. The user ID of ITarget applies to this type, per its getUserId() description.
    */
   public static final String TARGET_TYPE_ESX = "esx";

   /**
    * Windows machines, described by TARGET_TYPE_WIN_DESC.
    */
   public static final String TARGET_TYPE_WIN = "windows";

   /**
    * vCenter running on Windows. Keep it distinct from TARGET_TYPE_VCVA, which is the Linux form.
    */
   public static final String TARGET_TYPE_VC = "vc";

   /**
    * vCenter running on Linux, paired with TARGET_TYPE_VCVA_DESC.
    */
   public static final String TARGET_TYPE_VCVA = "vcva";

   /**
    * The local machine. getUserId() is described as returning null for such a local connection.
    */
   public static final String TARGET_TYPE_LOCAL = "localhost";

   /**
    * Generic SSH access on any platform.
    */
   public static final String TARGET_TYPE_SSH = "ssh";

   /**
    * SSH restricted to VMware systems, as opposed to the generic TARGET_TYPE_SSH.
    */
   public static final String TARGET_TYPE_VMSSH = "vmssh";

   /**
    * Fallback type. createTarget assigns it when the requested type differs from every known type.
    * It has no matching description constant.
    */
   public static final String TARGET_TYPE_UNKNOWN = "unknown";
   
   /**
    * User-facing descriptions paired with the identifiers above. The surrounding parentheses are
    * only grouping and do not change the value.
    */
   public final static String TARGET_TYPE_ESX_DESC  = ("Connection for VMware ESX/ESXi");
   
   public static final String TARGET_TYPE_VC_DESC   = ("Connection for VMware vCenter for Windows");
   
   public static final String TARGET_TYPE_VCVA_DESC = ("Connection for VMware vCenter for Linux");
   
   /**
    * Linux distributions in general, separate from the vCenter appliance type.
    */
   public static final String TARGET_TYPE_LINUX_DESC = ("Connection for Linux distributions");
   
   public static final String TARGET_TYPE_SSH_DESC  = ("Connection for SSH access on any platform");
   
   public static final String TARGET_TYPE_VMSSH_DESC = ("Connection for VMware specific SSH only");

   public static final String TARGET_TYPE_WIN_DESC  = ("Connection for Windows");
   
   /**
    * Description for TARGET_TYPE_LOCAL.
    */
   public static final String TARGET_TYPE_LOCAL_DESC= ("Connection for Localhost");

}
