package com.vmware.vide.target.api;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model object holding data required to identify and create target types.
 *
 */
@XmlRootElement(name = "TargetType")
public class TargetType {

   // ID of TargetType.  This field will be stored and associated with a ITarget instance
   // for use later when the user needs to describe the target to the user
   private String id;

   // Unique name for user to identify target type
   private String description;

   // boolean reflecting whether file browser should be accessible when
   // TargetType is in use.
   private boolean isFileSystemSupported;

   // ID used to corrolate this TargetType with an RSE SystemTypeName.  Strategy currently
   // is to use ITarget.getHostname() and this field.  This implies that any TargetTypes
   // without this field will be IP-centric.
   private String rseSystemTypeId;

   // boolean reflecting whether ssh can be used a communication method with the target
   private boolean isSshSupported;

   /**
    * No-argument constructor needed by JAXB to create instances when unmarshalling.
    */
   public TargetType() {
   }

   public TargetType(String id, String description, boolean isFileSystemSupported,
         String rseSystemTypeId, boolean isSshSupported) {
      super();
      this.id = id;
      this.description = description;
      this.isFileSystemSupported = isFileSystemSupported;
      this.rseSystemTypeId = rseSystemTypeId;
      this.isSshSupported = isSshSupported;
   }

   /**
    * The id is written as an XML attribute, and the other properties as child elements.
    */
   @XmlAttribute
   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   @XmlElement
   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   @XmlElement
   public boolean isFileSystemSupported() {
      return isFileSystemSupported;
   }

   public void setFileSystemSupported(boolean isFileSystemSupported) {
      this.isFileSystemSupported = isFileSystemSupported;
   }

   @XmlElement
   public String getRseSystemTypeId() {
      return rseSystemTypeId;
   }

   /**
    * A null value keeps this type out of the RSE lookup map in TargetTypeRegistry, so it can be
    * found only by id.
    */
   public void setRseSystemTypeId(String rseSystemTypeId) {
      this.rseSystemTypeId = rseSystemTypeId;
   }

   @XmlElement
   public boolean isSshSupported() {
      return isSshSupported;
   }

   public void setSshSupported(boolean isSshSupported) {
      this.isSshSupported = isSshSupported;
   }
}
