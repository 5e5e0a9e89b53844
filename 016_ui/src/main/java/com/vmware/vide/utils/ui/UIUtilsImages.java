package com.vmware.vide.utils.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Helper class for managing image resources.
 */
public class UIUtilsImages {

	/**
	 * Key to image and image descriptors in the local image registries.
	 */
	private static final String BACKWARD_IMAGE_KEY = "backward"; //$NON-NLS-1$
	/**
	 * These paths are relative to the plugin root.
	 */
	private static final String BACKWARD_IMAGE_FILE = "icons/backward_nav.gif"; //$NON-NLS-1$
	private static final String FORWARD_IMAGE_KEY = "forward"; //$NON-NLS-1$
	private static final String FORWARD_IMAGE_FILE = "icons/forward_nav.gif"; //$NON-NLS-1$
	private static final String REFRESH_IMAGE_KEY = "refresh"; //$NON-NLS-1$
	private static final String REFRESH_IMAGE_FILE = "icons/refresh.png"; //$NON-NLS-1$
	private static final String ASCENDING_IMAGE_KEY = "ascending"; //$NON-NLS-1$
	/**
	 * The ascending key uses down.gif and the descending key uses up.gif. Swapping them changes
	 * which arrow each sort direction shows.
	 */
	private static final String ASCENDING_IMAGE_FILE = "icons/down.gif"; //$NON-NLS-1$
	private static final String DESCENDING_IMAGE_KEY = "descending"; //$NON-NLS-1$
	private static final String DESCENDING_IMAGE_FILE = "icons/up.gif"; //$NON-NLS-1$
	private static final String EXPAND_ALL_IMAGE_KEY = "expandall"; //$NON-NLS-1$
	private static final String EXPAND_ALL_IMAGE_FILE = "icons/expandall.png"; //$NON-NLS-1$
	private static final String COLLAPSE_ALL_IMAGE_KEY = "collapseall"; //$NON-NLS-1$
	private static final String COLLAPSE_ALL_IMAGE_FILE = "icons/collapseall.png"; //$NON-NLS-1$

	/**
	 * getImage resolves files through this map. Every key passed to getImage needs an entry here,
	 * or the file lookup gets null.
	 */
	private static final Map<String, String> imageFiles = new HashMap<String, String>() {
		// The anonymous HashMap subclass is Serializable, so it declares a version id.
		private static final long	serialVersionUID	= 1L;
		{
			put(ASCENDING_IMAGE_KEY, ASCENDING_IMAGE_FILE);
			put(DESCENDING_IMAGE_KEY, DESCENDING_IMAGE_FILE);
			put(BACKWARD_IMAGE_KEY, BACKWARD_IMAGE_FILE);
			put(FORWARD_IMAGE_KEY, FORWARD_IMAGE_FILE);
			put(REFRESH_IMAGE_KEY, REFRESH_IMAGE_FILE);
			put(EXPAND_ALL_IMAGE_KEY, EXPAND_ALL_IMAGE_FILE);
			put(COLLAPSE_ALL_IMAGE_KEY, COLLAPSE_ALL_IMAGE_FILE);
		}
	};

	/**
	 * Images are created once per key and cached in the plugin's shared ImageRegistry. The
	 * registry owns them, so callers must not dispose the returned images.
	 */
	protected static Image getImage(String key) {
		ImageRegistry imgReg = Activator.getDefault().getImageRegistry();
		// The keys share this registry with other entries, so they must not reuse a name stored
		// elsewhere.
		Image image = imgReg.get(key);
		// On a cache miss the image is built from the descriptor for the mapped file.
		if (image == null) {
			image = Activator
			      .getImageDescriptor(imageFiles.get(key))
			      .createImage();
			imgReg.put(key, image);
		}
		return image;
	}

	/**
	 * Return the ImageDescriptor used for the "Back" action.
	 * 
	 * @return the ImageDescriptor used for the "Back" action
	 */
	public static ImageDescriptor getPreviousImageDescr() {
		// A new descriptor is built on every call and nothing is cached. Any image created from it
		// belongs to the caller, who must dispose it.
		return AbstractUIPlugin.imageDescriptorFromPlugin(
		      "com.vmware.vide.utils.ui", BACKWARD_IMAGE_FILE); //$NON-NLS-1$
	}

