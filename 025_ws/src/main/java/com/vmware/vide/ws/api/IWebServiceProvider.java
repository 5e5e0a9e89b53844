/*
 * Describes a deployable web service: its init step, context path and WAR base.
 */
package com.vmware.vide.ws.api;

public interface IWebServiceProvider {
   public void init() throws Exception;

   public String getContextPath();

   public String getWarBase();
}
