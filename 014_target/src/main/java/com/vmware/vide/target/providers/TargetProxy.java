package com.vmware.vide.target.providers;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A target as the web service sends and receives it (XML or JSON). The password is only read from
 * requests; a proxy built from a target leaves it empty, so it is never sent back.
 */
@XmlRootElement(name = "TargetProxy")
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetProxy {

   private String name;
   private String host;
   private String type;
   private String description;
   private String user;
   private String password;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getHost() {
      return host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getUser() {
      return user;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public String getPassword() {
      return password;
   }
}
