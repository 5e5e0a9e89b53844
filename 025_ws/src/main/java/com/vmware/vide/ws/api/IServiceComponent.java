/*
 * Lifecycle contract: components start and stop, and either call may throw.
 */
package com.vmware.vide.ws.api;

public interface IServiceComponent {
   void start() throws Exception;

   void stop() throws Exception;
}
