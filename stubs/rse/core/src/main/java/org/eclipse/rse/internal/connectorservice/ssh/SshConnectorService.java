/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.connectorservice.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.net.UnknownHostException;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.AbstractConnectorService;
import org.eclipse.rse.internal.services.ssh.ISshSessionProvider;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

/**
 * Connects to a host with SSH (JSch, password or keyboard-interactive login). The port is 22 unless
 * the system property org.eclipse.rse.ssh.port or setPort says otherwise. New host keys are accepted.
 */
public class SshConnectorService extends AbstractConnectorService implements ISshSessionProvider {
   private static final int TIMEOUT = 30000;
   private volatile Session session;

   public SshConnectorService(IHost host) {
      super("Ssh Connector Service", "SSH connection to " + host.getHostName(), host,
            Integer.getInteger("org.eclipse.rse.ssh.port", 22));
   }

   @Override
   protected void internalConnect(IProgressMonitor monitor) throws Exception {
      String user = getUserId();
      String host = getHost().getHostName();
      final String password = getSignonInfo() == null ? null : getSignonInfo().getPassword();
      monitor.subTask("Connecting to " + user + "@" + host);
      try {
         Session s = new JSch().getSession(user, host, getPort());
         s.setPassword(password);
         s.setUserInfo(new PasswordUserInfo(password));
         Properties config = new Properties();
         // Unlike RSE, which checks host keys against the known-hosts file and asks the user about
         // an unknown key, this stub never checks or asks.
         config.put("StrictHostKeyChecking", "no");
         config.put("PreferredAuthentications", "password,keyboard-interactive");
         s.setConfig(config);
         s.setServerAliveInterval(TIMEOUT);
         s.connect(TIMEOUT);
         session = s;
      } catch (JSchException e) {
         if (e.getCause() instanceof UnknownHostException) {
            throw new SystemMessageException(new SystemMessage("Unknown host: " + host, null), e);
         }
         if ("Auth fail".equals(e.getMessage()) || "Auth cancel".equals(e.getMessage())) {
            clearPassword(false);
            throw new SystemMessageException(new SystemMessage("Authentication failed for " + user + "@" + host
                                                               + ": wrong user id or password", null), e);
         }
         throw new SystemMessageException(new SystemMessage("Cannot connect to " + host + ":" + getPort(),
                                                            e.getMessage()), e);
      }
   }

   @Override
   protected void internalDisconnect(IProgressMonitor monitor) {
      Session s = session;
      session = null;
      if (s != null) {
         s.disconnect();
      }
   }

   @Override
   public boolean isConnected() {
      Session s = session;
      return s != null && s.isConnected();
   }

   public Session getSession() {
      return session;
   }

   /**
    * This stub only drops the session and fires a change. RSE's connector instead reports the lost
    * connection and can offer to reconnect.
    */
   public void handleSessionLost() {
      internalDisconnect(null);
      fireChanged();
   }

   /** Answers the password and keyboard-interactive questions with the known password. */
   private static class PasswordUserInfo implements UserInfo, UIKeyboardInteractive {
      private final String password;

      PasswordUserInfo(String password) {
         this.password = password;
      }

      public String getPassphrase() {
         return null;
      }

      public String getPassword() {
         return password;
      }

      public boolean promptPassword(String message) {
         return password != null;
      }

      public boolean promptPassphrase(String message) {
         return false;
      }

      public boolean promptYesNo(String message) {
         return true;
      }

      public void showMessage(String message) {
      }

      public String[] promptKeyboardInteractive(String destination, String name, String instruction,
                                                String[] prompt, boolean[] echo) {
         if (password == null) {
            return null;
         }
         String[] answers = new String[prompt.length];
         for (int i = 0; i < prompt.length; i++) {
            answers[i] = password;
         }
         return answers;
      }
   }
}
