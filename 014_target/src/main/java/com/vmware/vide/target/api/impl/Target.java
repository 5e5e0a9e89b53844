/*
 * Represents one remote host and carries out file transfer, command execution and VI SDK queries
 * against it. Connection details default from the constructor, and the password comes from secure
 * storage keyed by host unless set directly. SSH work goes through an SshConnectionManager that is
 * replaced whenever its session is not open, and its session feeds ScpHelper and RemoteProcess;
 * SMB transfers serve Windows target types with file system support when SSH is not supported. SDK
 * calls share one SdkConnectionManager created on first use, which also caches the visor flag and
 * version as properties.
 */
package com.vmware.vide.target.api.impl;

import com.vmware.vide.target.TargetPlugin;
import com.vmware.vide.target.api.ICommandOutputListener;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetFile;
import com.vmware.vide.target.api.ITargetProcess;
import com.vmware.vide.target.api.TargetType;
import com.vmware.vide.target.api.impl.sdk.SdkConnectionManager;
import com.vmware.vide.target.api.impl.ssh.JschProgressMonitorDelegate;
import com.vmware.vide.target.api.impl.ssh.RemoteProcess;
import com.vmware.vide.target.api.impl.ssh.SshConnectionManager;
import com.vmware.vide.target.api.impl.ssh.StreamReaderRunnable;
import com.vmware.vide.target.util.ScpHelper;
import com.vmware.vide.utils.security.SecurePreferencesManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import jcifs.smb.SmbFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;

public class Target implements ITarget {

   private static final String DEFAULT_USER = "root";

   private static final String VISOR_PROPERTY = "visor";

   private static final String VERSION_PROPERTY = "version";

   /**
    * Evaluated when the class is first initialized, which needs TargetPlugin already started;
    * before start getDefault() returns null.
    */
   private final static String PLUGIN_ID =
            TargetPlugin.getDefault().getBundle().getSymbolicName();

   private final static int BUFFER_SIZE = 4096;

   private String host;

   private String name;

   private final String type;

   private String description;

   private final TargetType targetType;

   private String user;

   private String password;

   private final ISecurePreferences passwords;

   private SshConnectionManager sshManager;

   private SdkConnectionManager sdkManager;

