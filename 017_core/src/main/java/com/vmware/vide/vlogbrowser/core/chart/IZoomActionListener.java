package com.vmware.vide.vlogbrowser.core.chart;

/**
 * Interface for listeners, that should be informed about zooming actions on a
 * chart
 */
public interface IZoomActionListener {

   /**
    * @param event
    *           to be informed about zoom action
    */
   void zoomPerformed(ZoomEvent event);
}
