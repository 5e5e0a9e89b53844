package com.vmware.vide.wbis;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * Contains all the attributes of editor collected from extension element.
 * 
 */
public class VMwareEditorDescription {
   /**
    * Immutable holder for one editor extension. Every field is set once in the constructor, and
    * any of them may be null.
    */
   private final String id;
   private final String name;
   private final String clazz;
   private final String extensions;
   private final String filenames;
   private final ImageDescriptor imageDescriptor;



   /**
    * Constructor.
    * 
    * @param id
    * @param name
    * @param icon
    * @param clazz
    * @param extensions
    * @param filenames
    */
   VMwareEditorDescription(
      String id,
      String name,
      ImageDescriptor icon,
      String clazz,
      String extensions,
      String filenames) {

      this.id = id;
      this.name = name;
      this.imageDescriptor = icon;
      this.clazz = clazz;
      this.extensions = extensions;
      this.filenames = filenames;
   }



   /**
    * @return the id
    */
   public String getId() {

      return this.id;
   }



   /**
    * @return the name
    */
   public String getName() {

      return this.name;
   }



   /**
    * @return the clazz
    */
   public String getClazz() {

      return this.clazz;
   }



   /**
    * @return the extensions
    */
   public String getExtensions() {

      return this.extensions;
   }



   /**
    * @return the filenames
    */
   public String getFilenames() {

      return this.filenames;
   }



   /**
    * @return the imageDescriptor
    */
   public ImageDescriptor getImageDescriptor() {

      return this.imageDescriptor;
   }
}
