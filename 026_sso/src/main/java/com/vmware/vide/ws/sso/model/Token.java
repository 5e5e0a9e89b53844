package com.vmware.vide.ws.sso.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The auth key a client gets after signing in; later requests carry it as
 * "Authorization: AuthorizationKey=&lt;key&gt;".
 */
@XmlRootElement(name = "Token")
public class Token {
   private String authToken;
   private final long creationTime = System.currentTimeMillis();

   @XmlElement
   public String getAuthToken() {
      return authToken;
   }

   public void setAuthToken(String authToken) {
      this.authToken = authToken;
   }

   @XmlTransient
   public long getCreationTime() {
      return creationTime;
   }
}
