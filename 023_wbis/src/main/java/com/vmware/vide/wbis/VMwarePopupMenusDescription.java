/*
 * Immutable record of one popup-menu contribution. PopupMenusContributionItem reads it to decide
 * whether an entry appears, whether it is enabled and which delegate class to run.
 */
package com.vmware.vide.wbis;

import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

/**
 *
 * Store the popup menu description information.
 * 
 */
public class VMwarePopupMenusDescription {
   private final String name;
   /**
    * PopupMenusContributionItem turns a description into a menu item only when this is null or
    * "push".
    */
   private final String style;
   private final ImageDescriptor imageDesc;
   private final String actionId;
   private final String actionClass;
   /**
    * When set, the entry depends on the selection; when null, targetId decides instead.
    */
   private final String objectClass;
   /**
    * When true, each selected element must adapt to IResource.
    */
   private final boolean adaptable;
   /**
    * Holds the selection-count rule, such as "!", "?", "+", "multiple", "*", "3" or "2+".
    */
   private final String enablesFor;
   /**
    * Bundle whose class loader resolves actionClass and objectClass.
    */
   private final Bundle bundle;
   private final String nameFilter;
   private final String targetId;



   /**
    * The id parameter becomes actionId, label becomes name, and enables becomes enablesFor.
    */
   public VMwarePopupMenusDescription(
      String id,
      String label,
      String style,
      ImageDescriptor imgDesc,
      String actionClass,
      String objectClass,
      String targetId,
      String nameFilter,
      boolean adaptable,
      String enables,
      Bundle bundle) {

      this.actionId = id;
      this.name = label;
      this.style = style;
      this.imageDesc = imgDesc;
      this.actionClass = actionClass;
      this.objectClass = objectClass;
      this.targetId = targetId;
      this.nameFilter = nameFilter;
      this.adaptable = adaptable;
      this.enablesFor = enables;

      this.bundle = bundle;
   }



   public String getName() {

      return this.name;
   }



   public String getStyle() {

      return this.style;
   }



   public ImageDescriptor getImageDescriptor() {

      return this.imageDesc;
   }



   public String getActionId() {

      return this.actionId;
   }



   public String getActionClass() {

      return this.actionClass;
   }



   public String getObjectClass() {

      return this.objectClass;
   }



   public String getTargetId() {

      return this.targetId;
   }



   public boolean isAdaptable() {

      return this.adaptable;
   }



   public String getEnablesFor() {

      return this.enablesFor;
   }



   public Bundle getBundle() {

      return this.bundle;
   }



   public String getNameFilter() {

      return this.nameFilter;
   }
}
