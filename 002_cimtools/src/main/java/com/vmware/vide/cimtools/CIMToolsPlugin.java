package com.vmware.vide.cimtools;

import com.vmware.vide.utils.net.HttpLogger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CIMToolsPlugin extends AbstractUIPlugin {
    // The plug-in ID
    public static final String PLUGIN_ID = "com.vmware.vide.cimtools"; //$NON-NLS-1$

    // The shared instance
    private static CIMToolsPlugin plugin;
    
    // image names
    public static final String IMAGE_COLLAPSE = "collapseall.png";
    public static final String IMAGE_EXPAND = "expandall.png";
    
    public static final String IMAGE_ESX = "virtualMachine.png";
    public static final String IMAGE_ADDHOST = "addhost.png";
    public static final String IMAGE_REMOVEHOST = "removehost.png";
    public static final String IMAGE_ADDCIMCLASS = "addcimclass.png";
    public static final String IMAGE_GETCIMINSTANCE = "getinstance.png";
    public static final String IMAGE_SEARCH = "search.png";
    public static final String IMAGE_REFRESH_ALL = "refresh_all.png";
    public static final String IMAGE_REFRESH = "refresh.png";
    public static final String IMAGE_CLEAR_ALL = "clear_all.png";
    public static final String IMAGE_CLEAR = "clear.png";
    
    public static final String IMAGE_CIMCLASS = "cimclass.png";
    public static final String IMAGE_CIMASSOC = "assoc.png";
    public static final String IMAGE_CIMINDICATION = "indication.png";
    public static final String IMAGE_CLASSINSTANCE = "class-instance.png";
    public static final String IMAGE_ASSOCINSTANCE = "assoc-instance.png";
    
    public static final String IMAGE_CIMPROPERTY = "property.png";
    public static final String IMAGE_CIMKEYPROPERTY = "keyproperty.png";
    public static final String IMAGE_CIMMETHOD = "method.png";
    public static final String IMAGE_CIMQUALIFIER = "qualifier.png";
    public static final String IMAGE_CIMPARAMETER = "parameter.png";
    
    public static final String IMAGE_ASSOCIATOR = "associator.png";
    public static final String IMAGE_REFERENCE = "reference.png";
    
    public static final String IMAGE_INHERITANCEVIEW = "inheritanceview.png";
    public static final String IMAGE_SCHEMAVIEW = "schemaview.png";
    public static final String IMAGE_INSTANCEVIEW = "instanceview.png";
    
    public static final String IMAGE_ERROR = "error.png";
    public static final String IMAGE_WARNING = "warning.png";
    
    /**
     * Only names listed here are put in the image registry, so getImage finds nothing for a name
     * left out. getImageDescriptor still loads any file under icons/, listed or not.
     */
    public static final String[] IMAGE_RESOURCES = { IMAGE_COLLAPSE,
		IMAGE_EXPAND, IMAGE_ESX, IMAGE_ADDHOST, IMAGE_REMOVEHOST,
		IMAGE_ADDCIMCLASS, IMAGE_GETCIMINSTANCE, IMAGE_SEARCH,
		IMAGE_REFRESH_ALL, IMAGE_REFRESH, IMAGE_CLEAR_ALL, IMAGE_CLEAR,
		IMAGE_CIMCLASS, IMAGE_CIMASSOC, IMAGE_CIMINDICATION,
		IMAGE_CLASSINSTANCE, IMAGE_ASSOCINSTANCE, IMAGE_CIMPROPERTY,
		IMAGE_CIMKEYPROPERTY, IMAGE_CIMMETHOD, IMAGE_CIMQUALIFIER,
		IMAGE_CIMPARAMETER, IMAGE_ASSOCIATOR, IMAGE_REFERENCE, IMAGE_ERROR,
		IMAGE_WARNING, };
    
    
    private static final String ICON_PATH = "icons/"; //$NON-NLS-1$
    
    /**
     * The constructor
     */
    public CIMToolsPlugin() {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
	super.start(context);
	// The shared instance is set only after the superclass has started and cleared before it
	// stops. getDefault returns null outside that window.
	plugin = this;
	HttpLogger.logTimer("cimtools");
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
	plugin = null;
	super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static CIMToolsPlugin getDefault() {
	return plugin;
    }

    /**
     * Returns an image descriptor for the given image resource name
     * 
     * @param image
     *            the image resource name
     * @return the image descriptor
     */

    public ImageDescriptor getImageDescriptor(String image) {
	// The name is resolved against the bundle root, e.g. "search.png" becomes "icons/search.png".
	// imageDescriptorFromPlugin yields null when no such file exists.
	return imageDescriptorFromPlugin(PLUGIN_ID, ICON_PATH + image);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse
     * .jface.resource.ImageRegistry)
     */
    @Override
    protected void initializeImageRegistry(ImageRegistry reg) {
	// The superclass setup runs first. Each listed name is then registered as a descriptor, and
	// the image is only created when first requested.
	super.initializeImageRegistry(reg);
	ImageRegistry registry = getImageRegistry();
	for (String image : IMAGE_RESOURCES)
	    registry.put(image, getImageDescriptor(image));
    }

    /**
     * Returns an image registered in the Image Registry maintained by this
     * plug-in.
     * 
     * @param image
     *            the name of the image to be retrieved
     * @return the image from the registry. Note that the plug-in does not
     *         maintain any references to returned images.
     */
    public Image getImage(String image) {
	// The registry owns the returned image and disposes it with the registry, so callers must not
	// dispose it.
	return getImageRegistry().get(image);
    }

}
