package com.vmware.vide.utils.security;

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

/**
 * Wrapper class for managing the bundle-internal security preferences.
 */
public class SecurePreferencesManager {

   private static final String PASSWORD_PROVIDER_ID = 
         "com.vmware.vide.utils.security.AutoPasswordProvider";  //$NON-NLS-1$
   private static final String MASTER_CHECK = 
         "com.vmware.vide.utils.security.master";  //$NON-NLS-1$
   
   /**
    * Holder idiom: the instance is created on the first getInstance call, and class initialization
    * makes this thread-safe without locking.
    */
   private static class SecurePreferencesManagerHolder {
      private static final SecurePreferencesManager INSTANCE = new SecurePreferencesManager();
   }
   
   public static SecurePreferencesManager getInstance() {
      return SecurePreferencesManagerHolder.INSTANCE;
   }
   
   private ISecurePreferences preferences;
   private String password;
   
   /**
    * Private constructor, external instantiation not allowed on this class. Use
    * {@link SecurePreferencesManager#getInstance()} to get a reference to the
    * only one instance of the class.
    */
   private SecurePreferencesManager() {
   }
   
   private String createKey() throws NoSuchAlgorithmException {
      String value = UUID.randomUUID().toString();
      return DigestHelper.getMd5(value);
   }
   
   /**
    * Initialize secure preferences. This needs to be called once plugin
    * has been started.
    * @param storage storage associated with bundle.
    * @throws URISyntaxException invalid storage URI.
    * @throws IOException error creating/reading preference file.
    * @throws StorageException
    */
   @SuppressWarnings("boxing")
   public void init(URL storage) 
         throws URISyntaxException, IOException, 
                StorageException, NoSuchAlgorithmException {
      Map<String, String> options = new HashMap<String,String>();
      // requiredID forces the storage to use AutoPasswordProvider, so the user is never prompted
      // for a password.
      options.put("org.eclipse.equinox.security.storage.requiredID", PASSWORD_PROVIDER_ID); //$NON-NLS-1$
      // The key file lives in the configuration area, so every workspace started from this
      // installation shares it.
      File key = new File(Platform.getConfigurationLocation().getURL().getFile(),
                          "vmwb.key"); //$NON-NLS-1$
      if (key.canRead())
      {
         InputStream stream = new FileInputStream(key);
         BufferedReader reader = new BufferedReader(
               new InputStreamReader(stream));
         try
         {
             // Only the first line of the key file is used, with surrounding whitespace removed.
             password = reader.readLine().trim();
         }
         finally {
            reader.close();
         }
         preferences = SecurePreferencesFactory.open(storage, options);
         try
         {
            // Reading the marker forces decryption with the loaded password; a StorageException
            // means the key file no longer matches the stored data.
            preferences.get(MASTER_CHECK, null);
         }
         catch (StorageException e)
         {
            throw new SecurityException("The master key has been tampered with"); 
         }
      }
      else 
      {
         password = createKey();
         preferences = SecurePreferencesFactory.open(storage, options);
         // Entries encrypted under an earlier key cannot be read with a new key, so existing
         // storage is cleared before use.
         preferences.clear();
         BufferedWriter writer = new BufferedWriter(new FileWriter( key ));
         try {
            writer.write(password);
         }
         finally {
            writer.close();
         }
         // The encrypted marker is what later starts check against, and flush persists it
         // immediately.
         preferences.put(MASTER_CHECK, MASTER_CHECK, true); //$NON-NLS-1$
         preferences.flush();
      }
   }
     
   /**
    * Retrieve the bundle secure preferences root.
    * @return the secure preference root.
    */
   public ISecurePreferences getSecurePreferences() {
      return preferences;
   }        
      
   /**
    * Protected, so only classes in this package, such as the password provider, can read it.
    */
   protected String getPassword(){
      return password;      
   }
   
}
