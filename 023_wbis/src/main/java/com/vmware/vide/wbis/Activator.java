/*
 * Plug-in lifecycle class: start and stop set and clear a static reference that the other classes
 * reach through getDefault. The image registry is seeded with a default workbench icon under
 * KEY_DEFAULT_WB_ICON. ImageUtil falls back to that icon when a contribution declares none.
 */
package com.vmware.vide.wbis;

import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.vmware.vide.wbis";

    public static final String KEY_DEFAULT_WB_ICON = "default.wb.icon";
    private static final String DEFAULT_WB_ICON_PATH = "/resources/images/default_wb.png";

    
    /**
     * Set only between start and stop, so getDefault returns null outside that window.
     */
    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    /**
     * Prints one colon-separated line per extension whose contributor name starts with
     * "com.vmware." or "com.vsphere.", the same prefixes ExtensionManager filters on.
     */
    void simpleDump(IExtension[] exts) {
        for (IExtension ext : exts) {
            IContributor c = ext.getContributor();
            String cn = c.getName();
            String n = ext.getUniqueIdentifier();
            String m = ext.getLabel();
            String ns = ext.getSimpleIdentifier();
            String ptn = ext.getExtensionPointUniqueIdentifier();
            String pn = ext.getNamespaceIdentifier();
            if (cn.startsWith("com.vmware.") || cn.startsWith("com.vsphere.")) {
                System.out.println(cn + ":" + n + ":" + ns + ":" + m + ":" + ptn + ":" + pn);
            }
        }
    }
    @Override
    public void stop(BundleContext context) throws Exception {

        // Cleared before super.stop so getDefault no longer hands out the instance while the
        // bundle shuts down.
        plugin = null;
        super.stop(context);
    }


    public static Activator getDefault() {
        return plugin;
    }

    @Override
    protected void initializeImageRegistry(ImageRegistry reg) {
        super.initializeImageRegistry(reg);
        ImageRegistry ir = getImageRegistry();
        ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, DEFAULT_WB_ICON_PATH);
        ir.put(KEY_DEFAULT_WB_ICON, descriptor);
    }

    

}
