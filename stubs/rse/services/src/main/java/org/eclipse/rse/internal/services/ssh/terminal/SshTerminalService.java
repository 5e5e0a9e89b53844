/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.services.ssh.terminal;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.internal.services.ssh.ISshService;
import org.eclipse.rse.internal.services.ssh.ISshSessionProvider;
import org.eclipse.rse.services.AbstractService;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.services.terminals.ITerminalService;
import org.eclipse.rse.services.terminals.ITerminalShell;

/** Terminal sessions over an SSH session: a shell channel, or an exec channel for one command. */
public class SshTerminalService extends AbstractService implements ITerminalService, ISshService {
   private final ISshSessionProvider sessionProvider;

   public SshTerminalService(ISshSessionProvider sessionProvider) {
      this.sessionProvider = sessionProvider;
   }

   @Override
   public String getName() {
      return "Ssh Terminal Service";
   }

   public ITerminalShell launchTerminal(String ptyType, String encoding, String[] environment,
                                        String initialWorkingDirectory, String commandToRun,
                                        IProgressMonitor monitor) throws SystemMessageException {
      Session session = sessionProvider.getSession();
      if (session == null || !session.isConnected()) {
         throw new SystemMessageException(new SystemMessage("Not connected", null));
      }
      try {
         Channel channel;
         // In this stub, encoding is never used. A shell launch, with no command, also ignores
         // initialWorkingDirectory and the environment. RSE's SSH terminal shell changes to the
         // working directory and sets the environment.
         if (commandToRun == null) {
            ChannelShell shell = (ChannelShell) session.openChannel("shell");
            if (ptyType != null) {
               shell.setPtyType(ptyType);
            }
            channel = shell;
         } else {
            ChannelExec exec = (ChannelExec) session.openChannel("exec");
            String command = commandToRun;
            if (initialWorkingDirectory != null) {
               command = "cd " + initialWorkingDirectory + " && " + command;
            }
            exec.setCommand(command);
            exec.setPty(ptyType != null);
            if (ptyType != null) {
               exec.setPtyType(ptyType);
            }
            channel = exec;
         }
         if (environment != null) {
            for (String entry : environment) {
               int eq = entry.indexOf('=');
               if (eq > 0 && channel instanceof ChannelExec) {
                  ((ChannelExec) channel).setEnv(entry.substring(0, eq), entry.substring(eq + 1));
               }
            }
         }
         return new SshTerminalShell(channel);
      } catch (Exception e) {
         throw new SystemMessageException(new SystemMessage("Failed to start a terminal", e.getMessage()), e);
      }
   }
}
