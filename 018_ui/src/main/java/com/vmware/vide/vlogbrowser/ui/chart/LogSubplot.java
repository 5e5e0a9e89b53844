/*
 * Pairs a log file with the chart plot drawn for it; the plot is reachable only inside the chart
 * package, the log file from anywhere.
 */
package com.vmware.vide.vlogbrowser.ui.chart;

import com.vmware.vide.vlogbrowser.core.chart.ILogFile;

import org.jfree.chart.plot.XYPlot;

/**
 * One log file's part of the activity chart.
 */
public class LogSubplot {
   private final ILogFile logFile;
   private final XYPlot plot;

   LogSubplot(ILogFile logFile, XYPlot plot) {
      this.logFile = logFile;
      this.plot = plot;
   }

   public ILogFile getLogFile() {
      return logFile;
   }

   XYPlot getPlot() {
      return plot;
   }
}
