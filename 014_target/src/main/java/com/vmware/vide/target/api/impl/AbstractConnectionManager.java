package com.vmware.vide.target.api.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for implementing a manager for remote VC/ESX connections under
 * a target. This class provides methods to connect/disconnect to ESX host and
 * set/get properties about the target
 */
public abstract class AbstractConnectionManager {
   protected String host;
   protected String user;
   protected String password;
   /**
    * Per-connection property cache. Every access locks the map itself, so subclasses that touch it
    * directly must synchronize on the same object.
    */
   protected Map<String, String> properties;

   /**
    * 
    * @param host
    * @param user
    * @param password
    */
   public AbstractConnectionManager(String host, String user, String password) {
      this.host = host;
      this.user = user;
      this.password = password;
      this.properties = new HashMap<String, String>();
   }

   /**
    * Create a connection to the ESX host
    * 
    * @throws Exception
    */
   public abstract void connect() throws Exception;

   /**
    * Disconnect from ESX host
    * 
    * @throws Exception
    */
   public abstract void disconnect() throws Exception;

   /**
    * @return true while the connection to the host is open
    */
   public abstract boolean isConnected();

   /**
    * Set property about the target
    * 
    * @param key
    * @param val
    */
   public void setProperty(String key, String val) {
      synchronized (properties) {
         properties.put(key, val);
      }
   }

   /**
    * 
    * @param key
    * @return
    */
   public String getProperty(String key) {
      synchronized (properties) {
         // Returns null both for a missing key and for a key stored with a null value.
         return properties.get(key);
      }
   }
}
