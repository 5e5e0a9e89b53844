/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.services.ssh.terminal;

import com.jcraft.jsch.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.rse.services.terminals.ITerminalShell;

/** A terminal session on a JSch shell or exec channel. */
public class SshTerminalShell implements ITerminalShell {
   private final Channel channel;
   private final InputStream in;
   private final OutputStream out;

   /** The channel must not be connected yet: its streams are taken here, then it is connected. */
   public SshTerminalShell(Channel channel) throws Exception {
      this.channel = channel;
      in = channel.getInputStream();
      out = channel.getOutputStream();
      channel.connect();
   }

   public InputStream getInputStream() {
      return in;
   }

   public OutputStream getOutputStream() {
      return out;
   }

   public boolean isActive() {
      return !channel.isClosed();
   }

   public boolean waitFor(long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (!channel.isClosed()) {
         if (millis > 0 && System.currentTimeMillis() >= end) {
            return false;
         }
         Thread.sleep(100);
      }
      return true;
   }

   public int exitValue() {
      return channel.getExitStatus();
   }

   public void exit() {
      try {
         out.close();
      } catch (IOException e) {
         // the channel is closed below anyway
      }
      channel.disconnect();
   }
}
