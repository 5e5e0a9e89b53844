/*
 * Runs one shell command on a remote host over a JSch "exec" channel and exposes it through the
 * ITargetProcess contract. A constructor opens the channel and sets the command but does not start
 * it; run() connects the channel, and after that isActive, waitFor and exitValue report on the
 * running command. Stream redirection and setEnv act on the channel before it is connected. When
 * no SSH session could be found, channel stays null: stream getters return null, setters do
 * nothing, and run, exitValue and waitFor throw.
 */
package com.vmware.vide.rse.api.impl;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorService;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

public class RemoteProcess implements ITargetProcess {

   private Target target = null;
   private Session session = null;
   private Channel channel = null;
   
   /**
    * The JSch session is reached through the host's remote file subsystem, and only an
    * SshConnectorService connector yields a channel. target is kept even when no channel was
    * opened.
    */
   public RemoteProcess(Target target, String command) throws JSchException {
      IRemoteFileSubSystem fss = RemoteFileUtility.getFileSubSystem(target.getHost());
      IConnectorService connector = fss.getConnectorService();
      if (connector instanceof SshConnectorService) {
         session = ((SshConnectorService) connector).getSession();
         channel = session.openChannel("exec");  
         ((ChannelExec) channel).setCommand(command);  
      }
      
      this.target = target;
   }
   
   public RemoteProcess(IHost host, String command) throws JSchException {
      this(TargetFactory.createTarget(
            (TargetManager) VIDERSEPlugin.getTheTargetManager(), host), command);
   }
   
   /**
    * The session is used directly, so target stays null and getTarget returns null for this
    * process.
    */
   public RemoteProcess(Session session, String command) throws JSchException {
      this.session = session;
      channel = session.openChannel("exec");  
      ((ChannelExec) channel).setCommand(command);
   }
   
   public ITarget getTarget() {
      return target;
   }
   
   public void run() throws Exception {
      if (channel == null) {
         throw new Exception("No command channel is connected.");
      }
      channel.connect();
   }

   public InputStream getInputStream() throws IOException {
      if (channel != null) {
         return channel.getInputStream();
      }
      return null;
   }
   
   public void setInputStream(InputStream in) {
      if (channel != null) {
         channel.setInputStream(in);
      }
   }

   public OutputStream getOutputStream() throws IOException {
      if (channel != null) {
         return channel.getOutputStream();
      }
      return null;
   }
   
   public void setOutputStream(OutputStream out) {
      if (channel != null) {
         channel.setOutputStream(out);
      }
   }

   public InputStream getErrorStream() throws IOException {
      if (channel != null) {
         return ((ChannelExec) channel).getErrStream();
      }
      return null;
   }
   
   public void setErrorStream(OutputStream out) {
      if (channel != null) {
         ((ChannelExec) channel).setErrStream(out);
      }
   }

   /**
    * The status is read from the channel without waiting, and JSch reports -1 until the remote
    * side sends one. Call this after waitFor, or once isActive turns false.
    */
   public int exitValue() throws Exception {
      if (channel == null) {
         throw new Exception("No command channel is connected.");
      }
      return channel.getExitStatus();
   }

   public boolean isActive() {
      if (channel != null && channel.isConnected()) {
         return true;
      }
      return false;
   }

   /**
    * KILL is signalled to the remote command before the channel is closed, so the command itself
    * is told to stop, not only its channel.
    */
   public void destroy() throws Exception {
      if (channel != null) {
         channel.sendSignal("KILL");
         channel.disconnect();
      }
   }

   /**
    * Polls every 500 ms until the channel disconnects. On interruption the interrupt flag is set
    * again before the exception is rethrown, so callers still see it.
    */
   public int waitFor() throws Exception {
      if (channel == null) {
         throw new Exception("No command channel is connected.");
      }
      
      while (channel.isConnected()) {
         try {
            Thread.sleep(500);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
         }
      }
      
      return channel.getExitStatus();
   }

   public void setEnv(byte[] name, byte[] value) {
      if (channel != null) {
         ((ChannelExec) channel).setEnv(name, value);
      }
   }
   
   /**
    * Only ChannelExec.class returns the channel, which may be null. Every other class returns
    * null.
    */
   public Object getAdapter(Class adapter) {
      if (adapter.equals(ChannelExec.class)) {
         return channel;
      } else {
         return null;
      }
   }
}
