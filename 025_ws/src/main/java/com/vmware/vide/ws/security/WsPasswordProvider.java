/*
 * Equinox password provider that supplies the master password held by SecurePreferencesManager,
 * whatever the container or password type.
 */
package com.vmware.vide.ws.security;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;

public class WsPasswordProvider extends PasswordProvider {
   public PBEKeySpec getPassword(IPreferencesContainer container, int passwordType) {
      String masterPassword = SecurePreferencesManager.getInstance().getPassword();
      return new PBEKeySpec(masterPassword.toCharArray());
   }

   public boolean retryOnError(Exception exception, IPreferencesContainer container) {
      // Returning false means a failed decryption is not retried with another password.
      return false;
   }
}
