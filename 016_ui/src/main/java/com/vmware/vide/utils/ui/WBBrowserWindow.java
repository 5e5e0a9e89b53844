/*
 * Opens a top-level window holding an embedded browser and a status line. Page titles become the
 * window title, status text goes to the status line, and load progress drives the status line's
 * progress monitor. newSite and lastProgress carry progress state between browser events, so each
 * page starts a fresh task.
 */
package com.vmware.vide.utils.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.browser.BrowserViewer;

public class WBBrowserWindow extends ApplicationWindow {
	private String url;
	/**
	 * True until the first progress event of a page begins a task; set true again when a page
	 * finishes.
	 */
	private boolean newSite = true;
	/**
	 * Percentage already reported to the monitor for the current page.
	 */
	private int lastProgress;
	
	public WBBrowserWindow(Shell parentShell, String url) {
		super(parentShell);
		this.url = url;
		// Must be called before the window's shell is created, so that a status line manager
		// exists for the listeners.
		addStatusLine();
	}
	  
	protected Control createContents(Composite parent) {
	   Composite composite = new Composite(parent, SWT.NONE);
	   composite.setLayout(new FillLayout());

	   // location bar and navigation buttons
	   BrowserViewer browser = new MyBrowserViewer(composite, 6);
	   browser.addPropertyChangeListener(new PropertyChangeListener() {
		   public void propertyChange(PropertyChangeEvent event) {
		     if (event.getPropertyName().equals("title")) //$NON-NLS-1$
		       getShell().setText((String)event.getNewValue());
		   }
	   });
	   browser.getBrowser().addStatusTextListener(new StatusTextListener() {  
		   public void changed(StatusTextEvent event) {  
			   setStatus(event.text);  
		   }  
	   });  

	   browser.getBrowser().addProgressListener(new ProgressListener() {  
	        public void changed(ProgressEvent event) {  
	        	// Events with no known total are ignored, which also avoids a division by zero.
	        	if(event.total <= 0)
	        		return;

	        	StatusLineManager manager = getStatusLineManager();
	            if (manager != null) {  
	            	// Percent loaded; for example, current 30 of total 120 gives 25.
	            	int progress = event.current*100/event.total;
	            	final IProgressMonitor mon = manager.getProgressMonitor();
	            	if (progress == 100) {
	            		mon.done();
	            		newSite = true;
	            		return;
	            	}
	            	
	            	// The first event of a page only begins the task, and later events report the
	            	// increase. For example, lastProgress 10 and progress 25 reports 15 units.
	            	if (newSite) {
	            		mon.beginTask("", 100);
	            		lastProgress = 0;
	            		newSite = false;
	            	} else if (progress > lastProgress) {
	            	  mon.worked(progress - lastProgress);
	            	  lastProgress = progress;
	            	}
	            }
	        }  
	        
	        public void completed(ProgressEvent event) {  
                StatusLineManager manager = getStatusLineManager();
                if (manager != null) {
            	  final IProgressMonitor mon = manager.getProgressMonitor();
            	  mon.done();
                }
                newSite = true;
	        }  
	   });  

	   if (url != null && !url.isEmpty())
	       browser.setURL(url);

	   // Sets the window shell to 800 by 600 pixels.
	   parent.setSize(800, 600);
	   
	   return composite;
	}

	/**
	 * Skips updates to the navigation buttons and the history once their widgets are disposed,
	 * because SWT throws when a disposed widget is used.
	 */
	private class MyBrowserViewer extends BrowserViewer {
		public MyBrowserViewer(Composite parent, int style) {
			super(parent, style);
		}
		
		@Override
		protected void updateBackNextBusy() {
			if (isDisposed())
				return;

			if (back.isDisposed() || forward.isDisposed() || busy.isDisposed())
				return;
			
			super.updateBackNextBusy();
		}
		
		@Override
		protected void updateHistory() {
			if (combo.isDisposed())
				return;
			
			super.updateHistory();
		}		
	}
}
