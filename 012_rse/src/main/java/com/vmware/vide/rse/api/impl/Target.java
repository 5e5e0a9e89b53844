/*
 * Gives a remote system, described by an RSE host, the ITarget operations: connection control,
 * credentials, file transfer and lookup, and command execution. Most methods look up the host's
 * remote file subsystem on each call rather than caching it, and the credential methods mostly
 * work on the host's first connector service. Commands run through RemoteProcess. When a listener
 * is given, a HandleOutput thread passes their output to it one line at a time. targetType may be
 * null, and then the type-dependent queries fall back to false or "unknown".
 */
package com.vmware.vide.rse.api.impl;

import com.jcraft.jsch.Session;
import com.vmware.vide.rse.connector.ResourcesConnectorService;
import com.vmware.vide.rse.connector.vIDESshConnectorService;
import com.vmware.vide.rse.subsystems.ResourcesSubSystem;
import com.vmware.vide.rse.util.RSEHelper;
import com.vmware.vide.rse.util.SshScpHelper;
import com.vmware.vide.target.api.ICommandOutputChangedEvent;
import com.vmware.vide.target.api.ICommandOutputListener;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.ITargetProcess;
import com.vmware.vide.target.api.TargetType;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.rse.core.PasswordPersistenceManager;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.SystemSignonInformation;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.SubSystem;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorService;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

public class Target implements ITarget {

	/**
	 * The RSE host behind every query and operation. The name, host name and description accessors
	 * read and write it directly.
	 */
	private final IHost host;
	private final TargetManager targetManager;
   private final TargetType targetType;

	public Target(TargetManager targetManager, TargetType targetType, IHost host) {
		this.host = host;
		this.targetManager = targetManager;
      
      this.targetType = targetType;
	}

	public String getName() {
      return host.getAliasName();
	}
	
	public void setName(String name) {
	   host.setAliasName(name);
	}
   
	public TargetManager getTargetManager() {
		return targetManager;
	}

	IHost getHost() {
		return host;
	}
   
   public String getHostName() {
      return host.getHostName();
   }
   
   public void setHostName(String newName) {
      host.setHostName(newName);
   }
   
   public String getDescription() {
	   return host.getDescription();
	}
   
   public String getLabel() {
      return host.getSystemType().getLabel();
   }
   
   public void setDescription(String desc) {
      host.setDescription(desc);
   }
   
   public boolean isSupportSsh() {
      if (targetType == null) {
         return false;
      }
      return targetType.isSshSupported();
   }
   
   public String getTargetType() {
      if (targetType == null) {
         return "unknown";
      }
      return targetType.getId();
   }
   
   public ServiceInstance getServiceInstance() throws Exception {
      return RSEHelper.getServiceInstance(getHost());
   }

   public boolean isVisor() throws Exception {
      return RSEHelper.isVisor(getHost());
   }
   
   /**
    * Does nothing when there is no file subsystem or it is already connected.
    */
   public void connect(IProgressMonitor monitor) throws Exception {
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      if (fss != null && !fss.isConnected()) {
         // Pre-set an already known password, if any, before connecting.
         IConnectorService connectorService = fss.getConnectorService();
         if (connectorService != null && connectorService.supportsPassword()) {
             // false means no prompt here: only a cached or stored password is used to pre-set the
             // connector.
             String password = this.getPassword(false);
             if (password != null && !password.isEmpty()) {
                // persisted says whether a stored entry exists for this system type, host name and
                // user, so the pre-set password keeps the same persistence setting it already had.
                boolean persisted = PasswordPersistenceManager.getInstance().find(
                      host.getSystemType(), host.getHostName(), connectorService.getUserId()) != null;
                connectorService.setPassword(connectorService.getUserId(), password, persisted, true);
             }
         }
         // A null monitor is replaced by a NullProgressMonitor so the subsystem always gets one.
         fss.connect(monitor == null ? new NullProgressMonitor() : monitor, false);
      }
   }
   
   public void disconnect() throws Exception {
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      if (fss != null && fss.isConnected()) {
         fss.disconnect();
      }
   }
   
   public boolean isConnected() {
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      if (fss != null) {
         return fss.isConnected();
      }
      
      return false;
   }
   
   /**
    * Only the first connector service is consulted. Returns null when the host has none.
    */
   public String getUserId() {
      IConnectorService[] connectors = host.getConnectorServices();
      if (connectors != null && connectors.length > 0) {
         return connectors[0].getUserId();
      }
      
      return null;
   }
   