	/**
	 * Return the ImageDescriptor used for the "Forward" action.
	 * 
	 * @return the ImageDescriptor used for the "Forward" action
	 */
	public static ImageDescriptor getNextImageDescr() {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
		      "com.vmware.vide.utils.ui", FORWARD_IMAGE_FILE); //$NON-NLS-1$
	}

	/**
	 * Return the ImageDescriptor used for the "Refresh" action.
	 * 
	 * @return the ImageDescriptor used for the "Refresh" action
	 */
	public static ImageDescriptor getRefreshImageDescr() {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
		      "com.vmware.vide.utils.ui", REFRESH_IMAGE_FILE); //$NON-NLS-1$
	}

	/**
	 * Return the ImageDescriptor used for the "sort by ascending" action.
	 * 
	 * @return the ImageDescriptor used for the "sort by ascending" action
	 */
	public static ImageDescriptor getAscendingImageDescr() {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
		      "com.vmware.vide.utils.ui", ASCENDING_IMAGE_FILE); //$NON-NLS-1$
	}

	/**
	 * Return the ImageDescriptor used for the "sort by descending" action.
	 * 
	 * @return the ImageDescriptor used for the "sort by descending" action
	 */
	public static ImageDescriptor getDescendingImageDescr() {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
		      "com.vmware.vide.utils.ui", DESCENDING_IMAGE_FILE); //$NON-NLS-1$
	}

   /**
    * Return the ImageDescriptor used for the "expand all" action.
    * 
    * @return the ImageDescriptor used for the "expand all" action
    */
	public static ImageDescriptor getExpandAllImageDescr() {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
		      "com.vmware.vide.utils.ui", EXPAND_ALL_IMAGE_FILE); //$NON-NLS-1$
	}

   /**
    * Return the ImageDescriptor used for the "collapse all" action.
    * 
    * @return the ImageDescriptor used for the "collapse all" action
    */
	public static ImageDescriptor getCollapseAllImageDescr() {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
		      "com.vmware.vide.utils.ui", COLLAPSE_ALL_IMAGE_FILE); //$NON-NLS-1$
	}

	/**
	 * Return the Image used for the "Back" action.
	 * 
	 * @return the Image used for the "Back" action
	 */
	public static Image getBackwardImage() {
		// The Image getters return shared registry images. The descriptor getters above return
		// uncached descriptors for the same files.
		return getImage(BACKWARD_IMAGE_KEY);
	}

	/**
	 * Return the Image used for the "Forward" action.
	 * 
	 * @return the Image used for the "Forward" action
	 */
	public static Image getForwardImage() {
		return getImage(FORWARD_IMAGE_KEY);
	}

	/**
	 * Return the Image used for the "Refresh" action.
	 * 
	 * @return the Image used for the "Refresh" action
	 */
	public static Image getRefreshImage() {
		return getImage(REFRESH_IMAGE_KEY);
	}

	/**
	 * Return the Image used for the "sort by ascending" action.
	 * 
	 * @return the Image used for the "sort by ascending" action
	 */
	public static Image getAscendingImage() {
		return getImage(ASCENDING_IMAGE_KEY);
	}

	/**
	 * Return the Image used for the "sort by descending" action.
	 * 
	 * @return the Image used for the "sort by descending" action
	 */
	public static Image getDescendingImage() {
		return getImage(DESCENDING_IMAGE_KEY);
	}

   /**
    * Return the Image used for the collapse all option.
    * 
    * @return the Image used for the collapse all option
    */
	public static Image getCollapseAllImage() {
		return getImage(COLLAPSE_ALL_IMAGE_KEY);
	}

   /**
    * Return the Image used for the expand all option.
    * 
    * @return the Image used for the expand all option
    */
	public static Image getExpandAllImage() {
		return getImage(EXPAND_ALL_IMAGE_KEY);
	}

}
