package com.vmware.vide.utils.security;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;

/**
 * A simple password provider to avoid having to prompt the user for a
 * password every time.
 */
public class AutoPasswordProvider extends PasswordProvider {

   @Override
   public PBEKeySpec getPassword(IPreferencesContainer container,
                                 int passwordType) {
      // SecurePreferencesManager.init must have run first; until then the password is null.
      String password = SecurePreferencesManager.getInstance().getPassword();
      return new PBEKeySpec(password.toCharArray());
   }

   @Override
   public boolean retryOnError(Exception e, 
                               IPreferencesContainer container) {
      // A wrong password is not retried, so the storage operation fails with the error instead.
      return false;
   }

}