   /**
    * Writes to the first connector only. The Resources subsystem's connector gets the same
    * password only when the first connector is an SshConnectorService and the Resources connector
    * is connected or already holds a password.
    */
   public void setPassword(String pass, boolean persist) {
      IConnectorService[] connectors = host.getConnectorServices();
      if (connectors != null && connectors.length > 0) {
         IConnectorService connector = connectors[0];
         connector.setPassword(connector.getUserId(), pass, persist, true);
         
         // Keep the Resources subsystem's password in sync with the SSH connector.
         if (connector instanceof SshConnectorService) {
            ResourcesSubSystem rss = RSEHelper.getResourcesSubSystem(host);
            if (rss != null) {
               IConnectorService rconnector = rss.getConnectorService();
               if (rconnector.isConnected() || rconnector.hasPassword(false)) {
                  rconnector.setPassword(rconnector.getUserId(), pass, persist, false);
               }
            }
         }
      }
   }
   
   public void setUserId(String user) {
      IConnectorService[] connectors = host.getConnectorServices();
      if (connectors != null && connectors.length > 0) {
         connectors[0].setUserId(user);
      }
   }
   
   /**
    * Takes the first connector that is a vIDESshConnectorService or ResourcesConnectorService,
    * then tries three sources in order. First the in-memory sign-on information, then the password
    * store keyed by system type, host name and user ID, then, only if prompt is true, a UI prompt
    * through the connector's first subsystem. Returns null when no such connector exists or every
    * source comes up empty.
    */
   public String getPassword(boolean prompt) {
      IConnectorService connector = null;
      SystemSignonInformation ssInfo = null;
      IConnectorService[] conns = host.getConnectorServices();
      for (IConnectorService conn : conns) {
         if (conn instanceof vIDESshConnectorService) {
            connector = conn;
            ssInfo = ((vIDESshConnectorService) conn).getSignonInfo();
            break;
         } else if (conn instanceof ResourcesConnectorService) {
            connector = conn;
            ssInfo = ((ResourcesConnectorService) conn).getSignonInfo();
            break;
         }
      }
         
      // Try finding in cache (stored in memory)
      if (connector != null) {
         // hasPassword(false) checks only the cached password. hasPassword(true) in the next
         // branch also counts a saved one, which is why the store is searched there.
         if (connector.hasPassword(false) && ssInfo != null) {
            return ssInfo.getPassword();
         }
         
         if (connector.hasPassword(true)) {
            // Try finding in storage (stored on disk)
            ssInfo =
               PasswordPersistenceManager.getInstance().find(
                     host.getSystemType(), host.getHostName(), connector.getUserId());
            if (ssInfo != null) {
               return ssInfo.getPassword();
            }
         }
         
         // Try prompting UI
         if (prompt) {
            try {
               ISubSystem[] sses = connector.getSubSystems();
               // If the prompt fails or throws, the exception is printed and control falls through
               // to the null return.
               boolean success = ((SubSystem) sses[0]).promptForPassword();
               if (success) {
                  if (connector instanceof vIDESshConnectorService) {
                     ssInfo = ((vIDESshConnectorService) connector).getSignonInfo();
                  } else if (connector instanceof ResourcesConnectorService) {
                     ssInfo = ((ResourcesConnectorService) connector).getSignonInfo();
                  }
                  return ssInfo.getPassword();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      
      return null;
   }
   
   /**
    * When the local side is a directory, the file keeps its remote name inside it. For example,
    * remote "/var/log/a.log" with local directory "/tmp" gives "/tmp/a.log". Otherwise the local
    * path is the destination file itself.
    */
   public void downloadFile(String remoteFile, File localFileOrDir, IProgressMonitor monitor) throws Exception {
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      IRemoteFile srcFile = fss.getRemoteFileObject(remoteFile, monitor);
      String dstFile = null;
      if (localFileOrDir.isDirectory()) {
         dstFile = localFileOrDir.getAbsolutePath().concat("/") + srcFile.getName();
      } else {
         dstFile = localFileOrDir.getAbsolutePath();
      }
      
      fss.download(srcFile, dstFile, null, monitor);
   }
   
   /**
    * Mirrors downloadFile. If the remote path is a directory, the local file's name is added, so
    * local "b.txt" and remote "/home" give the "b.txt" entry under "/home". Otherwise the remote
    * path is the destination file.
    */
   public void uploadFile(File localFile, String remoteFileOrDir, IProgressMonitor monitor) throws Exception {
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      IRemoteFile dstFile = fss.getRemoteFileObject(remoteFileOrDir, monitor);
      if (dstFile.isDirectory()) {
         dstFile= fss.getRemoteFileObject(dstFile, localFile.getName(), monitor);
      }
      
      fss.upload(localFile.getAbsolutePath(), dstFile, null, monitor);
   }
   
   /**
    * A null or empty path is rejected. The returned TargetFile wraps whatever object the subsystem
    * returns, so callers check exists() before relying on it.
    */
   public ITargetFile getTargetFile(String remoteFile, IProgressMonitor monitor) throws Exception {
      if (remoteFile == null || remoteFile.isEmpty()) {
         throw new Exception("No path is provided");
      }
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      IRemoteFile rFile = fss.getRemoteFileObject(remoteFile, monitor);
      return new TargetFile(this, rFile);
   }
   
   public ITargetFile getTargetFile(ITargetFile parent, String child, 
         IProgressMonitor monitor) throws Exception {
      if (child == null || child.isEmpty()) {
         throw new Exception("No path is provided");
      }
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      // A null parent means child is resolved as a path on its own.
      if (parent == null) {
         return getTargetFile(child, monitor);
      } else {
         // The parent is looked up again by its absolute path, so the child is resolved through
         // this target's own subsystem.
         IRemoteFile remoteParent = fss.getRemoteFileObject(parent.getAbsolutePath(), monitor);
         IRemoteFile remoteFile = fss.getRemoteFileObject(remoteParent, child, monitor);
         return new TargetFile(this, remoteFile);
      }
   }
   
   /**
    * Reads a command's output stream line by line on its own thread and sends each line to the
    * listener as a separate one-line event. Reading stops at end of stream or on the first
    * IOException, which is swallowed. The reader, and with it the stream, is closed in either
    * case.
    */
   private class HandleOutput implements Runnable {
      private final InputStream is;
      private final ICommandOutputListener listener;
      
      public HandleOutput(InputStream is, ICommandOutputListener listener) {
         this.is = is;
         this.listener = listener;
      }
      
      public void run() {
         BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
         try {
            String line;
            while ((line = buffer.readLine()) != null) {
               final  String output = line;
               listener.commandOutputChanged(new ICommandOutputChangedEvent() {

                  public String[] getOutputLines() {
                     return new String[]{output};
                  }
                  
               });
            }
         } catch (IOException e) {
         } finally {
            try {
               buffer.close();
            } catch (IOException e) {
            }
         }
      }
   }
   
   /**
    * Runs the command and blocks until it ends, then returns its exit status. With a listener,
    * SequenceInputStream joins standard output and standard error, so stderr lines reach the
    * listener only after stdout has ended. Both streams are taken before run() connects the
    * channel.
    */
   public int executeCommand(String command, ICommandOutputListener listener, IProgressMonitor monitor) throws Exception {
      RemoteProcess proc = new RemoteProcess(this, command);
      if (listener != null) {
         InputStream is = new SequenceInputStream(
               proc.getInputStream(), proc.getErrorStream());
         if (is != null) {
            Thread handler = new Thread(new HandleOutput(is, listener));
            handler.start();
         }
      }
      
      proc.run();
      
      // Checks once a second. If the monitor is cancelled, the remote command is killed and
      // OperationCanceledException is thrown, so no exit status is returned.
      while (proc.isActive()) {
         if (monitor != null) {
            if (monitor.isCanceled()) {
               proc.destroy();
               throw new OperationCanceledException();
            }
         }
         
         Thread.sleep(1000); // 1 seconds
      }
      
      return proc.exitValue();
   }
   
   /**
    * Same setup as executeCommand, but returns as soon as the channel connects, with no waiting
    * and no exit status. Output still reaches the listener from the handler thread.
    */
   public void executeCommandAsync(String command, ICommandOutputListener listener) throws Exception {
      RemoteProcess proc = new RemoteProcess(this, command);
      if (listener != null) {
         InputStream is = new SequenceInputStream(
               proc.getInputStream(), proc.getErrorStream());
         if (is != null) {
            Thread handler = new Thread(new HandleOutput(is, listener));
            handler.start();
         }
      }
      
      proc.run();
   }
   
   /**
    * The process is returned unstarted, and the caller must call run() on it.
    */
   public ITargetProcess getTargetProcess(String command) throws Exception {
      return new RemoteProcess(this, command);
   }
   
   public byte[] readRemoteFile(String remoteFile, int size, IProgressMonitor monitor) throws Exception {
      if (remoteFile == null || remoteFile.isEmpty()) {
         throw new Exception("File name can't be empty");
      }
      // A size of zero or less returns null before any connection work. So does a host whose file
      // subsystem is not backed by the SSH connector. Otherwise SshScpHelper does the read on the
      // SSH session.
      if (size <= 0) {
         return null;
      }
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(host);
      IConnectorService connector = fss.getConnectorService();
      if (connector instanceof SshConnectorService) {
         Session session = ((SshConnectorService) connector).getSession();
         return SshScpHelper.readRemoteFile(session, remoteFile, size, monitor);
      }
      return null;
   }
   
   public String getESXVersion() throws Exception {
      ServiceInstance si = getServiceInstance();
      // An empty string, not null, means no service instance was obtained.
      return si == null ? "" : si.getAboutInfo().getVersion();
   }
   
   public boolean isFileSystemSupported() {
      if (targetType == null) {
         return false;
      }
      return targetType.isFileSystemSupported();
   }
}
