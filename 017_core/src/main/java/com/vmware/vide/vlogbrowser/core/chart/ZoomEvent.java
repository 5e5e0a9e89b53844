package com.vmware.vide.vlogbrowser.core.chart;

/**
 * Event data passed to {@link IZoomActionListener}
 */
public class ZoomEvent {
   /**
    * {@link ZoomEvent} could be one of three
    */
   public enum ZoomEventType {
      ZOOM_IN, ZOOM_OUT, ZOOM_DATE
   } ;

   /**
    * Package-private, so only code in this package can read the zoom type.
    */
   ZoomEventType type;

   /**
    * Constructor
    * 
    * @param type
    *           of zoom action
    */
   public ZoomEvent(ZoomEventType type) {
      this.type = type;
   }
}
