package com.vmware.vide.vxmleditor;

import com.vmware.vide.vxmleditor.multipageeditor.XMLPageEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**  
 * If you wish to allow the XMLPageEditor to close itself 
 * when the associated vXML file is removed then add 
 * this class as a resource listener.
 */
public class XMLRemoveListener implements IResourceChangeListener {
	public void resourceChanged(IResourceChangeEvent event) {
        
		// Only POST_CHANGE events are handled, since they carry the finished delta; every other
		// event type is ignored.
		// Without a workbench (the headless server) there are no editors to close.
		if(event.getType() != IResourceChangeEvent.POST_CHANGE || !PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IResourceDelta rootDelta = event.getDelta();
		
		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor(){
			public boolean visit(IResourceDelta delta) {
				if(delta.getKind() == IResourceDelta.REMOVED){
						final IResource resource = delta.getResource();
						// Close the editor on this file
						Display.getDefault().asyncExec( new Runnable() {
							// Runs later on the UI thread, because workbench pages and editors
							// must only be touched from that thread.
							public void run() {
								IWorkbenchPage page;
								IPath location = resource.getLocation();
								List<XMLPageEditor> vXMLEditors = getAllOpenvXMLEditors();
										for(int i=0;i<vXMLEditors.size();i++) {
											// Matches the editor's file path against the removed
											// resource's location, and closes every matching editor.
											if(location != null && location.toOSString().equals(vXMLEditors.get(i).getFileName())) {
												// Passing false closes the editor without asking to
												// save, since the file no longer exists.
												page = vXMLEditors.get(i).getSite().getPage();
												page.closeEditor(vXMLEditors.get(i), false);
											}
										}
								}
						} );
				}
				// Returning true keeps descending, so files inside a removed folder are visited
				// too.
				return true;
			}
		};
		
		try {
			// A CoreException from the visitor is dropped and leaves the editors open.
			rootDelta.accept(visitor);
		} catch (CoreException e) {}
  }
	
	/** Get all open XMLPageEditors in every workbench window
	 * 
	 * @return the list of open XMLPageEditors
	 */
	public List<XMLPageEditor> getAllOpenvXMLEditors() {
		List<XMLPageEditor> openXMLEditorList = new ArrayList<XMLPageEditor>();
		IWorkbenchWindow myWindows[] = PlatformUI.getWorkbench().getWorkbenchWindows();		    	 
		for(int i = 0; i < myWindows.length; i++) {			
			IWorkbenchPage myPage = myWindows[i].getActivePage();			
			if(myPage == null) {
				continue;
			}
			IEditorReference myRefs[] = myPage.getEditorReferences();			    	 
			for (int j = 0; j < myRefs.length; j++) {				
				// Passing false means editors that have not been restored yet are skipped, so only
				// editors already instantiated are returned.
				IEditorPart myPart = myRefs[j].getEditor(false);
				if(myPart instanceof XMLPageEditor) {
					openXMLEditorList.add((XMLPageEditor)myPart);
				}	    	 
			}	    
	    }	
		return openXMLEditorList;
	}
}
