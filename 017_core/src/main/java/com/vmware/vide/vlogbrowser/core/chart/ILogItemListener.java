package com.vmware.vide.vlogbrowser.core.chart;

import java.util.Date;

/**
 * Click listener for time line charts
 */
public interface ILogItemListener {
   /**
    * Receives the log file of the clicked chart and the date at the click.
    */
   void mouseClicked(ILogFile logFile, Date clickDate);
}
