package com.vmware.vide.target.providers;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A target type as the web service lists it: its id and description.
 */
@XmlRootElement(name = "TargetType")
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetType {

   private String id;
   private String description;

   /**
    * For JAXB.
    */
   TargetType() {
   }

   public TargetType(String id, String description) {
      this.id = id;
      this.description = description;
   }
}
