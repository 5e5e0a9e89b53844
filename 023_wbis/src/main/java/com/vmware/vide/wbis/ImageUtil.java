/*
 * Produces menu icons no larger than 16 by 16 pixels; each call creates a new Image that the
 * caller must dispose.
 */
package com.vmware.vide.wbis;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImageUtil {

    /**
     * A null descriptor yields the default icon registered by Activator.
     */
    static Image createMenuIconImage(ImageDescriptor descriptor) {
        if (descriptor == null) {
            return Activator.getDefault().getImageRegistry().getDescriptor(Activator.KEY_DEFAULT_WB_ICON).createImage();
        }

        Image image = descriptor.createImage();
        if (image.getImageData().height <= 16 && image.getImageData().width <= 16) {
            return image;
        } else {
            // scale the image
            Image scaledImage = new Image(image.getDevice(), image.getImageData().scaledTo(16, 16));
            image.dispose();
            return scaledImage;
        }
    }

}
