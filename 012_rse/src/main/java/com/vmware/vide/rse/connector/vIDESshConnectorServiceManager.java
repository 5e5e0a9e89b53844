package com.vmware.vide.rse.connector;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.AbstractConnectorServiceManager;
import org.eclipse.rse.core.subsystems.IConnectorService;

/**
 * Hands out one vIDESshConnectorService per host, shared by the file and terminal subsystems of the
 * vIDE system types. While popups are suppressed, connecting never asks the user for a password.
 */
public class vIDESshConnectorServiceManager extends AbstractConnectorServiceManager {
   private static final vIDESshConnectorServiceManager instance = new vIDESshConnectorServiceManager();

   private volatile boolean suppressPopups;

   public static vIDESshConnectorServiceManager getInstance() {
      return instance;
   }

   public boolean getSuppressPopups() {
      return suppressPopups;
   }

   public void setSuppressPopups(boolean suppress) {
      suppressPopups = suppress;
   }

   @Override
   public IConnectorService createConnectorService(IHost host) {
      return new vIDESshConnectorService(host);
   }
}
