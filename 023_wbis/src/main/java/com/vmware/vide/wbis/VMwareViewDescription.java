/*
 * Immutable holder for a view contribution: showView receives the id when the view's menu entry is
 * chosen, and the name and icon label that entry.
 */
package com.vmware.vide.wbis;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 *
 * Contains the view description information
 * 
 */
public class VMwareViewDescription {
   private final String name;
   private final String id;
   private final ImageDescriptor imageDesc;



   /**
    * Constructor.
    * 
    * @param id
    * @param name
    * @param imageDesc
    */
   public VMwareViewDescription(
      String id,
      String name,
      ImageDescriptor imageDesc) {

      this.id = id;
      this.name = name;
      this.imageDesc = imageDesc;
   }



   public String getName() {

      return this.name;
   }



   public ImageDescriptor getImageDescriptor() {

      return this.imageDesc;
   }



   public String getId() {

      return this.id;
   }
}
