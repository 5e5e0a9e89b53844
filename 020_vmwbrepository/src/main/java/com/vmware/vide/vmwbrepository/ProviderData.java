package com.vmware.vide.vmwbrepository;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One account provider of the authentication service. The id goes into the authenticate path;
 * the display name is what the login dialog lists.
 */
@XmlRootElement(name = "authenticationProvider")
public class ProviderData {

   String id;
   String displayName;

   @XmlElement
   public String getId() {
      return id;
   }

   public void setId(String value) {
      this.id = value;
   }

   @XmlElement
   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String value) {
      this.displayName = value;
   }
}
