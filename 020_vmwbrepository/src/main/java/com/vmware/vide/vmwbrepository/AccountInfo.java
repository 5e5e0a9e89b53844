package com.vmware.vide.vmwbrepository;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of the authentication service. With generateSessionToken=true it carries the session
 * token that later requests send in place of the password.
 */
@XmlRootElement(name = "accountInfo")
public class AccountInfo {

   String sessionToken;

   @XmlElement
   public String getSessionToken() {
      return sessionToken;
   }

   public void setSessionToken(String value) {
      this.sessionToken = value;
   }
}
