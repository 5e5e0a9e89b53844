/*
 * Acts as the plug-in activator for an Eclipse UI plug-in. start publishes this instance for
 * getDefault and hooks an XMLRemoveListener into the workspace's resource change notifications,
 * and stop removes it again. The shared image registry is filled on first use from GIF files under
 * the bundle's icons folder, keyed by file name. getResource turns a class-relative resource into
 * a local File, or null when that fails.
 */
package com.vmware.vide.vxmleditor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.vmware.vide.vxmleditor"; //$NON-NLS-1$
	/**
	 * Each image key is also the icon's file name under icons/, because initializeImageRegistry
	 * passes the same string as key and file name.
	 */
	public static final String IMG_FORM_BG = "from_background.gif";
	public static final String IMG_HORIZONTAL = "toolbar_horizontal.gif";
	public static final String IMG_VERTICAL = "toolbar_vertical.gif";
	
	public static final String IMG_OBJ_ELEMENT = "element_obj.gif";
	public static final String IMG_OBJ_ATTRIBUTE = "attribute_obj.gif";
	public static final String IMG_OBJ_TXTEXT = "text.gif";
	public static final String IMG_OBJ_CDATASECTION = "cdatasection.gif";
	public static final String IMG_OBJ_ENTITY = "entity.gif";
	public static final String IMG_OBJ_PROCESSINGINSTRUCTION = "proinst_obj.gif";
	public static final String IMG_OBJ_COMMENT = "comment_obj.gif";
	public static final String IMG_OBJ_DOCTYPE = "doctype.gif";
	public static final String IMG_OBJ_NOTATION = "notation.gif";
	
	
	public static final RGB XML_COMMENT = new RGB(128, 0, 0);
	public static final RGB PROC_INSTR = new RGB(128, 128, 128);
	public static final RGB STRING = new RGB(0, 128, 0);
	public static final RGB DEFAULT = new RGB(0, 0, 0);
	public static final RGB TAG = new RGB(0, 0, 128);
	
	// The shared instance
	private static Activator plugin;

	/**
	 * Kept so that stop removes the listener from the same workspace that start added it to.
	 */
	private IWorkspace workspace;
	private XMLRemoveListener removeListener;

	/**
	 * The constructor
	 */
	public Activator() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		removeListener = new XMLRemoveListener();
		this.workspace = ResourcesPlugin.getWorkspace();
		// From here until stop, the listener receives every workspace resource change event.
		workspace.addResourceChangeListener(removeListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		workspace.removeResourceChangeListener(removeListener);
		removeListener = null;

		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns the image descriptor registered in the image registry under
	 * the given key
	 * 
	 * @param path
	 *            the registry key
	 * @return the image descriptor
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		// getImageRegistry builds the registry through initializeImageRegistry on first access; an
		// unregistered key yields null.
		return getImageRegistry().getDescriptor(path);
	}

	public Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	/**
	 * Called by AbstractUIPlugin once, when the registry is first created.
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {
		registerImage(reg, IMG_FORM_BG, IMG_FORM_BG);
		registerImage(reg, IMG_HORIZONTAL, IMG_HORIZONTAL);
		registerImage(reg, IMG_VERTICAL, IMG_VERTICAL);
		registerImage(reg, IMG_OBJ_ELEMENT, IMG_OBJ_ELEMENT);
		registerImage(reg, IMG_OBJ_ATTRIBUTE, IMG_OBJ_ATTRIBUTE);
		registerImage(reg, IMG_OBJ_TXTEXT, IMG_OBJ_TXTEXT);
		registerImage(reg, IMG_OBJ_CDATASECTION, IMG_OBJ_CDATASECTION);
		registerImage(reg, IMG_OBJ_ENTITY, IMG_OBJ_ENTITY);
		registerImage(reg, IMG_OBJ_PROCESSINGINSTRUCTION, IMG_OBJ_PROCESSINGINSTRUCTION);
		registerImage(reg, IMG_OBJ_COMMENT, IMG_OBJ_COMMENT);
		registerImage(reg, IMG_OBJ_DOCTYPE, IMG_OBJ_DOCTYPE);
		registerImage(reg, IMG_OBJ_NOTATION, IMG_OBJ_NOTATION);
	}

	private void registerImage(ImageRegistry reg, String key, String fName) {
		try {

			// The path is relative to the bundle root, e.g. "element_obj.gif" becomes
			// icons/element_obj.gif.
			IPath path = new Path("icons/" + fName);
			URL url = FileLocator.find(this.getBundle(), path, null);
			// A missing icon leaves its key unregistered, so getImage returns null for it.
			if (url != null) {
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				reg.put(key, desc);
			}
		} catch (Exception e) {
			// The error is printed rather than rethrown, so one failing icon does not stop the
			// remaining registrations.
			System.out.println(e.getMessage());
		}
	}

	public File getResource(String resourceName){
	    try {
	    // Class.getResource resolves the name relative to this class's package unless it starts
	    // with "/".
	    URL resource = getClass().getResource(resourceName);
	    // FileLocator.toFileURL can copy bundle content out to disk so that it gets a plain file
	    // path.
	    URL url = resource == null ? null : FileLocator.toFileURL(resource);
	    if (url != null && url.getFile() != null && new File(url.getFile()).exists())
	        return new File(url.getFile());
	    } 
	    catch (IOException e) {
			System.out.println(e.getMessage());
	    }
	    // Reached when the resource is missing, is not an existing file, or conversion threw an
	    // IOException.
	    return null;
	}	
}