   /**
    * 
    * @param host
    *           String
    * @param name
    *           String
    * @param type
    *           String
    * @param user
    *           String
    * @param targetType
    *           TargetType
    */
   public Target(String host, String name, String type, String user,
            TargetType targetType) {
      // Host is the only required argument; the others fall back to the host, "unknown" and root.
      if (host == null) {
         throw new IllegalArgumentException("Host can not be null");
      }
      this.host = host;
      this.name = ((name != null) ? name : host);
      this.type = ((type != null) ? type : "unknown");
      this.user = ((user != null) ? user : DEFAULT_USER);
      this.targetType = targetType;

      SecurePreferencesManager manager =
               SecurePreferencesManager.getInstance();
      // Passwords live under a secure preferences node named after the bundle, with one key per
      // host name.
      this.passwords = manager.getSecurePreferences().node(PLUGIN_ID);
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#getName()
    */
   public String getName() {
      return name;
   }

   /**
    * 
    * @param name
    *           String
    */
   public void setName(String name) {
      this.name = name;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#getHostName()
    */
   public String getHostName() {
      return this.host;
   }

   /**
    * 
    * @param host
    *           String
    */
   public void setHostName(String host) {
      this.host = host;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#getDescription()
    */
   public String getDescription() {
      // Never returns null; an unset description reads as an empty string.
      return (description != null) ? description : "";
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#setDescription(java.lang.String)
    */
   public void setDescription(String description) {
      this.description = description;
   }

   public String getLabel() {
      return null;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#getTargetType()
    */
   public String getTargetType() {
      return type;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#getUserId()
    */
   public String getUserId() {
      return this.user;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#setUserId(java.lang.String)
    */
   public void setUserId(String user) {
      this.user = user;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#getPassword(boolean)
    */
   public String getPassword(boolean forceInput) {
      if (password == null) {
         try {
            // Looked up only while no password is cached, using the current host as key; a storage
            // error is printed and leaves the result null, so the lookup is tried again on the
            // next call.
            password = passwords.get(host, null);
         } catch (StorageException e) {
            e.printStackTrace();
         }
      }
      return password;
   }

   /**
    * Tries up to maxTries times and sleeps 250 ms after each failure. With 3 tries, a flush that
    * keeps failing costs about 750 ms and is then given up.
    */
   private void flush(ISecurePreferences passwords, int maxTries) {
      boolean success = false;
      int attempts = 0;
      while ((!success) && (attempts < maxTries)) {
         try {
            passwords.flush();
            success = true;
         } catch (IOException ioe) {
            attempts++;
            ioe.printStackTrace();
            try {
               Thread.sleep(250);
            } catch (InterruptedException ie) {
            }
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#setPassword(java.lang.String,
    * boolean)
    */
   public void setPassword(String password, boolean save) {
      this.password = password;
      if (save) {
         try {
            // The third argument asks secure storage to encrypt the value; the in-memory password
            // is set even when saving fails.
            passwords.put(host, password, true);
            flush(passwords, 3);
         } catch (StorageException e) {
            e.printStackTrace();
         }
      }
   }

   private boolean isSdkSupported() {
      // Only the esx, vc and vcva types take VI SDK connections; isVisor, getESXVersion and
      // getServiceInstance check this first.
      if ((!type.equals("esx")) && (!type.equals("vc"))
               && (!type.equals("vcva"))) {
         return false;
      }
      return true;
   }

   /**
    * RETURN cached value if present otherwise query target and cache result
    */
   public boolean isVisor() throws Exception {
      if (!isSdkSupported()) {
         throw new Exception("Target type " + type
                  + " does not support VI SDK connections");
      }
      boolean visor = false;
      String str = null;
      // The cached flag lives in the SDK manager's properties; when no manager exists yet, the
      // query below creates it through getServiceInstance, so the later setProperty call has a
      // manager.
      if (sdkManager != null) {
         str = sdkManager.getProperty(VISOR_PROPERTY);
      }
      if (str != null) {
         visor = Boolean.parseBoolean(str);
      } else {
         ServiceInstance serviceInstance = getServiceInstance();
         String value = serviceInstance.getAboutInfo().getName().toLowerCase();
         // An about-info name containing "esxi" or "3i" in any case counts as visor, and the
         // result is stored as "true" or "false".
         if ((value.contains("esxi")) || (value.contains("3i"))) {
            visor = true;
         }
         sdkManager.setProperty(VISOR_PROPERTY, Boolean.toString(visor));
      }
      return visor;
   }

   /**
    * RETURN cached value if present otherwise query target and cache result
    */
   public String getESXVersion() throws Exception {
      if (!isSdkSupported()) {
         throw new Exception("Target type " + type
                  + " does not support VI SDK connections");
      }
      String esxVersion = null;
      if (sdkManager != null) {
         esxVersion = sdkManager.getProperty(VERSION_PROPERTY);
      }
      if (esxVersion == null) {
         // Same caching as isVisor: the first call creates the manager and stores the reported
         // version string for later calls.
         ServiceInstance serviceInstance = getServiceInstance();
         esxVersion = serviceInstance.getAboutInfo().getVersion();
         sdkManager.setProperty(VERSION_PROPERTY, esxVersion);
      }
      return esxVersion;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#getServiceInstance()
    */
   public ServiceInstance getServiceInstance() throws Exception {
      if (!isSdkSupported()) {
         throw new Exception("Target type " + type
                  + " does not support VI SDK connections");
      }

      if (sdkManager == null) {
         // Built from the fields as they stand, with the password from secure storage when none
         // was set. Later changes do not reach an existing manager.
         sdkManager = new SdkConnectionManager(host, user, getPassword(false));
      }
      return sdkManager.getServiceInstance();
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#connect(org.eclipse.core.runtime.
    * IProgressMonitor)
    */
   public void connect(IProgressMonitor monitor) throws Exception {
      if (!isSupportSsh()) {
         throw new Exception("Target type " + type
                  + " does not support SSH connections");
      }
      // A fresh SSH manager replaces the old one whenever the current session is missing or
      // closed, picking up the present host, user and password.
      if (!isConnected()) {
         sshManager = new SshConnectionManager(host, user, getPassword(false));
         sshManager.connect();
      }

   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#disconnect()
    */
   public void disconnect() throws Exception {
      // SSH closes first, then the SDK connection; the SDK manager object is kept, so its cached
      // visor and version properties outlive the disconnect.
      if (isConnected()) {
         sshManager.disconnect();
      }
      if (sdkManager != null) {
         sdkManager.disconnect();
      }
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#isConnected()
    */
   public boolean isConnected() {
      // Only the SSH session counts; an SDK connection does not make the target connected.
      if ((sshManager != null) && (sshManager.isConnected())) {
         return true;
      }
      return false;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#uploadFile(java.io.File,
    * java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
    */
   public void uploadFile(File localFile, String remoteFileName,
            IProgressMonitor monitor) throws Exception {
      // Building the TargetFile runs stat on the remote path, so the checks below reflect the
      // remote state at this moment.
      TargetFile file = (TargetFile) getTargetFile(remoteFileName, null);

      String remoteFile = file.getCanonicalPath();

      // A link to a directory has isDirectory false but isCanonicalDirectory true, so both are
      // checked; for local /tmp/a.txt and remote /var/tmp this gives /var/tmp/a.txt.
      if (file.isDirectory() || file.isCanonicalDirectory()) {
         remoteFile = remoteFile + "/" + localFile.getName();
      }

      if (isSupportSsh()) {
         // connect reuses an open session and only opens one when needed.
         connect(null);
         /* transfer file */
         ScpHelper.scpTo(this.sshManager.getSession(),
                  localFile.getCanonicalPath(), remoteFile,
                  new JschProgressMonitorDelegate(monitor));
      } else if (isFileSystemSupported() && "windows".equals(targetType.getId())) {
         // The SMB branch needs both file system support and the windows type id; other targets
         // without SSH get UnsupportedRemoteOperationException.
         String path = smbPath(remoteFile);
         SmbFile smbFile = new SmbFile(path);
         InputStream in = new FileInputStream(localFile);
         OutputStream out;
         // If opening the remote output fails, the local input is closed here; otherwise
         // copyStream closes both streams.
         try {
            out = smbFile.getOutputStream();
         } catch (IOException e) {
            in.close();
            throw e;
         }
         copyStream(in, out, localFile.getName(), localFile.length(), monitor);
      } else {
         throw new UnsupportedRemoteOperationException(host, "upload file");
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#downloadFile(java.lang.String,
    * java.io.File, org.eclipse.core.runtime.IProgressMonitor)
    */
   public void downloadFile(String remoteFile, File localFileOrDirectory,
            IProgressMonitor monitor) throws Exception {
      File remote = new File(remoteFile);
      File dest = null;
      // A directory destination receives the remote base name, e.g. /etc/hosts into /home/x
      // becomes /home/x/hosts; any other destination is used as the file path.
      if (localFileOrDirectory.isDirectory()) {
         dest = new File(localFileOrDirectory, remote.getName());
      } else {
         dest = localFileOrDirectory;
      }

      if (isSupportSsh()) {
         connect(null);
         /* transfer file */
         ScpHelper.scpFrom(this.sshManager.getSession(), remoteFile,
                  dest.getCanonicalPath(),
                  new JschProgressMonitorDelegate(monitor));
      } else if (isFileSystemSupported()
               && "windows".equals(targetType.getId())) {
         String path = smbPath(remoteFile);
         SmbFile file = new SmbFile(path);
         InputStream in = file.getInputStream();
         OutputStream out;
         // The SMB input is opened before the local file, and it is closed again if the local file
         // cannot be created.
         try {
            out = new FileOutputStream(dest);
         } catch (IOException e) {
            in.close();
            throw e;
         }
         copyStream(in, out, file.getName(), file.length(), monitor);
      } else {
         throw new UnsupportedRemoteOperationException(host, "download file");
      }
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#readRemoteFile(java.lang.String,
    * int, org.eclipse.core.runtime.IProgressMonitor)
    */
   public byte[] readRemoteFile(String remoteFile, int limit,
            IProgressMonitor monitor) throws Exception {
      // At most limit bytes come back on either branch; the SMB branch passes limit to copyStream,
      // which stops writing once it is used up.
      if (isSupportSsh()) {
         connect(null);
         /* transfer file */
         return ScpHelper.scpFrom(this.sshManager.getSession(), remoteFile,
                  limit, new JschProgressMonitorDelegate(monitor));
      } else if (isFileSystemSupported()
               && "windows".equals(targetType.getId())) {
         String path = smbPath(remoteFile);
         SmbFile file = new SmbFile(path);
         InputStream in = file.getInputStream();
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         copyStream(in, out, file.getName(), file.length(), limit, monitor);
         // The whole result is buffered in memory, so limit also bounds memory use.
         return out.toByteArray();
      } else {
         throw new UnsupportedRemoteOperationException(host,
                  "read remote file");
      }

   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#getTargetFile(java.lang.String
    * , org.eclipse.core.runtime.IProgressMonitor)
    */
   public ITargetFile getTargetFile(String remoteFileName,
            IProgressMonitor monitor) throws Exception {
      // Only absolute paths are accepted; one trailing slash is dropped unless the path is just
      // "/", so "/var/log/" becomes "/var/log".
      if (!remoteFileName.startsWith("/")) {
         throw new Exception("The remote file path must be absolute");
      }
      String fileName = remoteFileName;
      if (remoteFileName.endsWith("/") && remoteFileName.length() > 1) {
         fileName = fileName.substring(0, fileName.length() - 1);
      }
      return new TargetFile(this, fileName);
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#getTargetFile(com.vmware.vide
    * .target.api.ITargetFile, java.lang.String,
    * org.eclipse.core.runtime.IProgressMonitor)
    */
   public ITargetFile getTargetFile(ITargetFile parent, String file,
            IProgressMonitor monitor) throws Exception {
      ITargetFile targetFile = null;
      if (parent == null) {
         targetFile = getTargetFile(file, monitor);
      } else {
         // The child path is built from the parent's canonical path, so children of a symlinked
         // directory are addressed under the link target.
         String remoteFileName =
                  parent.getCanonicalPath() + "/" + file;
         targetFile = getTargetFile(remoteFileName, monitor);
      }
      return targetFile;
   }

   /**
    * Requires an open SSH session; both callers, executeCommand and executeCommandAsync, call
    * connect first.
    */
   private RemoteProcess execProcess(String command,
            ICommandOutputListener listener) throws Exception {

      // Send command via SSH
      RemoteProcess process =
               new RemoteProcess(this, sshManager.getSession(), command);

      // Capture stream output
      if (listener != null) {
         // Standard output is read to its end before standard error, and the listener gets both
         // through one reader thread started before the process runs.
         InputStream in =
                  new SequenceInputStream(process.getInputStream(),
                           process.getErrorStream());
         Thread thread = new Thread(new StreamReaderRunnable(in, listener));
         thread.start();
      }

      // Execute command
      process.run();

      // Return remote process
      return process;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#executeCommand(java.lang.String
    * , com.vmware.vide.target.api.ICommandOutputListener,
    * org.eclipse.core.runtime.IProgressMonitor)
    */
   public int executeCommand(String command, ICommandOutputListener listener,
            IProgressMonitor monitor) throws Exception {

      connect(null);
      RemoteProcess process = execProcess(command, listener);

      // Polls once a second, so completion and cancellation are noticed up to a second late;
      // cancelling destroys the process and throws OperationCanceledException instead of returning
      // an exit value.
      while (process.isActive()) {
         if ((monitor != null) && (monitor.isCanceled())) {
            process.destroy();
            throw new OperationCanceledException();
         }
         Thread.sleep(1000);
      }

      return process.exitValue();
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#executeCommandAsync(java.lang
    * .String, com.vmware.vide.target.api.ICommandOutputListener)
    */
   public void executeCommandAsync(String command,
            ICommandOutputListener listener) throws Exception {
      // Returns once the process is started; the process object is not returned, so its exit value
      // is not available to the caller and output reaches only the listener, if any.
      connect(null);
      execProcess(command, listener);
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vide.target.api.ITarget#getTargetProcess(java.lang.String
    * )
    */
   public ITargetProcess getTargetProcess(String command) throws Exception {
      // The process is created but not run; callers such as TargetFile.runCommand attach streams
      // and call run themselves.
      connect(null);
      return new RemoteProcess(this, sshManager.getSession(), command);
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vide.target.api.ITarget#isSupportSsh()
    */
   public boolean isSupportSsh() {
      // A target without a type supports neither SSH nor, below, file system access.
      if (targetType == null) {
         return false;
      }
      return targetType.isSshSupported();
   }

   public boolean isFileSystemSupported() {
      if (targetType == null) {
         return false;
      }
      return targetType.isFileSystemSupported();
   }

   private String smbPath(String remoteFile) {
      // Reserved characters in the password are escaped. jcifs decodes %XX as ASCII, so
      // characters beyond ASCII stay as they are.
      StringBuilder pw = new StringBuilder();
      // For example a password p@ss becomes p%40ss, since '@' is ASCII 0x40; letters and digits
      // pass unchanged.
      for (char c : String.valueOf(getPassword(false)).toCharArray()) {
         if (c < 128 && !Character.isLetterOrDigit(c)) {
            pw.append(String.format("%%%02X", (int) c));
         } else {
            pw.append(c);
         }
      }
      return "smb://" + user + ":" + pw + "@" + host + "/"
               + remoteFile;
   }

   private void copyStream(InputStream in, OutputStream out, String fileName,
            long fileLength, IProgressMonitor monitor) throws IOException {
      // Integer.MAX_VALUE as the limit lets the whole stream through.
      copyStream(in, out, fileName, fileLength, Integer.MAX_VALUE, monitor);
      return;
   }

   private void copyStream(InputStream in, OutputStream out, String fileName,
            long fileLength, int limit, IProgressMonitor monitor)
            throws IOException {
      if (monitor == null) {
         monitor = new NullProgressMonitor();
      }
      try {
         byte[] b = new byte[BUFFER_SIZE];
         int n;
         int unreportedBytes = 0;
         int inc = BUFFER_SIZE * 100;
         // A null monitor was replaced above. The task total is the file length cast to int.
         monitor.beginTask(fileName, (int) fileLength);
         // limit holds the number of bytes still allowed to be written
         while (((n = in.read(b)) > 0) && (limit > 0)) {
            // The last chunk is cut to what the limit allows; with limit 5000 the first 4096-byte
            // read is written whole, the second writes 904 bytes and leaves limit at 0, after
            // which one more read takes place before the limit check ends the loop.
            int ammount = n < limit ? n : limit;
            out.write(b, 0, ammount);
            // Progress ticks once at least inc (409600 bytes, 100 full buffers) have accumulated.
            unreportedBytes += n;
            limit -= ammount;
            // Progress counts bytes read, not bytes written, and any remainder below the threshold
            // is never passed to worked before done() closes the task.
            if (unreportedBytes >= inc) {
               monitor.worked(unreportedBytes);
               unreportedBytes = 0;
            }
            // Cancellation ends the copy quietly, leaving a partial output and throwing no
            // exception.
            if (monitor.isCanceled()) {
               break;
            }
         }
      } finally {
         // Runs even when reading or writing throws. Both streams are closed on every exit.
         try {
            out.close();
         } finally {
            try {
               in.close();
            } finally {
               monitor.done();
            }
         }
      }
   }
}
