package com.vmware.vide.vlogbrowser.ws;

import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class LogBrowserWsPlugin extends Plugin {

    /** Instance of this OSGI plugin. */
    private static LogBrowserWsPlugin instance;

    private ILogBrowserManager manager;

    /**
     * Record a reference to the enclosing {@link Plugin} and initialize the
     * log browser manager.
     *
     * @param context   Describes the plugin.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start succeeds, so getDefault and log never see an instance whose
        // bundle failed to start.
        instance = this;
        manager = new WsLogBrowserManager();
    }

    /**
     * Drop the reference to this plugin instance.
     *
     * @param context   Describes the plugin.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop; from here until the next start, getDefault returns null.
        instance = null;
        super.stop(context);
    }

    /** Get the instance of this {@link Plugin} */
    public static LogBrowserWsPlugin getDefault() {
        return instance;
    }

    /**
     * Write a throwable to the Eclipse Log file
     *
     * @param t Throwable to write.
     */
    public static void log(Throwable t) {
        // Needs the plugin to be started, since getDefault is null before start and after stop.
        String pluginId = getDefault().getBundle().getSymbolicName();
        IStatus status = new Status(IStatus.ERROR, pluginId, "Error", t);
        getDefault().getLog().log(status);
    }

    public ILogBrowserManager getLogBrowserManager() {
        return this.manager;
    }

}
