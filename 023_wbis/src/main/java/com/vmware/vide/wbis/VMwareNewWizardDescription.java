/*
 * Immutable holder for a new-wizard contribution: id, display name, icon descriptor and wizard
 * class name, all fixed at construction and exposed through getters.
 */
package com.vmware.vide.wbis;

import org.eclipse.jface.resource.ImageDescriptor;

public class VMwareNewWizardDescription {
   private final String name;
   private final String id;
   private final ImageDescriptor imageDesc;
   private final String clazz;



   public VMwareNewWizardDescription(
      String id,
      String name,
      ImageDescriptor imageDesc,
      String clazz) {

      this.name = name;
      this.id = id;
      this.imageDesc = imageDesc;
      this.clazz = clazz;
   }



   public String getName() {

      return this.name;
   }



   public String getId() {

      return this.id;
   }



   public ImageDescriptor getImageDescriptor() {

      return this.imageDesc;
   }



   /**
    * Returns the class name only as a string; loading the class is left to the caller.
    */
   public String getClassName() {

      return this.clazz;
   }
}
