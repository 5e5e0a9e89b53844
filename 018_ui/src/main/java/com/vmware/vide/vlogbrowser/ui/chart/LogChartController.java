/*
 * Shows a chart inside an SWT widget with one bar subplot per log file, all sharing one time axis.
 * listSubplot is kept in the same order as the combined plot's subplots, so a subplot index from a
 * click maps to its log. A short press and release is turned into a time on the shared axis and
 * passed, with that log, to each registered listener. As a filter listener it rebuilds the dataset
 * of the subplot whose log owns the filtered list.
 */
package com.vmware.vide.vlogbrowser.ui.chart;

import com.vmware.vide.vlogbrowser.core.chart.IFilterListener;
import com.vmware.vide.vlogbrowser.core.chart.ILogFile;
import com.vmware.vide.vlogbrowser.core.chart.ILogItemListener;
import com.vmware.vide.vlogbrowser.core.model.LogItem;
import com.vmware.vide.vlogbrowser.core.model.util.IFilteredList;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.swt.ChartComposite;

/**
 * The activity chart: one bar plot per log file over a shared time axis. A click in a plot tells
 * the log item listeners which log and date were clicked; a filter applied to a shown log redraws
 * its plot.
 */
public class LogChartController implements IFilterListener<LogItem> {

   private final CombinedDomainXYPlot combinedPlot = new CombinedDomainXYPlot(new DateAxis("Time"));
   private final ChartComposite chartComposite;
   private final List<LogSubplot> listSubplot = new ArrayList<LogSubplot>();
   private final List<ILogItemListener> listeners = new ArrayList<ILogItemListener>();
   /**
    * Where the last mouse press happened, compared on release to tell a click from a drag.
    */
   private int downX;
   private int downY;

   public LogChartController(Composite parent) {
      combinedPlot.setGap(8);
      JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, combinedPlot, false);
      chartComposite = new ChartComposite(parent, SWT.NONE, chart, true);
      // A press and release at the same place is a click; a drag is left to the chart's zoom.
      chartComposite.addSWTListener(new MouseAdapter() {
         @Override
         public void mouseDown(MouseEvent e) {
            downX = e.x;
            downY = e.y;
         }

         @Override
         public void mouseUp(MouseEvent e) {
            // Only the left button counts, moved at most 2 pixels on each axis. A release at (102,
            // 51) after a press at (100, 50) is a click; a release at (104, 50) is not.
            if (e.button == 1 && Math.abs(e.x - downX) <= 2 && Math.abs(e.y - downY) <= 2) {
               clicked(e.x, e.y);
            }
         }
      });
   }

   private void clicked(int x, int y) {
      PlotRenderingInfo info = chartComposite.getChartRenderingInfo().getPlotInfo();
      Point2D p = chartComposite.translateScreenToJava2D(new Point(x, y));
      // getSubplotIndex gives -1 outside every subplot. The range check also rejects an index with
      // no entry in listSubplot.
      int index = info.getSubplotIndex(p);
      if (index < 0 || index >= listSubplot.size()) {
         return;
      }
      // The screen x is turned into milliseconds using the clicked subplot's own data area, since
      // the subplots share the axis but each is drawn in its own area.
      double millis = combinedPlot.getDomainAxis().java2DToValue(p.getX(),
            info.getSubplotInfo(index).getDataArea(), combinedPlot.getDomainAxisEdge());
      ILogFile logFile = listSubplot.get(index).getLogFile();
      // Iterates over a copy, so a listener may add or remove listeners from mouseClicked.
      for (ILogItemListener listener : new ArrayList<ILogItemListener>(listeners)) {
         listener.mouseClicked(logFile, new Date((long) millis));
      }
   }

   public void addLogItemListener(ILogItemListener listener) {
      listeners.add(listener);
   }

   public void removeLogItemListener(ILogItemListener listener) {
      listeners.remove(listener);
   }

   public List<LogSubplot> getListSubplot() {
      return listSubplot;
   }

   public boolean isLogOpenedOnChart(ILogFile logFile) {
      for (LogSubplot subplot : listSubplot) {
         // Matching uses the log file's equals, not identity.
         if (subplot.getLogFile().equals(logFile)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Replaces the shown plots with one per given log file, in the given order.
    */
   public void buildChart(List<ILogFile> logFiles) {
      // Iterates over a copy because removePlot removes from listSubplot.
      for (LogSubplot subplot : new ArrayList<LogSubplot>(listSubplot)) {
         removePlot(subplot);
      }
      for (ILogFile logFile : logFiles) {
         XYBarRenderer renderer = new XYBarRenderer();
         renderer.setBarPainter(new StandardXYBarPainter());
         renderer.setShadowVisible(false);
         NumberAxis countAxis = new NumberAxis(logFile.getName());
         countAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
         // Each plot gets its own count axis, labelled with the log's name and limited to
         // whole-number ticks.
         XYPlot plot = new XYPlot(LogDatasetManager.createDataset(logFile), null, countAxis, renderer);
         combinedPlot.add(plot);
         // Adding to the combined plot and to listSubplot in the same order keeps click indexes
         // aligned.
         listSubplot.add(new LogSubplot(logFile, plot));
      }
   }

   public void removePlot(LogSubplot subplot) {
      combinedPlot.remove(subplot.getPlot());
      listSubplot.remove(subplot);
   }

   /**
    * Counts the log's entries again, e.g. after it was reloaded.
    */
   public void updatePlot(LogSubplot subplot) {
      // A disposed chart widget gets no new dataset.
      if (!chartComposite.isDisposed()) {
         subplot.getPlot().setDataset(LogDatasetManager.createDataset(subplot.getLogFile()));
      }
   }

   @Override
   public void filterPerformed(IFilteredList<LogItem> list) {
      for (LogSubplot subplot : listSubplot) {
         // Compared by identity, so only the subplot whose log owns this exact list is redrawn.
         if (subplot.getLogFile().getFilterList() == list) {
            updatePlot(subplot);
         }
      }
   }
}
