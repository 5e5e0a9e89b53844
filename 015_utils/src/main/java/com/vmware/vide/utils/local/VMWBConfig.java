/*
 * Reports facts about the running Eclipse platform: the install location, a configuration path
 * resolved against it, whether a workbench UI is running, and which product the eclipse.product
 * system property names. Every method is static and reads only Platform or system properties.
 */
package com.vmware.vide.utils.local;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

public class VMWBConfig {

    private final static String WORKBENCH_PRODUCT = "com.vmware.vide.workbench.ide";
    private final static String WORKBENCH_RCP_PRODUCT = "com.vmware.vide.toolsuite.product";

    /* Get the VMWB installation path */
    public static String getInstallDir() {
        final Location loc = Platform.getInstallLocation();
        if (loc != null) {
            final URL url = loc.getURL();
            // URL.getPath() does not decode, so escaped characters such as %20 stay in the
            // returned path.
            final File f = new File(url.getPath());
            return f.toString();
        }
        return null;
    }

    /* Get the configuration file path */
    public static String getConfigPath(final String fileName) {
        // The name is appended with no separator added; without an install location the prefix is
        // the text "null", which normally fails the exists check and returns fileName unchanged.
        final String path = VMWBConfig.getInstallDir() + fileName;
        final File file = new File(path);
        return file.exists() ? path : fileName;
    }

    public static boolean isHeadless() {
        boolean headless = true;
        final Bundle bundle = Platform.getBundle("org.eclipse.ui");
        if ((bundle != null) && (bundle.getState() == Bundle.ACTIVE)) {
            try {
                // Reflection means org.eclipse.ui is needed only at run time; any failure leaves
                // headless true.
                final Class<?> c = bundle.loadClass("org.eclipse.ui.PlatformUI");
                final Method m = c.getMethod("isWorkbenchRunning");
                headless = !(Boolean) m.invoke(null);
            }
            catch (final Exception e) {
            }
        }
        return headless;
    }

    public static boolean isWorkbenchIde() {
        // An unset property gives false.
        return WORKBENCH_PRODUCT.equals(System.getProperty("eclipse.product"));
    }

    public static boolean isWorkbenchRCP() {
        return WORKBENCH_RCP_PRODUCT.equals(System.getProperty("eclipse.product"));
    }
}
