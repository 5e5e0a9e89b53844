/*
 * Carries one tag element of an artifact as bound by JAXB: a category, a name and an internal flag
 * held as text.
 */
package com.vmware.vide.vmwbrepository;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tag")
public class ArtifactTag {

   String category;
   String name;
   /**
    * Kept as a string; Artifact.getTagValues shows a tag only when this reads false, ignoring
    * case.
    */
   String isInternal;
   
   @XmlElement
   public String getCategory() {
      return category;
   }
   
   public void setCategory(String value) {
      this.category = value;
   }
   
   @XmlElement
   public String getName() {
      return name;
   }
   
   public void setName(String value) {
      this.name = value;
   }
   
   @XmlElement
   public String getIsInternal() {
      return isInternal;
   }
   
   public void setIsInternal(String isInternal) {
      this.isInternal = isInternal;
   }
   
}
