/*
 * Opens Equinox secure storage under a master password kept in a key file in the platform
 * configuration area. On first use it generates a password, clears the store, writes the key file
 * and stores an encrypted marker. Later runs read the password back and decrypt the marker to
 * prove it still matches. init must run first, because WsPasswordProvider fetches the password
 * from this singleton.
 */
package com.vmware.vide.ws.security;

import com.vmware.vide.utils.digest.DigestHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class SecurePreferencesManager {
   private static final String PASSWORD_PROVIDER_ID = "com.vmware.vide.ws.security.WsPasswordProvider";
   private static final String MASTER_CHECK = "com.vmware.vide.ws.security.master";

   private ISecurePreferences preferences;
   private String password;

   private static class SecurePreferencesManagerHolder {
      private static final SecurePreferencesManager INSTANCE = new SecurePreferencesManager();
   }

   public static SecurePreferencesManager getInstance() {
      return SecurePreferencesManagerHolder.INSTANCE;
   }

   private SecurePreferencesManager() {
   }

   /**
    * Hashes a random UUID with DigestHelper.getMd5, so each new store gets an unpredictable
    * password.
    */
   private String createKey() throws NoSuchAlgorithmException {
      String random = UUID.randomUUID().toString();
      return DigestHelper.getMd5(random);
   }

   public void init(URL location) throws URISyntaxException, IOException, StorageException,
         NoSuchAlgorithmException {
      // Require our own password provider for the secure storage
      Map<String, String> options = new HashMap<String, String>();
      // Pins the store to WsPasswordProvider's ID, so only that provider supplies the master
      // password.
      options.put("org.eclipse.equinox.security.storage.requiredID", PASSWORD_PROVIDER_ID);
      // Check for the key in the file
      File keyFile = new File(Platform.getConfigurationLocation().getURL().getFile(), "vmwb.key");
      if (keyFile.canRead()) {
         // Read the key from the file
         InputStream in = new FileInputStream(keyFile);
         BufferedReader keyReader = new BufferedReader(new InputStreamReader(in));
         try {
            // Only the first line is used, with surrounding whitespace trimmed; password is set
            // before the store opens so the provider can return it.
            password = keyReader.readLine().trim();
         } finally {
            keyReader.close();
         }
         // Make sure we know the key password
         preferences = SecurePreferencesFactory.open(location, options);
         try {
            // Decrypting the marker throws StorageException when the password no longer matches
            // the one that encrypted it.
            preferences.get(MASTER_CHECK, null);
         } catch (StorageException e) {
            throw new SecurityException("The master key has been tampered with");
         }
      } else {
         // If the file isn't there, generate a password and open the password store
         password = createKey();
         preferences = SecurePreferencesFactory.open(location, options);
         // Entries encrypted under an earlier, lost password could not be read, so the store is
         // emptied before the new key takes effect.
         preferences.clear();
         BufferedWriter keyWriter = new BufferedWriter(new FileWriter(keyFile));
         try {
            keyWriter.write(password);
         } finally {
            keyWriter.close();
         }
         // The true flag stores the marker encrypted, and flush persists it so the next init can
         // verify the key.
         preferences.put(MASTER_CHECK, MASTER_CHECK, true);
         preferences.flush();
      }
   }

   public ISecurePreferences getSecurePreferences() {
      return preferences;
   }

   /**
    * Protected so WsPasswordProvider in the same package can fetch it.
    */
   protected String getPassword() {
      return password;
   }
}
