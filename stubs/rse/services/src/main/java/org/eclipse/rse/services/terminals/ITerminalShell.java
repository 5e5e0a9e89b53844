/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.terminals;

import java.io.InputStream;
import java.io.OutputStream;

/** A running terminal session on a remote host. */
public interface ITerminalShell {
   /** What the remote side prints. */
   InputStream getInputStream();

   /** What is typed into the remote side. */
   OutputStream getOutputStream();

   boolean isActive();

   /** Waits at most millis (0 = no limit) for the session to end; true when it has ended. */
   boolean waitFor(long millis) throws InterruptedException;

   /** The exit code, -1 while running or unknown. */
   int exitValue();

   void exit();
}
