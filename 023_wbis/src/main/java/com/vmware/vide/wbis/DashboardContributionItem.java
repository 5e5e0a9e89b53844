/*
 * Adds one menu entry for the dashboard editor, but only when a bundle named
 * com.vmware.vide.dashboard is installed. The entry's label comes from the editor description that
 * ExtensionManager collects from org.eclipse.ui.editors. Selecting the entry opens the dashboard
 * through PortalManager, which is loaded by reflection from that bundle, so this code needs no
 * compile-time dependency on it.
 */
package com.vmware.vide.wbis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.osgi.framework.Bundle;

public class DashboardContributionItem extends ContributionItem {

    /**
     * Resolved when the item is constructed, so the Activator must already be started, or
     * getDefault returns null here.
     */
    ILog logger = Activator.getDefault().getLog();

    public DashboardContributionItem() {
    }

    public DashboardContributionItem(String id) {
        super(id);
    }

    public void fill(Menu menu, int index) {
        // Scans every installed bundle; the loop does not stop at a match, so each bundle with the
        // dashboard name would add its own entry at the same index.
        Bundle[] bundles = Activator.getDefault().getBundle().getBundleContext().getBundles();
        for (Bundle bundle: bundles) {
            if (bundle.getSymbolicName().equals("com.vmware.vide.dashboard")) {
                VMwareEditorDescription desc = getDashboardEditorDescription();
                // Without the editor description there is no label, so no entry is added and an
                // error is logged instead.
                if (desc == null) {
                    logger.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Could not find the editor description."));
                    return;
                }
                MenuItem item = new MenuItem(menu, SWT.NONE, index);
                item.setText(desc.getName());
                final Bundle dashboardBundle = bundle; 
                item.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent arg0) {
                        try {
                            // Loaded through the dashboard bundle's class loader; getInstance is
                            // invoked as a static method (null target) and open is invoked on the
                            // returned manager. Any reflective failure is logged rather than
                            // thrown out of the selection listener.
                            Class<?> clz = dashboardBundle.loadClass("com.vmware.vide.dashboard.PortalManager");
                            Method getInstance = clz.getMethod("getInstance");
                            Object mgr = getInstance.invoke(null);
                            Method open = clz.getMethod("open");
                            open.invoke(mgr);
                        } catch (ClassNotFoundException e) {
                            logger.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, null, e));
                        } catch (SecurityException e) {
                            logger.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, null, e));
                        } catch (NoSuchMethodException e) {
                            logger.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, null, e));
                        } catch (IllegalArgumentException e) {
                            logger.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, null, e));
                        } catch (IllegalAccessException e) {
                            logger.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, null, e));
                        } catch (InvocationTargetException e) {
                            logger.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, null, e));
                        }
                    }
                });
            }
        }
    }

    private VMwareEditorDescription getDashboardEditorDescription() {
        List<VMwareEditorDescription> descs = ExtensionManager.INSTANCE.getVMwareEditors();
        for (VMwareEditorDescription desc : descs) {
            // The first editor whose id matches wins; a null id is skipped rather than compared,
            // and null is returned when nothing matches.
            if (desc.getId() != null && desc.getId().equals("com.vmware.vide.dashboard.editor")) {
                return desc;
            }
        }
        return null;
    }

}
