package com.vmware.vide.target.api;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A reusable handle for one command on a target, obtained from ITarget.getTargetProcess, so run()
 * may be issued more than once. Call waitFor() before exitValue(), which may throw otherwise. Read
 * the error and output streams asynchronously, because reading them one after the other on one
 * thread can block the process. Other views of the process are reached through
 * IAdaptable.getAdapter.
 */
public interface ITargetProcess extends IAdaptable {

   /**
    * Return the target upon which this persistent process will run.
    *
    * @return The target for execution.
    */
   public ITarget getTarget();

   /**
    * Run the target process.
    *
    * @throws Exception
    */
   public void run() throws Exception;

   /**
    * Kill this target process.
    *
    * @throws Exception
    */
   public void destroy() throws Exception;

   /**
    * Check if the process is currently executing.
    *
    * @return true if the target process is currently active.
    */
   public boolean isActive();

   /**
    * Get the exit value, returned when the process terminates.
    *
    * @return The integer exit value of the target process.
    * @throws Exception  if an exit value is requested without first issuing a waitFor.  Implementations
    *                    are expected to be able to return acceptable results when using waitFor() and the target supports
    *                    a mechanism, that will just catch exceptions on client side
    */
   public int exitValue() throws Exception;

   /**
    * Block until process has terminated.
    *
    * @return Exit code of the persistent process.
    * @throws Exception
    */
   public int waitFor() throws Exception;

   /**
    * Return the error stream from the target process. Most often this
    * will be used to redirect to a log management class. Reading through
    * this stream can cause a lock-up, and should be done in an asynch
    * style.
    *
    * @return The error stream of the process
    * @throws Exception
    */
   public InputStream getErrorStream() throws Exception;

   /**
    * Send the error output of the process to the given stream instead of getErrorStream().
    */
   public void setErrorStream(OutputStream stream);

   /**
    * Return the standard output stream from the target process
    *
    * @return The standard output stream of the process.
    * @throws Exception
    */
   public InputStream getInputStream() throws Exception;

   /**
    * Feed the process from the given stream instead of getOutputStream().
    */
   public void setInputStream(InputStream stream);

   /**
    * Get the stream into which the commands will be piped.
    *
    * @return The output stream for the process.
    * @throws Exception
    */
   public OutputStream getOutputStream() throws Exception;

   /**
    * Send the standard output of the process to the given stream instead of getInputStream().
    */
   public void setOutputStream(OutputStream stream);

   /**
    * Set the environment variable(s), if the process supports persistent
    * environment variables. By default, environment vars aren't returned.
    *
    * @param envVariable The name of the variable
    * @param value The value of the variable
    */
   public void setEnv(byte[] envVariable, byte[] value);
}
