/*
 * A browser view for the inheritance view id; it adds nothing beyond that id.
 */
package com.vmware.vide.cimtools.ui.cimbrowser;

public class InheritanceView extends BrowserView {
   
   /**
    * Constructor
    */
   public InheritanceView() {
      super("com.vmware.vide.cimtools.inheritanceview");   
   }      
}
